// Stand-in for the encrypted-SQLite library's (android-database-sqlcipher) net.sqlcipher.SQLException:
// its native code runs only on Android devices; here SQLiteDatabase.execSQL throws this for a
// failed statement.
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for the encrypted-SQLite library's (android-database-sqlcipher) net.sqlcipher.Cursor:
// its native code runs only on Android devices; this hands on to an android.database.Cursor.
package net.sqlcipher;

/**
 * A class with four methods here, unlike the library's Cursor, which is an interface extending
 * android.database.Cursor.
 */
public class Cursor {
    private final android.database.Cursor cursor;

    public Cursor(android.database.Cursor cursor) {
        this.cursor = cursor;
    }

    public boolean moveToNext() {
        return cursor.moveToNext();
    }

    public String getString(int columnIndex) {
        return cursor.getString(columnIndex);
    }

    public int getInt(int columnIndex) {
        return cursor.getInt(columnIndex);
    }

    public void close() {
        cursor.close();
    }
}

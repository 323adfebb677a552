// Stand-in for the encrypted-SQLite library's (android-database-sqlcipher)
// net.sqlcipher.database.SQLiteDatabase: its native code runs only on Android devices; this hands
// on to android.database.sqlite.SQLiteDatabase, so the file is plain SQLite (no cipher here).
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;

public class SQLiteDatabase {

    /** Makes cursors; only the type is used (callers pass null). */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** The library loads its native code here; there is none to load in this stand-in. */
    public static void loadLibs(Context context) {
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return new Cursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public void close() {
        db.close();
    }
}

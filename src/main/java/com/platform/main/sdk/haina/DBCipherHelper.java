/*
 * Opens the encrypted event database through SQLCipher and creates its single table on first open.
 * Callers pass DB_PWD to getWritableDatabase or getReadableDatabase, and the schema comes from
 * HainaDBTabels.
 */
package com.platform.main.sdk.haina;

import android.content.Context;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import newsdk.base.BTLog;

public class DBCipherHelper extends SQLiteOpenHelper {
    private static final String TAG = "DBCipherHelper";
    /** 数据库密码 */
    public static final String DB_PWD = "<DB_PASSWORD>";
    /** 数据库版本 */
    private static final int DB_VERSION = 1;

    public DBCipherHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        // SQLCipher's native libraries must be loaded before any database is opened through this
        // helper.
        SQLiteDatabase.loadLibs(context);
    }

    public DBCipherHelper(Context context) {
        // Uses one file per app package, separate from the unencrypted file that HainaDBHelper
        // opens.
        this(context, context.getPackageName() + ".haina_track.sqlcipher.db", null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(HainaDBTabels.CreateTable);
            BTLog.i(TAG, "生成数据库");
        } catch (SQLException e) {
            BTLog.e(TAG, "onCreate haina_track.sqlcipher.db Error: " + e.toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}

/*
 * Keeps one SQLite row per user name, with at most one row flagged as the default. insertUser
 * clears every flag and writes its user flagged, both in one transaction, and selectDefaultUser
 * reads the flagged row back. The list queries share one reader that puts the newest lasttime
 * first.
 */
package com.branefen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.branefen.bean.UserInfo;
import com.branefen.utils.Constant;

import java.util.ArrayList;
import java.util.List;

/**
 * The users who logged in on this device, one row per user name, and which of them is the default
 * (the last one logged in, until logout).
 */
public class DBOpenHelper extends SQLiteOpenHelper {
    private static final String TABLE = "user";
    private static DBOpenHelper instance;
    /**
     * Holds the application context, which getInstace compares to tell whether the cached helper
     * belongs to the same application.
     */
    private final Context context;

    private DBOpenHelper(Context context) {
        super(context, Constant.DB_NAME, null, 1);
        this.context = context;
    }

    /** One helper for the application the context belongs to. */
    public static synchronized DBOpenHelper getInstace(Context context) {
        Context app = context.getApplicationContext();
        // A new helper replaces the cached one only when the application context differs, so all
        // callers in one app share one helper and its open database.
        if (instance == null || instance.context != app) {
            instance = new DBOpenHelper(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // username is the primary key, which is what lets insertUser replace a row of the same
        // name instead of adding a second one.
        db.execSQL("CREATE TABLE " + TABLE + " (username TEXT PRIMARY KEY, password TEXT, token TEXT, cookie TEXT,"
                + " type INTEGER, isbind INTEGER, bindssontype TEXT, lasttime TEXT, isdefault INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Saves the user (replacing the row of the same name) as the default user. */
    public void insertUser(UserInfo user) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("username", user.getUserName());
        values.put("password", user.getPassWord());
        values.put("token", user.getToken());
        values.put("cookie", user.getCookie());
        values.put("type", user.getType());
        values.put("isbind", user.getIsBind());
        // Stored as array text; getBindSSonType turns null, empty or unreadable text into [], so
        // this column always gets well-formed array text.
        values.put("bindssontype", user.getBindSSonType().toString());
        values.put("lasttime", user.getLastTime());
        values.put("isdefault", 1);
        db.beginTransaction();
        try {
            // cancelDefaultUser runs inside this transaction on the same cached database, so
            // clearing the old default and writing the new one commit or roll back together.
            cancelDefaultUser();
            // CONFLICT_REPLACE deletes the old row of that user name and inserts this one, so the
            // row gets a new rowid and every column is overwritten, including those left null in
            // user.
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            // When setTransactionSuccessful was not reached, for example because the insert threw,
            // endTransaction rolls back and the old default flag is kept.
            db.endTransaction();
        }
    }

    /** The default user, or null. */
    public UserInfo selectDefaultUser() {
        List<UserInfo> users = select("isdefault = 1");
        // Rows come newest lasttime first, so if several rows were ever flagged, the latest one is
        // returned.
        return users.isEmpty() ? null : users.get(0);
    }

    public void cancelDefaultUser() {
        ContentValues values = new ContentValues();
        values.put("isdefault", 0);
        // A null where clause updates every row.
        getWritableDatabase().update(TABLE, values, null, null);
    }

    /** The users with a password (platform accounts), the latest logged in first. */
    public List<UserInfo> selectGeneralUser() {
        // Rows whose password is null or "" are both excluded; the IS NOT NULL test is needed
        // because comparing NULL with != is not true in SQL.
        return select("password IS NOT NULL AND password != ''");
    }

    public void deleteUser(UserInfo user) {
        deleteUser(user.getUserName());
    }

    public void deleteUser(String username) {
        getWritableDatabase().delete(TABLE, "username = ?", new String[]{username});
    }

    private List<UserInfo> select(String where) {
        List<UserInfo> users = new ArrayList<>();
        // Text order matches time order only when lasttime has a fixed-width form such as
        // yyyy-MM-dd HH:mm:ss.SSS; equal times fall back to rowid, so the later insert comes
        // first.
        Cursor cursor = getReadableDatabase().query(TABLE, null, where, null, null, null, "lasttime DESC, rowid DESC");
        try {
            while (cursor.moveToNext()) {
                UserInfo user = new UserInfo();
                user.setUserName(cursor.getString(cursor.getColumnIndexOrThrow("username")));
                user.setPassWord(cursor.getString(cursor.getColumnIndexOrThrow("password")));
                user.setToken(cursor.getString(cursor.getColumnIndexOrThrow("token")));
                user.setCookie(cursor.getString(cursor.getColumnIndexOrThrow("cookie")));
                user.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
                user.setIsBind(cursor.getInt(cursor.getColumnIndexOrThrow("isbind")));
                user.setBindSSonType(cursor.getString(cursor.getColumnIndexOrThrow("bindssontype")));
                user.setLastTime(cursor.getString(cursor.getColumnIndexOrThrow("lasttime")));
                users.add(user);
            }
        } finally {
            // Closing in finally frees the cursor even when a column lookup throws.
            cursor.close();
        }
        return users;
    }
}

/*
 * SQLite store for scheduled local pushes, one row per key, kept in a database file named after
 * the host package. insertData acts as an upsert: it looks the key up and either updates the
 * existing row or inserts a new one, and deleteData likewise checks that the row exists before
 * deleting. queryAllData and queryDataByKey read columns by position, so they rely on the column
 * order in the CREATE statement: Id, key, time, message, repeatInterval. The mutating methods are
 * synchronized on the helper, so two concurrent upserts of the same key cannot both insert.
 */
package com.platform.onepush.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.platform.onepush.service.log.OnePushLog;

import java.util.ArrayList;

public class LocalPushDBHelper extends SQLiteOpenHelper {

	public static final int VERSION = 1;
	public static final String DB_NAME = "onepush_local.db";
	public static final String TABLE_NAME = "onepush_local_table";
	public static final String COLUMN_KEY = "key";
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_MESSAGE = "message";
	public static final String COLUMN_REPEAT_INTERVAL = "repeatInterval";

	/**
	 * IF NOT EXISTS lets this statement run both from onCreate and unconditionally from the
	 * constructor without failing on an existing table. The key column has no UNIQUE constraint,
	 * so uniqueness depends on the lookup in insertData.
	 */
	public static String LocalPushTable = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + "Id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COLUMN_KEY + "      \t\t VARCHAR(64)," + COLUMN_TIME + "      \t\t BIGINT," + COLUMN_MESSAGE + " \t\t VARCHAR(64),"
			+ COLUMN_REPEAT_INTERVAL + " INTEGER" + ")";

	public LocalPushDBHelper(Context context) {
		super(context, context.getPackageName() + "." + DB_NAME, null, VERSION);
		// Opening a writable database here triggers onCreate on first use; the statement then runs
		// again as a no-op, so the table exists before any query.
		getWriteDB().execSQL(LocalPushTable);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(LocalPushTable);
		OnePushLog.d("create database:" + DB_NAME + "|" + VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	private SQLiteDatabase getWriteDB() {
		return getWritableDatabase();
	}

	private SQLiteDatabase getReadDB() {
		return getReadableDatabase();
	}

	public synchronized void insertData(LocalPushData data) {
		
		LocalPushData lpd = queryDataByKey(data.getKey());
		if (lpd != null) {
			updateData(data);
		} else {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, data.getKey());
			values.put(COLUMN_TIME, data.getTime());
			values.put(COLUMN_MESSAGE, data.getMessage());
			values.put(COLUMN_REPEAT_INTERVAL, data.getRepeatInterval());
			getWriteDB().insert(TABLE_NAME, null, values);
			OnePushLog.d("insert push database:" + data.toString());
		}
	}

	public synchronized void deleteData(String key) {

		LocalPushData lpd = queryDataByKey(key);
		if (lpd != null) {
			String where = COLUMN_KEY + "=?";
			String[] whereValue = { String.valueOf(key) };
			getWriteDB().delete(TABLE_NAME, where, whereValue);
			OnePushLog.d("delete push database:" + key);
		}
	}

	public synchronized void updateData(LocalPushData data) {
		String where = COLUMN_KEY + "=?";
		String[] whereValue = { String.valueOf(data.getKey()) };
		ContentValues values = new ContentValues();
		values.put(COLUMN_KEY, data.getKey());
		values.put(COLUMN_TIME, data.getTime());
		values.put(COLUMN_MESSAGE, data.getMessage());
		values.put(COLUMN_REPEAT_INTERVAL, data.getRepeatInterval());
		getWriteDB().update(TABLE_NAME, values, where, whereValue);
		OnePushLog.d("update push database:" + data.toString());
	}

	public ArrayList<LocalPushData> queryAllData() {
		ArrayList<LocalPushData> array = new ArrayList<LocalPushData>();
		Cursor cursor = getReadDB().query(TABLE_NAME, null, null, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				LocalPushData data = new LocalPushData();
				// Cursor indexes 1 to 4 map to key, time, message and repeatInterval because index
				// 0 is the autoincrement Id.
				data.setKey(cursor.getString(1));
				data.setTime(cursor.getLong(2));
				data.setMessage(cursor.getString(3));
				data.setRepeatInterval(cursor.getInt(4));
				array.add(data);
				OnePushLog.d("query All push database:" + data.toString());
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return array;
	}

	private LocalPushData queryDataByKey(String key) {
		LocalPushData data = null;
		Cursor cursor = getReadDB().query(TABLE_NAME, null, COLUMN_KEY + "=?", new String[] { String.valueOf(key) }, null, null, null);
		// Returns null when no row matches; if several rows shared the key, only the first one is
		// read.
		if (cursor.moveToFirst()) {
			data = new LocalPushData();
			data.setKey(cursor.getString(1));
			data.setTime(cursor.getLong(2));
			data.setMessage(cursor.getString(3));
			data.setRepeatInterval(cursor.getInt(4));
			OnePushLog.d("query push database ByKey:" + data.toString());
		} 
		cursor.close();
		return data;
	}
}

/*
 * Keeps the same event rows as DBCipherManager, including the Sign column, in an unencrypted
 * SQLite file through the standard Android helper. The constructor runs the table creation at
 * once. After that, insertData adds a row, and queryFirstData or queryAllData read rows with no
 * ORDER BY and decode the content from Base64. deleteData removes rows by timestamp. Every method
 * swallows exceptions, so a failure shows only as a null bean or a shorter or empty list.
 */
package com.platform.main.sdk.haina;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.util.Vector;

import newsdk.base.BTLog;

@SuppressLint("NewApi")
public class HainaDBHelper extends SQLiteOpenHelper {

	private static final int Version = 1;

	private static final String TAG = "HainaDBHelper";
	@SuppressWarnings("unused")
	private static final int BASE64_FLAG = Base64.DEFAULT;

	public HainaDBHelper(Context context) {
		super(context, context.getPackageName() + ".haina_track.db", null, Version);
		// CREATE TABLE IF NOT EXISTS makes this repeat of onCreate harmless, and
		// getWritableDatabase also triggers onCreate when the file is new.
		createData();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(HainaDBTabels.CreateTable);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	public void createData() {
		try {
			getWritableDatabase().execSQL(HainaDBTabels.CreateTable);
			BTLog.i(TAG, "数据库:createData");
		} catch (Exception e) {
		}

	}

	public synchronized void insertData(HainaBean bean) {

		// Content is encoded the same way as in DBCipherManager, so content from either store
		// decodes with Base64.DEFAULT.
		String en_Content = Base64.encodeToString(bean.getContent().getBytes(), Base64.DEFAULT);

		ContentValues values = new ContentValues();

		values.put(HainaDBTabels.KEY_TimeStamp, bean.getTimestamp());
		values.put(HainaDBTabels.KEY_Url, bean.getUrl());
		values.put(HainaDBTabels.KEY_AppID, bean.getAppid());
		values.put(HainaDBTabels.KEY_Content, en_Content);
		values.put(HainaDBTabels.KEY_Sign, bean.getSign());
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.insert(HainaDBTabels.Table_Name, null, values);
			db.close();
			BTLog.i(TAG, "插入:" + bean.toString());
		} catch (Exception e) {
		}

	}

	public synchronized void deleteData(String timestamp) {

		// Rows are matched by timestamp, not Id, so all rows added in the same millisecond are
		// removed together.
		String whereClause = HainaDBTabels.KEY_TimeStamp + "=?";
		String[] whereArgs = { String.valueOf(timestamp) };
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.delete(HainaDBTabels.Table_Name, whereClause, whereArgs);
			db.close();
			BTLog.i(TAG, "删除:" + timestamp);
		} catch (Exception e) {
		}

	}

	public synchronized HainaBean queryFirstData() {
		HainaBean bean = null;
		Cursor cursor = null;
		try {

			SQLiteDatabase db = getReadableDatabase();
			cursor = db.query(HainaDBTabels.Table_Name, null, null, null, null, null, null);
			if (cursor != null) {
				// moveToFirst is false on an empty table, which leaves bean null.
				if (cursor.moveToFirst()) {
					// Columns are read by position following CreateTable: 4 is Content and 5 is
					// Sign.
					String content = new String(Base64.decode(cursor.getString(4).getBytes(), Base64.DEFAULT));
					bean = new HainaBean();
					bean.setId(cursor.getInt(0));
					bean.setTimestamp(cursor.getString(1));
					bean.setUrl(cursor.getString(2));
					bean.setAppid(cursor.getString(3));
					bean.setContent(content);
					bean.setSign(cursor.getString(5));
					BTLog.i(TAG, "查找:" + bean.toString());
				}

			}
			db.close();
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return bean;
	}

	public synchronized Vector<HainaBean> queryAllData() {
		Vector<HainaBean> vector = new Vector<HainaBean>();

		Cursor cursor = null;
		try {

			SQLiteDatabase db = getReadableDatabase();
			cursor = db.query(HainaDBTabels.Table_Name, null, null, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {

					do {
						String content = new String(Base64.decode(cursor.getString(4).getBytes(), Base64.DEFAULT));
						HainaBean bean = new HainaBean();
						bean.setId(cursor.getInt(0));
						bean.setTimestamp(cursor.getString(1));
						bean.setUrl(cursor.getString(2));
						bean.setAppid(cursor.getString(3));
						bean.setContent(content);
						bean.setSign(cursor.getString(5));
						vector.add(bean);
						BTLog.i(TAG, "查找:" + bean.toString());
					} while (cursor.moveToNext() && vector.size() < 10);

				}

			}
			db.close();
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		BTLog.i(TAG, "查找全部个数:" + vector.size());
		return vector;
	}

}

/*
 * Stores queued events in the encrypted database and reads them back, Base64-encoding the content
 * column on the way in and decoding it on the way out. Each method opens the database with DB_PWD,
 * does one operation and closes it. The methods are synchronized, so one instance runs one at a
 * time. Errors are printed and swallowed, so callers never see an exception.
 */
package com.platform.main.sdk.haina;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.util.Base64;

import java.util.Vector;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import newsdk.base.BTLog;

@SuppressLint("NewApi")
public class DBCipherManager {

	private static final String TAG = "DBCipherManager";

	private DBCipherHelper dbHelper;

	public DBCipherManager(Context context) {

		dbHelper = new DBCipherHelper(context.getApplicationContext());

	}

	public synchronized void insertData(HainaBean bean) {

		try {
			// getBytes uses the default charset, and with Base64.DEFAULT the stored text ends with
			// a newline, e.g. "[1]" becomes "WzFd\n".
			String en_Content = Base64.encodeToString(bean.getContent().getBytes(), Base64.DEFAULT);
		
			SQLiteDatabase db = dbHelper.getWritableDatabase(DBCipherHelper.DB_PWD);

			ContentValues cv = new ContentValues();
	
			
			cv.put(HainaDBTabels.KEY_TimeStamp, bean.getTimestamp());
			cv.put(HainaDBTabels.KEY_Url, bean.getUrl());
			cv.put(HainaDBTabels.KEY_AppID, bean.getAppid());
			cv.put(HainaDBTabels.KEY_Content, en_Content);

			db.insert(HainaDBTabels.Table_Name, null, cv);
			
			db.close();
			BTLog.i(TAG, "插入:"+bean.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		

	}
	/**
	 * The value is matched against the id column; HainaReport passes the row id as a string.
	 */
	public synchronized void deleteData(String id) {

		try {
			StringBuffer whereBuffer =  new StringBuffer();
            // SQLite column names ignore case, so "id" matches the Id primary key, and the value
            // is bound as an argument rather than spliced into the clause.
            whereBuffer.append("id").append(" = ?");

			SQLiteDatabase db = dbHelper.getWritableDatabase(DBCipherHelper.DB_PWD);
			db.delete(HainaDBTabels.Table_Name, whereBuffer.toString(), new String[] { id });
			db.close();
			BTLog.i(TAG, "删除:"+id);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public synchronized Vector<HainaBean> queryAllData() {

		// An empty vector means either there are no rows or a failure happened before the first
		// row was read.
		Vector<HainaBean> vector = new Vector<HainaBean>();
		Cursor cursor = null;
		try {

			SQLiteDatabase db = dbHelper.getReadableDatabase(DBCipherHelper.DB_PWD);
			cursor = db.query(HainaDBTabels.Table_Name, null, null, null, null, null, null);
			while (cursor.moveToNext()) {
				
				// Columns are read by position in CreateTable order: 0 Id, 1 timestamp, 2 Url, 3
				// AppID, 4 Content.
				String content = new String(Base64.decode(cursor.getString(4).getBytes(), Base64.DEFAULT));		
				HainaBean bean = new HainaBean();
				bean.setId(cursor.getInt(0));
				bean.setTimestamp(cursor.getString(1));
				bean.setUrl(cursor.getString(2));
				bean.setAppid(cursor.getString(3));
				bean.setContent(content);
				vector.add(bean);
				BTLog.d(TAG, "查找:"+bean.toString());
			}
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (vector.size() > 0) {
			BTLog.i(TAG, "找到数据个数:"+vector.size());
		}
		return vector;
	}

}

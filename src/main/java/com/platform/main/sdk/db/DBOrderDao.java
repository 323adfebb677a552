package com.platform.main.sdk.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import newsdk.base.InterfaceSDK;
import newsdk.base.SDKHelper;
import newsdk.easyndk.AndroidNDKHelper;

/**
 * Local store of the game's item ("DJ") orders, kept until they are handed back to the game.
 * <ul>
 * <li>saveDJOrder: the game's order JSON, kept whole; its {@code orderId} names it, and saving the
 * same orderId again replaces the kept order.</li>
 * <li>setRequestDJOrderInfo: the JSON the game wants back with its pending orders (for instance
 * its server and user); each call replaces the last, and it is kept across restarts.</li>
 * <li>issueDJOrders: sends the game {ActionType "24", errornu "0", errordesc, orders: [the pending
 * order JSONs, oldest first]} plus every key of the request info, and then forgets those orders.</li>
 * </ul>
 */
public class DBOrderDao {
    private static final String DB_NAME = "dj_order.db";
    private static final String TABLE_ORDER = "dj_order";
    private static final String TABLE_INFO = "dj_request_info";
    private static final String KEY_ID = "id";
    private static final String KEY_ORDER_ID = "order_id";
    private static final String KEY_CONTENT = "content";

    private SQLiteOpenHelper helper;

    public DBOrderDao(Activity activity) {
        helper = new OrderDBHelper(activity);
    }

    public void saveDJOrder(JSONObject prms) {
        ContentValues values = new ContentValues();
        // A missing orderId is stored as "", so all such orders share one unique key and replace
        // each other.
        values.put(KEY_ORDER_ID, prms.optString("orderId"));
        values.put(KEY_CONTENT, prms.toString());
        // REPLACE deletes the old row and inserts a new one with a new, higher id, so a re-saved
        // order moves to the end of the issue order.
        helper.getWritableDatabase().insertWithOnConflict(TABLE_ORDER, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void setRequestDJOrderInfo(JSONObject prms) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The delete and insert share one transaction, so a failure leaves the old info rather
        // than none.
        db.beginTransaction();
        try {
            db.delete(TABLE_INFO, null, null);
            ContentValues values = new ContentValues();
            values.put(KEY_CONTENT, prms.toString());
            db.insert(TABLE_INFO, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void issueDJOrders(JSONObject prms) {
        Map<String, Object> map = new HashMap<String, Object>();
        JSONArray orders = new JSONArray();
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Only the first row is read; setRequestDJOrderInfo keeps at most one.
            Cursor info = db.query(TABLE_INFO, new String[]{KEY_CONTENT}, null, null, null, null, null);
            try {
                if (info.moveToFirst()) {
                    JSONObject requestInfo = new JSONObject(info.getString(0));
                    Iterator<String> keys = requestInfo.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        map.put(key, requestInfo.get(key));
                    }
                }
            } finally {
                info.close();
            }
            // Only rows that were read get deleted, because the delete is bounded by the highest
            // id seen. With no rows, lastId stays 0, which matches no AUTOINCREMENT id because
            // those start at 1.
            long lastId = 0;
            // Sorting by id gives oldest first.
            Cursor cursor = db.query(TABLE_ORDER, new String[]{KEY_ID, KEY_CONTENT}, null, null, null, null, KEY_ID);
            try {
                while (cursor.moveToNext()) {
                    lastId = cursor.getLong(0);
                    orders.put(new JSONObject(cursor.getString(1)));
                }
            } finally {
                cursor.close();
            }
            db.delete(TABLE_ORDER, KEY_ID + " <= ?", new String[]{String.valueOf(lastId)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            AndroidNDKHelper.SendMessageWithParameters("receiveCallBack",
                    SDKHelper.callBack(InterfaceSDK.kIssueDJOrders, InterfaceSDK.FAILED, "补单失败", null));
            return;
        } finally {
            db.endTransaction();
        }
        // This is set after the request info keys, so an "orders" key there is overwritten.
        map.put("orders", orders);
        AndroidNDKHelper.SendMessageWithParameters("receiveCallBack",
                SDKHelper.callBack(InterfaceSDK.kIssueDJOrders, InterfaceSDK.SUCCESS, "补单成功", map));
    }

    private static class OrderDBHelper extends SQLiteOpenHelper {
        OrderDBHelper(Context context) {
            // The schema version is 1, and onUpgrade does nothing.
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ORDER + " (" + KEY_ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_ORDER_ID + " TEXT UNIQUE, "
                    + KEY_CONTENT + " TEXT)");
            // This table has no key; setRequestDJOrderInfo is what keeps it to one row.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_INFO + " (" + KEY_CONTENT + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}

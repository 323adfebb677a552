package com.branefen.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.branefen.http.HttpParams;
import com.branefen.lib.GamePlatform;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import newsdk.base.DeviceUuidFactory;
import newsdk.base.PlatformUtil;

/**
 * The SDK's helpers: resources by name, toasts, preferences, request signing and dates.
 */
public class Utils {
    private static final String SP_NAME = "gamesdk_platform";

    /** The resource's id in this app's package, 0 when there is none. */
    public static int findResID(Context context, String name, String type) {
        // Using a 0 result as a resource id throws Resources.NotFoundException, so check for 0
        // first.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static boolean isEmptyOrNull(String text) {
        return text == null || text.length() == 0;
    }

    public static void showToast(Context context, String text) {
        // Toasts need a thread with a Looper, normally the main thread.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getSp(Context context, String key, String def) {
        return sp(context).getString(key, def);
    }

    public static boolean getSp(Context context, String key, boolean def) {
        return sp(context).getBoolean(key, def);
    }

    public static void saveSp(Context context, String key, String value) {
        // apply writes to disk later, but getSp sees the new value at once.
        sp(context).edit().putString(key, value).apply();
    }

    public static void saveSp(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    /**
     * MD5 of the key-sorted "k=v" pairs joined with no separator, then the app key appended; a "sign"
     * already among the params is not signed.
     */
    public static String getSign(HttpParams params, String appKey) {
        // Sorted in natural String order, by UTF-16 code, so uppercase keys come before lowercase
        // ones.
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            // Leaving "sign" out means re-signing params that already hold a sign gives the same
            // result.
            if (!"sign".equals(key)) {
                String value = params.get(key);
                // Values are raw, not URL-encoded. {b=2, a=1} with key K signs "a=1b=2K", and a
                // null value signs as empty.
                sb.append(key).append('=').append(value == null ? "" : value);
            }
        }
        sb.append(appKey);
        return PlatformUtil.getMD5(sb.toString());
    }

    /** url?k=v&… with the values URL-encoded; the bare url when there are no params. */
    public static String jointUrl(String url, HttpParams params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        // Always adds "?", so url must not carry a query of its own.
        return url + "?" + params.toUrlString();
    }

    /**
     * The login server's common fields (appid, mediaid, channel, os, uuid, time), the caller's params
     * over them, then the sign of them all.
     */
    public static HttpParams generateParams(HttpParams params) {
        GamePlatform platform = GamePlatform.getInstance();
        HttpParams all = new HttpParams();
        all.put("appid", platform.getAppId());
        all.put("mediaid", platform.getMediaId());
        all.put("channel", platform.getChannel());
        all.put("os", "android");
        all.put("uuid", DeviceUuidFactory.getUUID(platform.getContext()).toString());
        all.put("time", platform.getServerTime());
        // A caller key that matches a common field overrides its value but keeps that field's
        // earlier position.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            all.put(entry.getKey(), entry.getValue());
        }
        // Signed last, over every field including overrides. A caller's own "sign" is replaced and
        // was never part of the signed text.
        all.put("sign", getSign(all, platform.getAppKey()));
        return all;
    }

    /** Today, yyyy-MM-dd. */
    public static String getDateStr() {
        // A new formatter on each call, as SimpleDateFormat is not thread-safe. Device time zone,
        // ASCII digits.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** Now, yyyy-MM-dd HH:mm:ss.SSS (sorts as text). */
    public static String getNowTimeForStr() {
        // Fixed-width, zero-padded fields make text order match time order within one time zone,
        // as DBOpenHelper's lasttime sort needs.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    /** Where downloaded images are kept. */
    public static String getImgDir(Context context) {
        // The system may clear the cache dir when storage runs low, so images must be fetchable
        // again.
        return new File(context.getCacheDir(), "gamesdk_img").getAbsolutePath();
    }

    public static boolean fileIsExists(String dir, String name) {
        return new File(dir, name).exists();
    }
}

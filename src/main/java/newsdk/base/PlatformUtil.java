/*
 * Static helpers for the app: a private string preferences store, memory and network readings,
 * version and device facts, file and asset reading, and an MD5 hex digest. Most helpers catch
 * their own failures and return a fallback ("", "0", 0 or "unkonw") instead of throwing. The
 * preferences methods, getAppMemory, getAvailableMemory and getDeviceType call the platform with
 * no catch.
 */
package newsdk.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.util.Base64;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class PlatformUtil {
    /**
     * Every key written and read here shares this one preferences file.
     */
    private static final String PREFS_NAME = "platform_util";

    public PlatformUtil() {
    }

    public static String readSharedPreferences(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key reads as "", the same as a stored empty string.
        return sp.getString(key, "");
    }

    public static void setSharedPreferences(Context context, String key, String value) {
        // apply writes to disk later, but a read right after already sees the new value from the
        // in-memory copy.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /** This app's memory use, MB. */
    public static String getAppMemory(Context context) {
        Debug.MemoryInfo info = new Debug.MemoryInfo();
        Debug.getMemoryInfo(info);
        // getTotalPss is in KB; integer division rounds down to MB, e.g. 153600 KB gives "150".
        return String.valueOf(info.getTotalPss() / 1024);
    }

    /** Free memory, MB. */
    public static String getAvailableMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // availMem is in bytes; e.g. 2147483648 gives "2048".
        return String.valueOf(mi.availMem / (1024 * 1024));
    }

    /** Total memory, MB, from /proc/meminfo. */
    public static String getTotalMemory() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            // The first line is MemTotal; removing every non-digit leaves its kB count, e.g.
            // "MemTotal: 3809236 kB" gives 3809236, then "3719".
            String line = reader.readLine();
            String kb = line.replaceAll("\\D+", "");
            return String.valueOf(Long.parseLong(kb) / 1024);
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    public static String getMD5(String text) {
        try {
            // The 16-byte digest becomes 32 lowercase hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // & 0xff turns the signed byte into 0–255, and %02x pads it, so byte 0x0a becomes
                // "0a" and not "a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getNetwork(Context context) {
        String netStatus = "unkonw";
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // Only an active network that is really connected counts; otherwise the result stays
            // "unkonw".
            if (info != null && info.isAvailable() && info.isConnected()
                    && info.getState() == NetworkInfo.State.CONNECTED) {
                // A mobile network gets its subtype appended, e.g. "mobile_LTE".
                netStatus = info.getTypeName().equals("WIFI") ? "WIFI" : "mobile_" + info.getSubtypeName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return netStatus;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            // 0 signals that the package info couldn't be read.
            return 0;
        }
    }

    /** "pad" for large screens, else "phone". */
    public static String getDeviceType(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants rise from small to xlarge, so both large and xlarge screens count as
        // "pad".
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "pad" : "phone";
    }

    /** The whole file, Base64-encoded; "" when it can't be read. */
    public static String readFileWithEncode(String path, Context context) {
        File file = new File(path);
        // A missing path, or one that names a directory, gives "" without trying to open it.
        if (!file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            // Base64.DEFAULT breaks the text into lines of 76 characters and ends it with a
            // newline.
            return Base64.encodeToString(readAll(in), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** An asset file as text. */
    public static String readFileWithString(String assetPath, Activity activity) {
        // assetPath is relative to the APK's assets folder; a missing asset ends in the catch and
        // gives "".
        try (InputStream in = activity.getAssets().open(assetPath)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** A new object each call; every value a String. */
    public static JSONObject getDeviceInfo(Activity activity) {
        JSONObject json = new JSONObject();
        try {
            json.put("MODEL", Build.MODEL);
            json.put("SystemVersion", Build.VERSION.RELEASE);
            json.put("packagename", activity.getPackageName());
            json.put("AppVersion", getVersionName(activity));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end, which stops the loop; the caller's try-with-resources closes
        // the stream.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

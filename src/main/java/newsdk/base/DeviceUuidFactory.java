/*
 * Gives an id that stays the same across calls and app restarts. The first call in a process reads
 * it from private preferences, or, when none is stored, derives it and stores it; later calls
 * return the cached value. getIMEI reads the telephony device id and returns "" for null or any
 * failure.
 */
package newsdk.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A stable id for this device: made once from ANDROID_ID (random when there is none) and kept.
 */
public class DeviceUuidFactory {
    private static final String PREFS_FILE = "device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";
    /**
     * volatile makes double-checked locking work: a thread that sees a non-null value also sees
     * the whole UUID.
     */
    private static volatile UUID uuid;

    public static UUID getUUID(Context context) {
        if (uuid == null) {
            synchronized (DeviceUuidFactory.class) {
                // Checked again under the lock, so two threads racing on the first call make only
                // one id.
                if (uuid == null) {
                    SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                    String id = prefs.getString(PREFS_DEVICE_ID, null);
                    if (id != null) {
                        uuid = UUID.fromString(id);
                    } else {
                        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        // nameUUIDFromBytes gives a name-based (MD5) UUID, so the same ANDROID_ID
                        // always yields the same id, even after the preferences are cleared; the
                        // random fallback changes after a clear.
                        uuid = androidId != null && !"".equals(androidId)
                                ? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8))
                                : UUID.randomUUID();
                        // commit writes synchronously, so the id is on disk before the first call
                        // returns.
                        prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
                    }
                }
            }
        }
        return uuid;
    }

    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            // For example, a SecurityException thrown without the phone-state permission ends
            // here.
            return "";
        }
    }
}

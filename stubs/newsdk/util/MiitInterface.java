// Stand-in: the device vendor's advertising-id (OAID) service. This host has none, so the fetch that
// getDeviceIds starts finds no id and getOaid() gives null.
package newsdk.util;

import android.content.Context;

public class MiitInterface {
    private static String oaid;

    public static void getDeviceIds(Context context) {
        oaid = null;
    }

    public static String getOaid() {
        return oaid;
    }
}

/*
 * Resolves the host's dispatcher class by reflection from a single manifest value and creates it
 * through its no-argument constructor. getSDK builds on getDispatcherSDK, and any failure to find
 * or construct the class is rethrown as a RuntimeException.
 */
package newsdk.base;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Creates the dispatcher the host uses: newsdk.{pl}.dispatcher.SDKDispatcher{Pl}, with pl from the
 * manifest meta-data "pl" ("test" when it has none).
 */
public class SDKFactory {

    public static InterfaceActivity getSDK(Activity activity) {
        try {
            // newInstance needs an accessible no-argument constructor. A class that is not an
            // InterfaceActivity fails the cast and is wrapped like any other error.
            return (InterfaceActivity) getDispatcherSDK(activity).newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Class getDispatcherSDK(Activity activity) {
        String pl = null;
        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                pl = appInfo.metaData.getString("pl");
            }
        } catch (Exception e) {
            // A missing package or meta-data entry is only logged, so pl stays null and the
            // default below applies.
            e.printStackTrace();
        }
        if (pl == null || "".equals(pl)) {
            pl = "test";
        }
        // For pl "abc" the name is newsdk.abc.dispatcher.SDKDispatcherAbc; only the first letter
        // is upper-cased.
        String name = "newsdk." + pl + ".dispatcher.SDKDispatcher" + pl.substring(0, 1).toUpperCase() + pl.substring(1);
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}

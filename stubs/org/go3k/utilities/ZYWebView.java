// Stand-in: the engine-side web view helper that native code drives; the SDK only hands it the game's
// Activity, which it keeps.
package org.go3k.utilities;

import android.app.Activity;

public class ZYWebView {
    private static Activity activity;

    public static void setActivity(Activity act) {
        activity = act;
    }
}

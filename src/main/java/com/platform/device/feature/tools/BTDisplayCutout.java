package com.platform.device.feature.tools;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

/**
 * The safe insets of the last known display cutout, in the current rotation's coordinates;
 * 0 before they are known or where the platform has no cutout API.
 */
public class BTDisplayCutout {

    /**
     * Static and shared by every caller. The last setWindowInsets call wins.
     */
    private static int safeInsetTop = 0;
    private static int safeInsetBottom = 0;
    private static int safeInsetLeft = 0;
    private static int safeInsetRight = 0;

    public static void setWindowInsets(WindowInsets insets) {
        DisplayCutout cutout = null;
        // getDisplayCutout exists from API 28 (P). Below that, every inset is 0.
        if (insets != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            cutout = insets.getDisplayCutout();
        }
        // A null cutout zeroes all four insets, so values left from an earlier cutout do not
        // linger.
        safeInsetTop = cutout == null ? 0 : cutout.getSafeInsetTop();
        safeInsetBottom = cutout == null ? 0 : cutout.getSafeInsetBottom();
        safeInsetLeft = cutout == null ? 0 : cutout.getSafeInsetLeft();
        safeInsetRight = cutout == null ? 0 : cutout.getSafeInsetRight();
    }

    public static int getSafeInsetTop() {
        return safeInsetTop;
    }

    public static int getSafeInsetBottom() {
        return safeInsetBottom;
    }

    public static int getSafeInsetLeft() {
        return safeInsetLeft;
    }

    public static int getSafeInsetRight() {
        return safeInsetRight;
    }
}

package com.platform.device.feature.tools;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

import com.platform.device.feature.BTDeviceSDK;

/**
 * Screen sizes in pixels, in the current rotation.
 */
public class DeviceTools {

    private static Display getDisplay(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay();
    }

    /** The full panel: the display's physical mode size. */
    public static Point getScreenRealSize() {
        Display display = getDisplay(BTDeviceSDK.getInstance().getActivity());
        Point p = new Point();
        // Before API 23 there is no Display.Mode; getRealSize already gives the size in the
        // current rotation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            display.getRealSize(p);
            return p;
        }
        // A mode's physical size is in the panel's natural orientation, so it is swapped when the
        // display is turned a quarter turn.
        Display.Mode mode = display.getMode();
        p.set(mode.getPhysicalWidth(), mode.getPhysicalHeight());
        int rotation = display.getRotation();
        // For example, a 1080x2400 mode under ROTATION_90 gives 2400x1080.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            p.set(p.y, p.x);
        }
        return p;
    }

    /**
     * What a system screenshot covers: the logical display, which some makers shrink by the status
     * bar while the notch is hidden.
     */
    public static Point getScreenShotSize() {
        Point p = new Point();
        getDisplay(BTDeviceSDK.getInstance().getActivity()).getRealSize(p);
        return p;
    }

    /** The size the app can use, without the system bars. */
    public static Point getScreenDisplaySize(Activity activity) {
        Point p = new Point();
        getDisplay(activity).getSize(p);
        return p;
    }
}

/*
 * Generic notch rules: notch support and size come from the cutout insets in BTDisplayCutout. The
 * notch is never reported hidden, and the notch width and bottom danger are both 0.
 */
package com.platform.device.feature.manufacturer;

import android.content.res.Configuration;
import android.graphics.Point;

import com.platform.device.feature.BTDeviceSDK;
import com.platform.device.feature.tools.BTDisplayCutout;
import com.platform.device.feature.tools.DeviceTools;

/**
 * Generic notch handling, from the platform's display cutout: the makers' classes extend it.
 */
public class BTDeviceFather {

    public Point getResolution() {
        return DeviceTools.getScreenRealSize();
    }

    public boolean isSupportNotch() {
        // Any non-zero safe inset counts as a notch, so a cutout on any edge makes this true.
        return BTDisplayCutout.getSafeInsetTop() > 0 || BTDisplayCutout.getSafeInsetBottom() > 0
                || BTDisplayCutout.getSafeInsetLeft() > 0 || BTDisplayCutout.getSafeInsetRight() > 0;
    }

    public boolean isHideNotch() {
        return false;
    }

    public int getNotchHeigth() {
        int height = 0;
        // A hidden notch takes no room, so it reports 0 even when a cutout exists.
        if( isSupportNotch() && !isHideNotch() ){
            if(BTDeviceSDK.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT){
                // Takes the larger inset of the two edges across the orientation; for example,
                // portrait insets of top 80 and bottom 0 give 80.
                height = Math.max(BTDisplayCutout.getSafeInsetTop(), BTDisplayCutout.getSafeInsetBottom());
            }else{
                height = Math.max(BTDisplayCutout.getSafeInsetLeft(), BTDisplayCutout.getSafeInsetRight());
            }
        }
        return height;
    }

    public int getNotchWidth() {
        return 0;
    }

    public int getBottomDangerHeigth() {
        return 0;
    }
}

/*
 * Detects a notch from the platform's built-in display cutout string resource. It treats the notch
 * as hidden when the screenshot's longer side is shorter than the resolution's longer side by
 * about one status bar height. It reports the status bar height as the notch height only when a
 * notch is supported and not hidden.
 */
package com.platform.device.feature.manufacturer;

import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;

import com.platform.device.feature.BTDeviceSDK;
import com.platform.device.feature.tools.DeviceTools;

public class BTSharp extends BTDeviceFather {

    private String TAG = "BTSharp";

    @Override
    public boolean isSupportNotch() {
        boolean result = false;
        try {
            Resources res = BTDeviceSDK.getInstance().getActivity().getResources();
            int resourceId = res.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
            String spec = null;
            // The string is read only for a positive id, because 0 means the resource is absent.
            // Any exception leaves the result false.
            if(resourceId > 0) spec = res.getString(resourceId);
            if(spec != null && !TextUtils.isEmpty(spec)) result = true;
        }catch (Exception e){
            Log.e(TAG,"getFeature Exception");
        }
        return result;
    }

    @Override
    public boolean isHideNotch() {
        Point pReal = BTDeviceSDK.getInstance().getResolution();
        Point pShot = DeviceTools.getScreenShotSize();
        int realSize = pReal.x > pReal.y ? pReal.x : pReal.y;
        int shotSize = pShot.x > pShot.y ? pShot.x : pShot.y;
        int statusBarHeigth = BTDeviceSDK.getInstance().getStatusBarHeight();
        int off = realSize - shotSize;
        // Allows a one-pixel tolerance. With a status bar of 72, gaps of 71, 72 or 73 count as
        // hidden.
        return off == statusBarHeigth || off == statusBarHeigth + 1 || off == statusBarHeigth - 1;
    }

    @Override
    public int getNotchHeigth() {
        int height = 0;
        if( isSupportNotch() && !isHideNotch() ){
            height = BTDeviceSDK.getInstance().getStatusBarHeight();
        }
        return height;
    }

}

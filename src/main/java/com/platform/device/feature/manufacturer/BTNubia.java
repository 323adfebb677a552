/*
 * Reports whether a notch exists, whether it is hidden, and its height. The notch height equals
 * the status bar height only when a notch is supported and not hidden; otherwise it is 0.
 */
package com.platform.device.feature.manufacturer;

import android.graphics.Point;
import android.os.Build;

import com.platform.device.feature.BTDeviceSDK;
import com.platform.device.feature.tools.DeviceTools;

public class BTNubia extends BTDeviceFather{

    @Override
    public boolean isSupportNotch() {
        return super.isSupportNotch()
                || Build.MODEL.contains("NX606J")
                ;
    }

    @Override
    public boolean isHideNotch() {
        Point pReal = BTDeviceSDK.getInstance().getResolution();
        Point pShot = DeviceTools.getScreenShotSize();
        // Taking the longer side of each size makes the comparison work the same in portrait and
        // landscape.
        int realSize = pReal.x > pReal.y ? pReal.x : pReal.y;
        int shotSize = pShot.x > pShot.y ? pShot.x : pShot.y;
        int statusBarHeigth = BTDeviceSDK.getInstance().getStatusBarHeight();
        int off = realSize - shotSize;
        // The notch counts as hidden when the size gap is within one pixel of the status bar
        // height. For example, real 2280, shot 2200 and status bar 81 give an off of 80, so the
        // result is true.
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

/*
 * Detects a notch from the platform's built-in display cutout string resource and measures it from
 * the cutout safe insets for the current orientation. Portrait reads the top and bottom insets,
 * and landscape reads the left and right insets. The notch counts as hidden unless one of the
 * relevant insets is positive. The reported height is the larger inset of that pair, or 0 when no
 * notch is supported or it is hidden.
 */
package com.platform.device.feature.manufacturer;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.platform.device.feature.BTDeviceSDK;
import com.platform.device.feature.tools.BTDisplayCutout;

public class BTOnePlus extends BTDeviceFather{

    private String TAG = "BTOnePlus";
    @Override
    public boolean isSupportNotch() {
        boolean result = false;
        try {
            Resources res = BTDeviceSDK.getInstance().getActivity().getResources();
            // getIdentifier returns 0 for an absent resource, so getString is called only for
            // positive ids. Any exception along the way is logged and leaves the result false.
            int resourceId = res.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
            String spec = null;
            if(resourceId > 0) spec = res.getString(resourceId);
            if(spec != null && !TextUtils.isEmpty(spec)) result = true;
        }catch (Exception e){
            Log.e(TAG,"getFeature Exception");
        }
        return result;
    }

    @Override
    public boolean isHideNotch() {
        // Starts as hidden, so insets that are all zero or negative report the notch as hidden.
        boolean result = true;
        if(BTDeviceSDK.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT){//竖
            int top = BTDisplayCutout.getSafeInsetTop();
            int bottom = BTDisplayCutout.getSafeInsetBottom();
            if(top > 0 || bottom > 0) result = false;
        }else{//横
            int left = BTDisplayCutout.getSafeInsetLeft();
            int right = BTDisplayCutout.getSafeInsetRight();
            if(left > 0 || right > 0) result = false;
        }
        return result;
    }

    @Override
    public int getNotchHeigth() {
        int height = 0;
        // isSupportNotch repeats the resource lookup on every call.
        if( isSupportNotch() && !isHideNotch() ){
            if(BTDeviceSDK.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT){
                height = BTDisplayCutout.getSafeInsetTop(); int tmp = BTDisplayCutout.getSafeInsetBottom();
                // Keeps the larger of the two insets. For example, top 80 and bottom 0 give a
                // height of 80.
                height = (height > tmp ? height : tmp );
            }else{
                height = BTDisplayCutout.getSafeInsetLeft(); int tmp = BTDisplayCutout.getSafeInsetRight();
                height = (height > tmp ? height : tmp );
            }
        }
        return height;
    }
}

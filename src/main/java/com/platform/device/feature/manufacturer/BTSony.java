/*
 * Detects a notch from the platform's built-in display cutout string resource and measures it from
 * the safe insets for the current orientation. Portrait compares the top and bottom insets, and
 * landscape compares the left and right insets. The notch is hidden unless one of the pair is
 * positive. The returned height is the larger of the pair when a notch is supported and not
 * hidden, and 0 otherwise.
 */
package com.platform.device.feature.manufacturer;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.platform.device.feature.BTDeviceSDK;
import com.platform.device.feature.tools.BTDisplayCutout;

public class BTSony extends BTDeviceFather{


    private String TAG = "BTSony";

    @Override
    public boolean isSupportNotch() {
        boolean result = false;
        try {
            Resources res = BTDeviceSDK.getInstance().getActivity().getResources();
            // getIdentifier yields 0 when the resource is missing, hence the positive-id check
            // before getString. Exceptions are logged and leave false.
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
        // Hidden by default; only a positive inset in the relevant pair clears it.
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
        if( isSupportNotch() && !isHideNotch() ){
            if(BTDeviceSDK.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT){
                height = BTDisplayCutout.getSafeInsetTop(); int tmp = BTDisplayCutout.getSafeInsetBottom();
                // Keeps the larger inset. For example, top 75 and bottom 20 give 75.
                height = (height > tmp ? height : tmp );
            }else{
                height = BTDisplayCutout.getSafeInsetLeft(); int tmp = BTDisplayCutout.getSafeInsetRight();
                height = (height > tmp ? height : tmp );
            }
        }
        return height;
    }
}

/*
 * Detects a notch from the platform's built-in display cutout string resource and measures it from
 * the safe insets of the current orientation. Portrait uses top and bottom, and landscape uses
 * left and right. The notch counts as hidden when neither inset of that pair is positive. The
 * height is the larger of the pair, and it is 0 whenever no notch is supported or it is hidden.
 */
package com.platform.device.feature.manufacturer;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.platform.device.feature.BTDeviceSDK;
import com.platform.device.feature.tools.BTDisplayCutout;

public class BTSamsung extends BTDeviceFather {

    private String TAG = "BTSamsung";

    @Override
    public boolean isSupportNotch() {
        boolean result = false;
        try {
            Resources res = BTDeviceSDK.getInstance().getActivity().getResources();
            // A zero identifier means the resource does not exist, so the string is read only for
            // positive ids. Any exception is logged and the result stays false.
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
        // Defaults to hidden, so the result turns false only when an inset is positive.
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
                // Picks the larger of the two insets. For example, top 0 and bottom 96 give 96.
                height = (height > tmp ? height : tmp );
            }else{
                height = BTDisplayCutout.getSafeInsetLeft(); int tmp = BTDisplayCutout.getSafeInsetRight();
                height = (height > tmp ? height : tmp );
            }
        }
        return height;
    }
}

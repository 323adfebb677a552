/*
 * Adjusts the reported resolution and detects a notch, either through the superclass or through a
 * reflected platform feature query. It derives the notch width, notch height and bottom danger
 * height as fixed fractions of the status bar height. getResolution switches to the display size
 * when the screenshot is shorter than the real size by exactly the status bar plus navigation bar
 * heights. Each size getter returns 0 unless a notch is supported and not hidden.
 */
package com.platform.device.feature.manufacturer;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;

import com.platform.device.feature.BTDeviceSDK;
import com.platform.device.feature.tools.DeviceTools;

import java.lang.reflect.Method;

public class BTVivo extends BTDeviceFather{

    private String TAG = "BTVivo";

    @Override
    public Point getResolution() {
        int statusBarHeight = BTDeviceSDK.getInstance().getStatusBarHeight();
        int navigationBarHeight = BTDeviceSDK.getInstance().getNavigationBarHeight();
        Point pReal = DeviceTools.getScreenRealSize();
        Point pShot = DeviceTools.getScreenShotSize();
        int realSize = pReal.x > pReal.y ? pReal.x : pReal.y;
        int shotSize = pShot.x > pShot.y ? pShot.x : pShot.y;
        int off = realSize - shotSize;
        // This is an exact match with no tolerance. For example, real 2340, shot 2160, status bar
        // 90 and navigation bar 90 give an off of 180, so the display size replaces the real size.
        boolean disable_nova = off == statusBarHeight + navigationBarHeight;
        if(disable_nova){
            pReal = DeviceTools.getScreenDisplaySize(BTDeviceSDK.getInstance().getActivity());
        }
        return pReal;
    }

    @Override
    public boolean isSupportNotch() {
        boolean result = false;
        try {
            if(super.isSupportNotch()){
                result = true;
                return result;
            }
            // Looks the class up by name at run time. Where it is absent, a ClassNotFoundException
            // is logged and the result stays false.
            Class mClass = Class.forName("android.util.FtFeature");
            Method[] methods = mClass.getDeclaredMethods();//获取该类所有声明方法
            Method method=null;//获取想要的方法
            // Takes the first declared method whose name matches case-insensitively. If none
            // matches, method stays null, invoke throws a NullPointerException, and the general
            // catch leaves the result false.
            for (Method m : methods) {
                if (m.getName().equalsIgnoreCase("isFeatureSupport"))
                {
                    method=m;
                    break;
                }
            }
            // Called as a static method with a null receiver, and the returned object is unboxed
            // to boolean.
            result = (boolean) method.invoke(null,0x00000020);
        }catch (ClassNotFoundException e ){
            Log.e(TAG,"getFeature ClassNotFoundException");
        }catch (Exception e){
            Log.e(TAG,"getFeature Exception");
        }
        return result;
    }

    @Override
    public boolean isHideNotch() {
        boolean result = false;
        Point pReal = BTDeviceSDK.getInstance().getResolution();
        Point pShot = DeviceTools.getScreenShotSize();
        int realSize = pReal.x > pReal.y ? pReal.x : pReal.y;
        int shotSize = pShot.x > pShot.y ? pShot.x : pShot.y;
        int statusBarHeigth = BTDeviceSDK.getInstance().getStatusBarHeight();
        int off = realSize - shotSize;

        // Hidden when the gap is within one pixel of the status bar height.
        if(off == statusBarHeigth
                || off == statusBarHeigth+1
                || off == statusBarHeigth-1){
            result = true;
            return  result;
        }

        // In landscape, the listed models also count as hidden when the gap is exactly 73.
        if(BTDeviceSDK.getInstance().getOrientation() == Configuration.ORIENTATION_LANDSCAPE){//横
            String model = Build.MODEL;
            if(model.contains("V1824")
                    || model.contains("V1914")
                    || model.contains("V1916")
                    || model.contains("V1922")
                    || model.contains("V1936")
                    || model.contains("V1981")
                    || model.contains("V1986A")){
                if(realSize - shotSize == 73){
                    result = true;
                    return  result;
                }
            }
        }

        return result;
    }

    @Override
    public int getNotchWidth() {
        int width = 0;
        if( isSupportNotch() && !isHideNotch() ){
            int statusBarHeight =  BTDeviceSDK.getInstance().getStatusBarHeight();
            // Multiplying before dividing keeps integer precision. A status bar of 64 gives
            // 100*64/32 = 200.
            width = 100*statusBarHeight/32;
        }
        return width;
    }

    @Override
    public int getNotchHeigth() {
        int height = 0;
        if( isSupportNotch() && !isHideNotch() ){
            int statusBarHeight =  BTDeviceSDK.getInstance().getStatusBarHeight();
            // A status bar of 64 gives 27*64/32 = 54. A status bar of 70 gives 1890/32, which
            // truncates to 59.
            height = 27*statusBarHeight/32;
        }
        return height;
    }

    @Override
    public int getBottomDangerHeigth() {
        int height = 0;
        if( isSupportNotch() && !isHideNotch() ){
            int statusBarHeight =  BTDeviceSDK.getInstance().getStatusBarHeight();
            // Uses the same scaling with 24/32, so a status bar of 64 gives 48.
            height = 24*statusBarHeight/32;
        }
        return height;
    }
}

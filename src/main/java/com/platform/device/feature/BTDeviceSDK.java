/*
 * A singleton that picks a maker-specific BTDeviceFather subclass from Build.MANUFACTURER and maps
 * its notch and bottom danger sizes onto the screen's edges. init stores the activity, listener
 * and device, seeds BTDisplayCutout from the decor view's current insets and keeps it updated
 * through an insets listener. onResume and onWindowFocusChanged poll the device's hide-notch state
 * and call the listener only when it changed. The orientation-based getters read mActivity, so
 * they need init to have run first.
 */
package com.platform.device.feature;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;

import com.platform.device.feature.listener.BTNotchChangeListener;
import com.platform.device.feature.manufacturer.BTDeviceFather;
import com.platform.device.feature.manufacturer.BTNubia;
import com.platform.device.feature.manufacturer.BTOnePlus;
import com.platform.device.feature.manufacturer.BTSamsung;
import com.platform.device.feature.manufacturer.BTSharp;
import com.platform.device.feature.manufacturer.BTSony;
import com.platform.device.feature.manufacturer.BTVivo;
import com.platform.device.feature.tools.BTDisplayCutout;
import com.platform.device.feature.tools.DeviceTools;

/**
 * Notch and safe-area sizes for the game, by the device maker's rules; tells the listener when the
 * notch is hidden or shown.
 */
public class BTDeviceSDK {

    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static BTDeviceSDK btDeviceSDK = new BTDeviceSDK();
    private Activity mActivity;
    private BTNotchChangeListener mListener;
    /**
     * Starts as the generic device, so getResolution already works before init.
     */
    private BTDeviceFather mDevice = new BTDeviceFather();
    /**
     * The last hide-notch state seen; checkNotchChange compares against it so the listener fires
     * only on a change.
     */
    private boolean isHideNotch = false;

    public static BTDeviceSDK getInstance() {
        return btDeviceSDK;
    }

    public void init(Activity activity, View decorView, BTNotchChangeListener listener) {
        mActivity = activity;
        mListener = listener;

        // Matches by substring of the lowercased maker name, and the first match in this order
        // wins; any other maker gets the generic rules.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        if (manufacturer.contains("vivo")) {
            mDevice = new BTVivo();
        } else if (manufacturer.contains("samsung")) {
            mDevice = new BTSamsung();
        } else if (manufacturer.contains("oneplus")) {
            mDevice = new BTOnePlus();
        } else if (manufacturer.contains("nubia")) {
            mDevice = new BTNubia();
        } else if (manufacturer.contains("sharp")) {
            mDevice = new BTSharp();
        } else if (manufacturer.contains("sony")) {
            mDevice = new BTSony();
        } else {
            mDevice = new BTDeviceFather();
        }

        // The cutout is known once the window gives the view its insets.
        BTDisplayCutout.setWindowInsets(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? decorView.getRootWindowInsets() : null);
        // Each new insets pass refreshes the shared cutout values before the view applies the
        // insets as usual, so later size queries see the current rotation's cutout.
        decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                BTDisplayCutout.setWindowInsets(insets);
                return v.onApplyWindowInsets(insets);
            }
        });
        // Seeds the stored state so the first check after init does not report an unchanged state
        // as a change.
        isHideNotch = mDevice.isHideNotch();
    }

    public void onResume() {
        checkNotchChange();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            checkNotchChange();
        }
    }

    private void checkNotchChange() {
        boolean hide = mDevice.isHideNotch();
        if (hide != isHideNotch) {
            isHideNotch = hide;
            // mListener is called without a null check, so init must be given a listener.
            mListener.onChange(hide);
        }
    }

    public Activity getActivity() {
        return mActivity;
    }

    public int getOrientation() {
        return mActivity.getResources().getConfiguration().orientation;
    }

    private int getRotation() {
        return mActivity.getWindowManager().getDefaultDisplay().getRotation();
    }

    private int getSystemDimen(String name) {
        Resources res = mActivity.getResources();
        int resourceId = res.getIdentifier(name, "dimen", "android");
        // getIdentifier gives 0 when the platform has no such dimen, and this method then returns
        // 0.
        return resourceId > 0 ? res.getDimensionPixelSize(resourceId) : 0;
    }

    public int getStatusBarHeight() {
        return getSystemDimen("status_bar_height");
    }

    public int getNavigationBarHeight() {
        return getSystemDimen("navigation_bar_height");
    }

    /** The screen size the maker's rules compare with the screenshot size. */
    public Point getResolution() {
        return mDevice.getResolution();
    }

    /** The size the app can use. */
    public Point getDisplayResolution() {
        return DeviceTools.getScreenDisplaySize(mActivity);
    }

    // The notch is at the device's top edge and the bottom danger at its bottom edge: where they
    // lie on the screen follows the orientation and the rotation.

    public int getTopDangerHeigth() {
        // Outside portrait the top edge holds neither the notch nor the bottom danger, so this
        // returns 0; an undefined orientation also gives 0.
        if (getOrientation() != Configuration.ORIENTATION_PORTRAIT) return 0;
        // For example, in portrait at ROTATION_180 the device's top is at the screen's bottom, so
        // the top edge gets the bottom danger height.
        return getRotation() == Surface.ROTATION_180 ? mDevice.getBottomDangerHeigth() : mDevice.getNotchHeigth();
    }

    public int getBottomDangerHeight() {
        if (getOrientation() != Configuration.ORIENTATION_PORTRAIT) return 0;
        return getRotation() == Surface.ROTATION_180 ? mDevice.getNotchHeigth() : mDevice.getBottomDangerHeigth();
    }

    public int getLeftDangerWidth() {
        // In landscape, ROTATION_270 puts the device's bottom on the left, so the left edge gets
        // the bottom danger; any other landscape rotation, such as 90, gives the left edge the
        // notch.
        if (getOrientation() != Configuration.ORIENTATION_LANDSCAPE) return 0;
        return getRotation() == Surface.ROTATION_270 ? mDevice.getBottomDangerHeigth() : mDevice.getNotchHeigth();
    }

    public int getRightDangerWidth() {
        if (getOrientation() != Configuration.ORIENTATION_LANDSCAPE) return 0;
        return getRotation() == Surface.ROTATION_270 ? mDevice.getNotchHeigth() : mDevice.getBottomDangerHeigth();
    }
}

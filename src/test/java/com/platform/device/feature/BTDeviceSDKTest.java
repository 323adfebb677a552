/*
 * Checks how the device SDK reports status bar, navigation bar, screen size and the four cutout
 * danger sizes across makers, models, orientations and rotations under Robolectric. Each test
 * calls start, which sets the build maker and model, builds a fresh activity and re-inits the one
 * shared SDK instance with a listener that appends to changes. The tests then change the shadow
 * display or dispatch cutout insets to the decor view and read the SDK's getters again. So the
 * getters are expected to follow those later changes without another init.
 */
package com.platform.device.feature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Point;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Screen 320x470 (portrait), status bar 24, navigation bar 48.
@RunWith(RobolectricTestRunner.class)
public class BTDeviceSDKTest {
    /**
     * getInstance is shared, so every start re-inits this same object rather than building a new
     * one.
     */
    private final BTDeviceSDK sdk = BTDeviceSDK.getInstance();
    /**
     * Every value the SDK hands its listener, in order; the last test checks its exact contents.
     */
    private final List<Boolean> changes = new ArrayList<>();
    private Activity activity;

    /** A device whose framework names a built-in cutout. */
    public static class NotchActivity extends Activity {
        /**
         * Built on the first call and reused, so every lookup sees the same overriding Resources.
         */
        private Resources res;

        @Override
        public Resources getResources() {
            if (res == null) {
                Resources r = super.getResources();
                // The real assets, metrics and configuration are copied, so only getString behaves
                // differently.
                res = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only the framework's built-in cutout string id gets a non-empty path;
                        // every other id falls through to the real resources.
                        return id == getIdentifier("config_mainBuiltInDisplayCutout", "string", "android")
                                ? "M 0,0 H 40 V 30 H 0 Z" : super.getString(id);
                    }
                };
            }
            return res;
        }
    }

    /**
     * Maker and model go into Build before the activity is built and the SDK inits, so both see
     * them; a second call in one test replaces activity and the view the SDK was given.
     */
    private void start(String maker, String model, Class<? extends Activity> type) {
        ShadowBuild.setManufacturer(maker);
        ShadowBuild.setModel(model);
        activity = Robolectric.buildActivity(type).setup().get();
        sdk.init(activity, activity.getWindow().getDecorView(), changes::add);
    }

    /**
     * Looked up from the current activity on each call, since start replaces it.
     */
    private ShadowDisplay display() {
        return shadowOf(activity.getWindowManager().getDefaultDisplay());
    }

    /** The screenshot's longer side is shorter than the panel's by gap. */
    private void shotGap(int gap) {
        // Only the real size changes, not the app's display size; gap 24 gives a real height of
        // 446 in portrait and a real width of 446 in landscape.
        if (sdk.getOrientation() == Configuration.ORIENTATION_PORTRAIT) display().setRealHeight(470 - gap);
        else display().setRealWidth(470 - gap);
    }

    private void cutout(int left, int top, int right, int bottom) {
        // Only safe insets are set, with no bounding rects, and they go to the same decor view
        // that was passed to init.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(left, top, right, bottom), null, null, null, null))
                .build());
    }

    /**
     * Arguments go in the order top, bottom, left, right, matching the array built from the four
     * getters.
     */
    private void assertDanger(int... topBottomLeftRight) {
        assertArrayEquals(topBottomLeftRight, new int[]{sdk.getTopDangerHeigth(), sdk.getBottomDangerHeight(),
                sdk.getLeftDangerWidth(), sdk.getRightDangerWidth()});
    }

    @Test
    public void otherMakerTakesCutoutInsetsByOrientationAndRotation() {
        start("Google", "Pixel", Activity.class);
        assertEquals(24, sdk.getStatusBarHeight());
        assertEquals(48, sdk.getNavigationBarHeight());
        // Resolution follows the app display height, giving 320x400 once it is changed after init.
        display().setHeight(400);
        assertEquals(new Point(320, 400), sdk.getDisplayResolution());
        assertDanger(0, 0, 0, 0);
        cutout(0, 80, 0, 0);
        assertDanger(80, 0, 0, 0);
        // Turning the display 180 degrees moves the 80 from top to bottom without a new inset
        // dispatch.
        display().setRotation(Surface.ROTATION_180);
        assertDanger(0, 80, 0, 0);

        // In landscape a top inset counts for nothing, while left and right insets are reported on
        // their own side.
        RuntimeEnvironment.setQualifiers("land");
        start("Google", "Pixel", Activity.class);
        cutout(0, 80, 0, 0);
        assertDanger(0, 0, 0, 0);
        cutout(80, 0, 0, 0);
        assertDanger(0, 0, 80, 0);
        // At 270 degrees the right inset of 80 is reported as right danger.
        display().setRotation(Surface.ROTATION_270);
        cutout(0, 0, 80, 0);
        assertDanger(0, 0, 0, 80);
    }

    @Test
    public void insetMakersNeedCutoutSpecAndAnInsetOnTheOrientationsEdges() {
        // For these makers a cutout counts only when the framework names a built-in cutout, which
        // only NotchActivity does, so the plain activity's 80 inset is ignored.
        for (String maker : Arrays.asList("OnePlus", "samsung", "Sony")) {
            start(maker, "X", Activity.class);
            cutout(0, 80, 0, 0);
            assertDanger(0, 0, 0, 0);
            start(maker, "X", NotchActivity.class);
            assertDanger(0, 0, 0, 0);
            // With the spec present, a bottom inset of 88 is still reported as top danger 88.
            cutout(0, 0, 0, 88);
            assertDanger(88, 0, 0, 0);
        }
        RuntimeEnvironment.setQualifiers("land");
        start("OnePlus", "X", NotchActivity.class);
        // In landscape the top and bottom insets give nothing; with left 30 and right 60, only the
        // 60 is reported, on the right.
        cutout(0, 80, 0, 80);
        assertDanger(0, 0, 0, 0);
        cutout(30, 0, 60, 0);
        assertDanger(0, 0, 60, 0);
    }

    @Test
    public void nubiaAndSharpHideWhenScreenshotIsOneStatusBarShort() {
        // This model reports the 24 status bar as top danger with no cutout at all.
        start("nubia", "NX606J", Activity.class);
        assertDanger(24, 0, 0, 0);
        // Real heights of 447, 446 and 445 are all within one of a status bar short of 470, so the
        // danger is hidden; at 26 short it comes back.
        for (int gap : new int[]{23, 24, 25}) {
            shotGap(gap);
            assertDanger(0, 0, 0, 0);
        }
        shotGap(26);
        assertDanger(24, 0, 0, 0);
        // This model needs a cutout inset, yet it reports the status bar's 24 rather than the
        // inset's 80.
        start("nubia", "NX609J", Activity.class);
        assertDanger(0, 0, 0, 0);
        cutout(0, 80, 0, 0);
        assertDanger(24, 0, 0, 0);

        // Here the named built-in cutout, not an inset, gives the 24, and a gap of 25 hides it
        // again.
        start("SHARP", "X", Activity.class);
        assertDanger(0, 0, 0, 0);
        start("SHARP", "X", NotchActivity.class);
        assertDanger(24, 0, 0, 0);
        shotGap(25);
        assertDanger(0, 0, 0, 0);
    }

    @Test
    public void vivoScalesStatusBarAndHidesOnListedModelsInLandscape() {
        // The inset's 80 is not reported as it stands: the test expects 20 top and 18 bottom
        // instead.
        start("vivo", "V1914", Activity.class);
        assertDanger(0, 0, 0, 0);
        cutout(0, 80, 0, 0);
        assertDanger(20, 18, 0, 0);
        // Screenshot short by status and navigation bars: the app's size is compared instead.
        shotGap(72);
        // Real height 398 and app height 422: the 72 is the 24 status bar plus the 48 navigation
        // bar, and the app height adds the status bar back.
        display().setHeight(470 - 72 + 24);
        assertDanger(0, 0, 0, 0);

        RuntimeEnvironment.setQualifiers("land");
        // In landscape the same pair moves to left and right for this model.
        start("vivo", "V2001A", Activity.class);
        shotGap(73);
        cutout(80, 0, 0, 0);
        assertDanger(0, 0, 20, 18);
        // The listed model gets the same setup and reports nothing.
        start("vivo", "PD1986A_V1986A", Activity.class);
        shotGap(73);
        cutout(80, 0, 0, 0);
        assertDanger(0, 0, 0, 0);
    }

    @Test
    public void listenerToldOncePerChangeOnResumeOrFocus() {
        start("OnePlus", "X", NotchActivity.class);
        // A focus change with no cutout adds nothing, so the starting state already counts as no
        // cutout.
        sdk.onWindowFocusChanged(true);
        assertEquals(Arrays.asList(), changes);
        cutout(0, 80, 0, 0);
        // Two resumes after one cutout change add a single false.
        sdk.onResume();
        sdk.onResume();
        assertEquals(Arrays.asList(false), changes);
        cutout(0, 0, 0, 0);
        // Removing the cutout and gaining focus twice adds a single true.
        sdk.onWindowFocusChanged(true);
        sdk.onWindowFocusChanged(true);
        assertEquals(Arrays.asList(false, true), changes);
    }
}

/*
 * Drives the SDK's jobs through Host.call with JSON arguments, as the game would, against a
 * GameActivity rebuilt for each test. Replies come back either as the return value of Host.call or
 * as messages collected in NativeGame.messages, which sent filters by ActionType. restart stops
 * the activity and builds a new one, so the tests use it to check which values and orders are
 * still there for a new activity.
 */
package com.platform.main.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import example.GameActivity;
import example.Host;
import game.NativeGame;

/** The store, order, screenshot and sensor jobs as the game calls them by name. */
@RunWith(RobolectricTestRunner.class)
public class StoreSdkTest {
    /**
     * Controller for the current activity: start replaces it, and stop drives it through pause and
     * stop.
     */
    private ActivityController<GameActivity> game;

    @Before
    public void start() {
        // The host is prepared before each activity is built, including the one that restart
        // makes.
        Host.prepare();
        game = Robolectric.buildActivity(GameActivity.class).setup();
    }

    /** Stopped, the SDK's timer no longer sends later tests memory warnings. */
    @After
    public void stop() {
        game.pause().stop();
        // Idling runs the main-looper tasks queued by pause and stop before anything else starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void restart() {
        stop();
        start();
    }

    /**
     * put returns the same object, so callers chain further put calls onto the one key given here.
     */
    private static JSONObject kv(String key, Object value) throws Exception {
        return new JSONObject().put(key, value);
    }

    /** The SDK's messages of that ActionType, oldest first. */
    public static List<JSONObject> sent(String actionType) {
        List<JSONObject> found = new ArrayList<>();
        // Scans all of NativeGame.messages; messages without calling_method_params are skipped,
        // and a missing ActionType reads as an empty string and never matches.
        for (JSONObject message : NativeGame.messages) {
            JSONObject p = message.optJSONObject("calling_method_params");
            if (p != null && actionType.equals(p.optString("ActionType"))) {
                found.add(p);
            }
        }
        return found;
    }

    @Test
    public void aValueSetIsReadBackAfterARestart() throws Exception {
        Host.call("setStringForKey", kv("key", "lang").put("value", "fr"));
        // The command line, stored through its own job, is expected under the GraphicsDeviceType
        // key after restart.
        Host.call("setUnityCommandLineArguments", kv("commandLine", "-force-vulkan"));
        // flush runs before the prefs file is read, and the test expects the command line to be in
        // the file already.
        Host.call("flush", new JSONObject());
        File file = new File(game.get().getDataDir(), "shared_prefs/Cocos2dxPrefsFile.xml");
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("-force-vulkan"));
        // Set before restart so the rebuilt activity sees this default user agent, which is then
        // read back under its own key.
        ShadowWebSettings.setDefaultUserAgent("GameWebView/1");
        restart();
        assertEquals("fr", Host.call("getStringForKey", kv("key", "lang")));
        assertEquals("-force-vulkan", Host.call("getStringForKey", kv("key", "GraphicsDeviceType")));
        assertEquals("GameWebView/1", Host.call("getStringForKey", kv("key", "BTWebViewDefalutWebUserAgent")));
    }

    @Test
    public void savedOrdersComeBackOnceWithTheRequestInfo() throws Exception {
        // The request info is set once and is expected on every order reply, even an empty one.
        Host.call("setRequestDJOrderInfo", kv("serverId", "s1"));
        Host.call("saveDJOrder", kv("orderId", "o1").put("item", "gem"));
        Host.call("saveDJOrder", kv("orderId", "o2"));
        // Saving o1 again replaces the first o1: after restart there are two orders, o2 first and
        // then o1 with item gold.
        Host.call("saveDJOrder", kv("orderId", "o1").put("item", "gold"));
        restart();
        Host.call("issueDJOrders", new JSONObject());
        // ActionType 24 is the order reply, and the first one carries errornu 0.
        JSONObject back = sent("24").get(0);
        assertEquals("0", back.getString("errornu"));
        assertEquals("s1", back.getString("serverId"));
        JSONArray orders = back.getJSONArray("orders");
        assertEquals(2, orders.length());
        assertEquals("o2", orders.getJSONObject(0).getString("orderId"));
        assertEquals("gold", orders.getJSONObject(1).getString("item"));

        // Orders come back once: the second reply has none, but the same serverId.
        Host.call("issueDJOrders", new JSONObject());
        assertEquals(0, sent("24").get(1).getJSONArray("orders").length());
        assertEquals("s1", sent("24").get(1).getString("serverId"));
    }

    /** The media store: the newest image first. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Each row is DATA then DATE_ADDED, matching the cursor's columns.
         */
        final List<Object[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String order) {
            // Projection, selection and sort order are ignored, and every row is returned newest
            // first.
            MatrixCursor cursor = new MatrixCursor(new String[]{Media.DATA, Media.DATE_ADDED});
            rows.forEach(cursor::addRow);
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(0, new Object[]{values.get(Media.DATA), values.get(Media.DATE_ADDED)});
            // Notifies observers of that uri so that a registered observer runs after each insert;
            // addImage idles the looper to deliver it.
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }
    }

    @Test
    public void newScreenshotsAreReportedOnlyWhileOpen() throws Exception {
        // Registered under the media authority so that Media.EXTERNAL_CONTENT_URI reaches this
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Host.call("systemScreenShot", kv("isOpen", "1"));
        // DATE_ADDED is in seconds, so the milliseconds are divided by 1000.
        long now = ShadowSystem.currentTimeMillis() / 1000;
        // Of these three inserts only the last, a screenshot path dated now, is expected to be
        // reported; the older screenshot and the camera image are not.
        addImage("/sdcard/Pictures/Screenshots/Screenshot_old.png", now - 60);
        addImage("/sdcard/DCIM/Camera/IMG_1.jpg", now);
        addImage("/sdcard/Pictures/Screenshots/Screenshot_1.png", now);
        // ActionType 30 carries the screenshot's path.
        assertEquals(1, sent("30").size());
        assertEquals("/sdcard/Pictures/Screenshots/Screenshot_1.png", sent("30").get(0).getString("path"));
        // With isOpen 0 a new screenshot adds no message, so the count stays at 1.
        Host.call("systemScreenShot", kv("isOpen", "0"));
        addImage("/sdcard/Pictures/Screenshots/Screenshot_2.png", now);
        assertEquals(1, sent("30").size());
    }

    @Test
    public void sensorInfoNamesTheAccelerometer() throws Exception {
        // With no accelerometer the name is an empty string.
        assertEquals("", new JSONObject(Host.call("getSensorInfo", new JSONObject())).getString("SensorName"));
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensor).setName("BMI160");
        // The vendor is written straight into the sensor's field.
        ReflectionHelpers.setField(sensor, "mVendor", "Bosch");
        shadowOf((SensorManager) game.get().getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        // The sensor is added before restart, and its name and vendor are asserted only on the
        // rebuilt activity.
        restart();
        JSONObject info = new JSONObject(Host.call("getSensorInfo", new JSONObject()));
        assertEquals("BMI160", info.getString("SensorName"));
        assertEquals("Bosch", info.getString("SensorVendor"));
    }

    private void addImage(String path, long dateAdded) {
        ContentValues values = new ContentValues();
        values.put(Media.DATA, path);
        values.put(Media.DATE_ADDED, dateAdded);
        game.get().getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
        // Idling delivers the provider's change notification before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package com.platform.main.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;

import com.platform.main.sdk.db.DBOrderDao;
import com.platform.main.sdk.save.BTUserDefault;
import com.platform.main.sdk.screenshot.SystemScreenShotManager;
import com.platform.main.sdk.sensor.BTSensorManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import game.NativeGame;
import testsupport.Loop;

@RunWith(RobolectricTestRunner.class)
public class StoreSdkTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void valueSetIsReadBackAfterReopenAndIsOnDisk() throws Exception {
        BTUserDefault store = new BTUserDefault(activity);
        store.setStringForKey("GraphicsDeviceType", "-force-vulkan");
        store.flush();
        assertEquals("-force-vulkan", new BTUserDefault(activity).getStringForKey("GraphicsDeviceType"));
        assertEquals("", new BTUserDefault(activity).getStringForKey("unset"));
        File file = new File(activity.getDataDir(), "shared_prefs/Cocos2dxPrefsFile.xml");
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("-force-vulkan"));
    }

    @Test
    public void savedOrdersComeBackOnceWithRequestInfo() throws Exception {
        DBOrderDao dao = new DBOrderDao(activity);
        dao.setRequestDJOrderInfo(new JSONObject().put("serverId", "s1"));
        dao.saveDJOrder(new JSONObject().put("orderId", "o1").put("item", "gem"));
        dao.saveDJOrder(new JSONObject().put("orderId", "o2"));
        dao.saveDJOrder(new JSONObject().put("orderId", "o1").put("item", "gold"));
        dao.issueDJOrders(new JSONObject());
        JSONObject sent = lastMessage();
        assertEquals("24", sent.getString("ActionType"));
        assertEquals("0", sent.getString("errornu"));
        assertEquals("s1", sent.getString("serverId"));
        JSONArray orders = sent.getJSONArray("orders");
        assertEquals(2, orders.length());
        assertEquals("o2", orders.getJSONObject(0).getString("orderId"));
        assertEquals("gold", orders.getJSONObject(1).getString("item"));

        new DBOrderDao(activity).issueDJOrders(new JSONObject());
        assertEquals(0, lastMessage().getJSONArray("orders").length());
        assertEquals("s1", lastMessage().getString("serverId"));
    }

    /** The media store: the newest image first. */
    public static class MediaStoreProvider extends ContentProvider {
        final List<Object[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{Media.DATA, Media.DATE_ADDED});
            rows.forEach(cursor::addRow);
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(0, new Object[]{values.get(Media.DATA), values.get(Media.DATE_ADDED)});
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }
    }

    @Test
    public void newScreenshotsAreReportedWhileListening() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        List<String> shots = new ArrayList<>();
        SystemScreenShotManager manager = SystemScreenShotManager.newInstance(activity);
        manager.setListener(shots::add);
        manager.startListen();
        long now = ShadowSystem.currentTimeMillis() / 1000;
        addImage("/sdcard/Pictures/Screenshots/Screenshot_old.png", now - 60);
        addImage("/sdcard/DCIM/Camera/IMG_1.jpg", now);
        addImage("/sdcard/Pictures/Screenshots/Screenshot_1.png", now);
        manager.stopListen();
        addImage("/sdcard/Pictures/Screenshots/Screenshot_2.png", now);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(List.of("/sdcard/Pictures/Screenshots/Screenshot_1.png"), shots);
    }

    @Test
    public void sensorInfoNamesTheAccelerometer() {
        assertEquals("", new BTSensorManager(activity).getSensorName());
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensor).setName("BMI160 Accelerometer");
        ReflectionHelpers.setField(sensor, "mVendor", "Bosch");
        shadowOf((SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE)).addSensor(sensor);
        BTSensorManager manager = new BTSensorManager(activity);
        assertEquals("BMI160 Accelerometer", manager.getSensorName());
        assertEquals("Bosch", manager.getSensorVendor());
    }

    private void addImage(String path, long dateAdded) {
        ContentValues values = new ContentValues();
        values.put(Media.DATA, path);
        values.put(Media.DATE_ADDED, dateAdded);
        activity.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
        shadowOf(activity.getMainLooper()).idle();
    }

    private static JSONObject lastMessage() throws Exception {
        Loop.until(() -> !NativeGame.messages.isEmpty());
        return NativeGame.messages.get(NativeGame.messages.size() - 1).getJSONObject("calling_method_params");
    }
}

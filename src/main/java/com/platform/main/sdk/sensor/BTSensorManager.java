/*
 * Looks up the default accelerometer once, in the constructor, and answers both getters from that
 * one lookup.
 */
package com.platform.main.sdk.sensor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * Name and vendor of the device's accelerometer; "" for both when the device has none.
 */
public class BTSensorManager {
    private Sensor sensor;

    public BTSensorManager(Activity activity) {
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Without a sensor service, sensor stays null and both getters give "", as for a device
        // with no accelerometer.
        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    public String getSensorName() {
        return sensor == null ? "" : sensor.getName();
    }

    public String getSensorVendor() {
        return sensor == null ? "" : sensor.getVendor();
    }
}

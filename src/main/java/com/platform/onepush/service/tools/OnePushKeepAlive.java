/*
 * Schedules a repeating system alarm that sends a service intent with a fixed action to the app's
 * own package. The alarm fires roughly every 30 seconds. A single eagerly created instance is
 * reached through getInstance. init stores the context and sets the alarm, and keepAliveByAlarm
 * runs only through init.
 */
package com.platform.onepush.service.tools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class OnePushKeepAlive {
    private static OnePushKeepAlive keepAlive = new OnePushKeepAlive();
    private Context mContext;

    public static OnePushKeepAlive getInstance() {
        return keepAlive;
    }


    public void init(Context context) {
        this.mContext = context;
        keepAliveByAlarm();
    }
    /**
     * 利用定时器保活
     */
    private void keepAliveByAlarm() {
        try {
            Intent pushServiceIntent = new Intent();
            pushServiceIntent.setPackage(mContext.getPackageName());
            pushServiceIntent.setAction("com.platform.onepush.service");
            AlarmManager mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // Request code 0 with FLAG_CANCEL_CURRENT means a repeated init cancels the earlier
            // matching PendingIntent and replaces it; any exception in this block is printed and
            // swallowed.
            PendingIntent mPendingIntent = PendingIntent.getService(mContext, 0, pushServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            final long now = System.currentTimeMillis();
            // RTC fires first at once and then about every 30000 ms, inexactly and without waking
            // a sleeping device.
            mAlarmManager.setInexactRepeating(AlarmManager.RTC, now, 30*1000, mPendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

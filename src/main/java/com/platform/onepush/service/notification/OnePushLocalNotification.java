package com.platform.onepush.service.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.platform.onepush.service.db.LocalPushDBHelper;
import com.platform.onepush.service.db.LocalPushData;
import com.platform.onepush.service.log.OnePushLog;
import com.platform.onepush.service.tools.OnePushTools;

import java.util.Calendar;

/**
 * Keeps each local push by key, with one alarm per key; when it fires, the notification is posted.
 * time is the moment to fire in ms since 1970 (the game passes seconds): the table keeps it so that
 * the alarms can be set again after a restart, which a delay would not allow. repeatInterval takes
 * iOS's NSCalendarUnit values, as the same-named field there: 4 year, 8 month, 16 day, 32 hour,
 * 64 minute, 256/512/4096/8192 week; any other value (0) fires once.
 */
public class OnePushLocalNotification {
	/**
	 * Every local push shares this id, and the key tag tells them apart, so cancel(key, id) clears
	 * only one.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final String EXTRA_SOUND_NAME = "soundName";
	private static OnePushLocalNotification localNotification = new OnePushLocalNotification();
	private Context mContext;
	private LocalPushDBHelper mDBHelper;

	public static OnePushLocalNotification getInstance() {
		return localNotification;
	}

	/** Sets again the alarms of stored pushes the system no longer holds (after a reboot). */
	public void init(Context context) {
		mContext = context;
		mDBHelper = new LocalPushDBHelper(context);
		for (LocalPushData lpd : mDBHelper.queryAllData()) {
			// PendingIntent matching ignores extras, so "" finds the alarm whatever its sound.
			// FLAG_NO_CREATE gives null when none exists.
			if (getAlarmIntent(lpd.getKey(), "", PendingIntent.FLAG_NO_CREATE) == null) {
				// A time already past fires at once.
				setAlarm(lpd);
			}
		}
	}

	public void addPush(LocalPushData lpd) {
		// The push is stored before its alarm is set, so init can restore the alarm after a
		// restart.
		mDBHelper.insertData(lpd);
		setAlarm(lpd);
	}

	public void clearNotificationByKey(String key) {
		// The PendingIntent is cancelled too, so a later FLAG_NO_CREATE check finds none.
		PendingIntent pendingIntent = getAlarmIntent(key, "", PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null) {
			((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
			pendingIntent.cancel();
		}
		mDBHelper.deleteData(key);
		((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(key, NOTIFICATION_ID);
	}

	public void clearAllNotification() {
		for (LocalPushData lpd : mDBHelper.queryAllData()) {
			clearNotificationByKey(lpd.getKey());
		}
	}

	void onAlarm(Context context, Intent intent) {
		// When the alarm wakes a fresh process, init also restores any missing alarms.
		if (mDBHelper == null) {
			init(context.getApplicationContext());
		}
		// The key comes back from the "onepush:<key>" data Uri.
		String key = intent.getData().getSchemeSpecificPart();
		for (LocalPushData lpd : mDBHelper.queryAllData()) {
			if (lpd.getKey().equals(key)) {
				OnePushLog.d("local push fired:" + lpd);
				// The sound is taken from the alarm's extra, and setAlarm carries it into the next
				// alarm.
				lpd.setSoundName(intent.getStringExtra(EXTRA_SOUND_NAME));
				OnePushTools.showNotification(mContext, key, NOTIFICATION_ID, lpd.getMessage(), lpd.getSoundName());
				long next = nextTime(lpd.getTime(), lpd.getRepeatInterval());
				if (next > 0) {
					lpd.setTime(next);
					mDBHelper.updateData(lpd);
					setAlarm(lpd);
				} else {
					// A push that doesn't repeat leaves the table once it has fired.
					mDBHelper.deleteData(key);
				}
			}
		}
	}

	private void setAlarm(LocalPushData lpd) {
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device. Since API 19, set() is inexact, so the system may delay
		// delivery.
		alarmManager.set(AlarmManager.RTC_WAKEUP, lpd.getTime(), getAlarmIntent(lpd.getKey(), lpd.getSoundName(), PendingIntent.FLAG_UPDATE_CURRENT));
	}

	private PendingIntent getAlarmIntent(String key, String soundName, int flags) {
		Intent intent = new Intent(mContext, OnePushAlarmReceiver.class);
		// The key in the data Uri keeps each push's PendingIntent distinct even though the request
		// code is always 0.
		intent.setData(Uri.fromParts("onepush", key, null));
		intent.putExtra(EXTRA_SOUND_NAME, soundName);
		// FLAG_UPDATE_CURRENT replaces the extras, so a new sound name takes effect.
		// FLAG_IMMUTABLE is required from API 31.
		return PendingIntent.getBroadcast(mContext, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
	}

	/** The first repeat after time that is still to come, or 0 when the push does not repeat. */
	private static long nextTime(long time, int repeatInterval) {
		int field;
		switch (repeatInterval) {
			case 4: field = Calendar.YEAR; break;
			case 8: field = Calendar.MONTH; break;
			case 16: field = Calendar.DAY_OF_YEAR; break;
			case 32: field = Calendar.HOUR_OF_DAY; break;
			case 64: field = Calendar.MINUTE; break;
			// All four week units step one week.
			case 256: case 512: case 4096: case 8192: field = Calendar.WEEK_OF_YEAR; break;
			default: return 0;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// The loop always steps at least once, so the result is later than both time and now. For
		// example, daily at 9:00 yesterday with now at 10:00 today gives 9:00 tomorrow.
		do {
			calendar.add(field, 1);
		} while (calendar.getTimeInMillis() <= System.currentTimeMillis());
		return calendar.getTimeInMillis();
	}
}

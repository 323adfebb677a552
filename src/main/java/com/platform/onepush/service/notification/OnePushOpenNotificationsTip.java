/*
 * Checks notification permission and, when it is off, shows a toast and opens the system settings
 * for this app, stamping the time in the "OnePush" preferences so the tip waits a day. init must
 * run first, since mContext is set only there.
 */
package com.platform.onepush.service.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.platform.sdklib.R;

/** When the app may not post notifications, asks the user to allow them: at most once a day. */
public class OnePushOpenNotificationsTip {
	/**
	 * One day in ms: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long TIP_INTERVAL = 24 * 60 * 60 * 1000L;
	private Context mContext;

	public void init(Context context) {
		mContext = context;
	}

	public void checkAndshowTip() {
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// areNotificationsEnabled exists only from API 24, so older systems never get the tip.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || manager.areNotificationsEnabled()) {
			return;
		}
		SharedPreferences sp = mContext.getSharedPreferences("OnePush", Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();
		// The first call finds no stamp and shows the tip; with a stamp from 23 hours ago it
		// returns, from 24 hours ago it shows again.
		if (sp.contains("tipTime") && now - sp.getLong("tipTime", 0) < TIP_INTERVAL) {
			return;
		}
		// The stamp is written before launching settings, so even a failed launch waits a full day
		// before the next tip.
		sp.edit().putLong("tipTime", now).commit();
		Toast.makeText(mContext, R.string.onepush_open_notifications_tip, Toast.LENGTH_LONG).show();
		Intent intent;
		// From API 26 the app's own notification page opens; before that, the app details page.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, mContext.getPackageName());
		} else {
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", mContext.getPackageName(), null));
		}
		// Needed because mContext may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mContext.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

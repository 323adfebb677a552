package com.platform.onepush.service.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the alarms OnePushLocalNotification sets, one per local push. */
public class OnePushAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// This may run in a fresh process; onAlarm then sets up the singleton itself.
		OnePushLocalNotification.getInstance().onAlarm(context, intent);
	}
}

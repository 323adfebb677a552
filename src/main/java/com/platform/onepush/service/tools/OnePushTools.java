/*
 * Static helpers: device brand, model and Android release straight from Build, and
 * showNotification, which both the local and the remote push paths use to post.
 */
package com.platform.onepush.service.tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

public class OnePushTools {

	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	public static String getSystemModel() {
		return Build.MODEL;
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Posts message under the app's name and icon; soundName names a raw resource, "" (or one the app
	 * lacks) plays the default sound. From API 26 the sound belongs to the channel: one channel per sound.
	 */
	public static void showNotification(Context context, String tag, int id, String message, String soundName) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// getIdentifier returns 0 for a name the app has no raw resource for, so that case falls
		// back to the default sound just like "".
		int sound = TextUtils.isEmpty(soundName) ? 0 : context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
		Uri soundUri = sound == 0 ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
				: Uri.parse("android.resource://" + context.getPackageName() + "/" + sound);
		// The app's label serves as the notification title and, from API 26, as the channel name.
		String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// A channel's sound cannot change once the channel exists, so each sound gets its own
			// id: "bell" gives "onepush_bell".
			String channelId = sound == 0 ? "onepush" : "onepush_" + soundName;
			NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_HIGH);
			channel.setSound(soundUri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
			// Creating a channel that already exists does not change its sound.
			manager.createNotificationChannel(channel);
			builder = new Notification.Builder(context, channelId);
		} else {
			// Before API 26 the sound is set on each notification.
			builder = new Notification.Builder(context).setSound(soundUri);
		}
		builder.setSmallIcon(context.getApplicationInfo().icon).setWhen(System.currentTimeMillis())
				.setContentTitle(title).setContentText(message).setAutoCancel(true);
		// With no launch intent, tapping only dismisses the notification.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch != null) {
			// FLAG_IMMUTABLE is required for pending intents on recent Android versions.
			builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
		}
		// A later call with the same tag and id replaces the shown notification.
		manager.notify(tag, id, builder.build());
	}
}

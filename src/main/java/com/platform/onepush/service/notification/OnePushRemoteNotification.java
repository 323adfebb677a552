/*
 * Posts pushes from the server as notifications, passing each one to the main thread through a
 * handler. init must be called before showNotification, since the context and handler are set only
 * there.
 */
package com.platform.onepush.service.notification;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.platform.onepush.service.tools.OnePushTools;

public class OnePushRemoteNotification {
	/**
	 * Notifications are identified by tag and id together, so id 2, against the local pushes' 1,
	 * keeps a remote push and a local push with the same key from replacing each other.
	 */
	private static final int NOTIFICATION_ID = 2;
	private static OnePushRemoteNotification remoteNotification = new OnePushRemoteNotification();
	private Context mContext;
	private Handler mHandler;

	public static OnePushRemoteNotification getInstance() {
		return remoteNotification;
	}

	public void init(Context context) {
		mContext = context;
		mHandler = new Handler(Looper.getMainLooper());
	}

	/** Shows a push the server sent (called from the UDP thread), one notification per push id. */
	public void showNotification(final String id, final String message) {
		// Moves the work off the calling thread onto the main thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// "" gives the default sound.
				OnePushTools.showNotification(mContext, id, NOTIFICATION_ID, message, "");
			}
		});
	}
}

/*
 * Client-side singleton that binds the host app to its own push service and forwards local and
 * remote push requests over the bound interface. init must run first: it stores the context and
 * listener, starts the service on releases before Android O, binds with auto-create, and prepares
 * the notification tip. Until onServiceConnected sets the interface, every request method silently
 * does nothing, and after onServiceDisconnected clears it they do nothing again. onDestroy unbinds
 * only if the bind call had succeeded.
 */
package com.platform.onepush.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.platform.onepush.service.IOnePush;
import com.platform.onepush.service.log.OnePushLog;
import com.platform.onepush.service.notification.OnePushOpenNotificationsTip;

public class OnePushSDK implements ServiceConnection {

	public static final String VERSION = "1.0.8";
	public static final String PUSH_ACTION = "com.platform.onepush.service";
	private Context mContext;
	private IOnePush iOnePush;
	private boolean bound;
	private OnePushListener mOnePushListener;
	/**
	 * Created eagerly at class load, so getInstance always returns this same object.
	 */
	private static OnePushSDK onePushSDK = new OnePushSDK();
	private OnePushOpenNotificationsTip mNotificationsTip = new OnePushOpenNotificationsTip();
	/**
	 * Static, so a sound set before or after init applies to every later local push; it stays
	 * empty until setNotificationSound is called.
	 */
	private static String notificationSoundName = "";

	public static OnePushSDK getInstance() {
		return onePushSDK;
	}

	public static String getVersion() {
		return VERSION;
	}

	public void init(Context context, OnePushListener listener) {

		OnePushLog.d("OnePushSDK init");

		mContext = context;
		mOnePushListener = listener;

		Intent intent = new Intent();
		intent.setPackage(mContext.getPackageName());
		intent.setAction(PUSH_ACTION);
		// The explicit start is skipped from Android O on, where background service starts are
		// restricted; binding with BIND_AUTO_CREATE still creates the service.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			mContext.startService(intent);
		}
		// Records whether binding succeeded, so onDestroy calls unbindService only when there is a
		// binding to release.
		bound = mContext.bindService(intent, this, mContext.BIND_AUTO_CREATE);
		mNotificationsTip.init(mContext);
	}

	public void addLocalPush(String key, String message, long time, int repeatInterval) {
		try {
			if (iOnePush != null) {
				mNotificationsTip.checkAndshowTip();
				iOnePush.addLocalPush(key, time, message, repeatInterval, notificationSoundName);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void clearLocalNotificationByKey(String key) {
		try {
			if (iOnePush != null) {
				iOnePush.clearLocalPushByKey(key);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void clearAllLocalNotification() {
		try {
			if (iOnePush != null) {
				iOnePush.clearAllLocalPush();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void addRemotePush(String gameName, String platform, String serverid, String pid, String url) {
		try {
			OnePushLog.d("OnePushSDK addRemotePush");
			if (iOnePush != null) {
				iOnePush.addRemotePush(gameName, platform, serverid, pid, url);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void setNotificationSound(String soundName) {
		notificationSoundName = soundName;
	}
	
	public void onResume() {

	}

	public void onDestroy() {

		if (bound) {
			mContext.unbindService(this);
			bound = false;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		OnePushLog.d("OnePushSDK onServiceConnected");
		iOnePush = IOnePush.Stub.asInterface(service);
		mOnePushListener.onServiceConnected();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		OnePushLog.d("OnePushSDK onServiceDisconnected");
		iOnePush = null;
		mOnePushListener.onServiceDisconnected();
	}
}

/*
 * Bound service that runs the push machinery inside the app process and exposes it through the
 * IOnePush binder. onCreate computes the device UUID and initialises the keep-alive, local
 * notification, remote notification and UDP client singletons with this service as context. Binder
 * calls then turn their arguments into data objects and hand them to those singletons.
 * onStartCommand returns START_STICKY so the system recreates the service after killing it.
 */
package com.platform.onepush.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.platform.onepush.service.db.LocalPushData;
import com.platform.onepush.service.db.RemotePushData;
import com.platform.onepush.service.log.OnePushLog;
import com.platform.onepush.service.notification.OnePushLocalNotification;
import com.platform.onepush.service.notification.OnePushRemoteNotification;
import newsdk.base.DeviceUuidFactory;
import com.platform.onepush.service.tools.OnePushKeepAlive;
import com.platform.onepush.service.udp.UDPClient;

public class OnePushService extends Service {

	private String mUUID = "";

	@Override
	public void onCreate() {
		super.onCreate();
		// Computed once per service instance and stamped on each remote push registration.
		mUUID = DeviceUuidFactory.getUUID(OnePushService.this).toString();
		OnePushKeepAlive.getInstance().init(OnePushService.this);
		OnePushLocalNotification.getInstance().init(OnePushService.this);
		OnePushRemoteNotification.getInstance().init(OnePushService.this);
		UDPClient.getInstance().init(OnePushService.this);
	}

	private IOnePush.Stub binder = new IOnePush.Stub() {

		@Override
		public void addLocalPush(String key, long time, String message, int repeatInterval, String soundName) throws RemoteException {
			LocalPushData lpd = new LocalPushData();
			lpd.setKey(key);
			lpd.setMessage(message);
			lpd.setTime(time);
			lpd.setRepeatInterval(repeatInterval);
			lpd.setSoundName(soundName);
			OnePushLocalNotification.getInstance().addPush(lpd);
		}

		@Override
		public void clearLocalPushByKey(String key) throws RemoteException {
			OnePushLocalNotification.getInstance().clearNotificationByKey(key);
		}

		@Override
		public void clearAllLocalPush() throws RemoteException {
			OnePushLocalNotification.getInstance().clearAllNotification();
		}

		@Override
		public void addRemotePush(String gameName, String platform, String serverid, String pid, String url) throws RemoteException {
			OnePushLog.d("OnePushService registerPush");
			// url must be host:port, e.g. "host:9000" splits into [host, 9000]; anything with more
			// or fewer colons is silently ignored, as is an empty game name or platform.
			String[] ipPort = url.split(":");
			if (ipPort.length != 2 || gameName.equals("") || platform.equals("")) {
				return;
			}
			RemotePushData rpd = new RemotePushData();
			rpd.setIP(ipPort[0]);
			// A non-numeric port such as "host:abc" passes the split check but makes parseInt
			// throw NumberFormatException.
			rpd.setPort(Integer.parseInt(ipPort[1]));
			rpd.setGameName(gameName);
			rpd.setPlatform(platform);
			rpd.setServerid(serverid);
			rpd.setPid(pid);
			rpd.setUuid(mUUID);
			// Type is fixed to "1" for every registration made through this binder.
			rpd.setType("1");
			UDPClient.getInstance().updateData(rpd);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}

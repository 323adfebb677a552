/*
 * Registers this device with a push server over UDP and takes the server's pushes. init reads the
 * stored RemotePushData, opens one socket and starts two workers: a single-thread scheduler that
 * sends the data at once and again after each heartbeat, and a receive thread that shows each push
 * as a notification, records its id in the data and asks the scheduler for an extra send.
 * updateData merges new data, stores it and sends at once. All sends run on the one scheduler
 * thread, so two sends never overlap.
 */
package com.platform.onepush.service.udp;

import android.content.Context;
import android.text.TextUtils;

import com.platform.onepush.service.db.RemotePushData;
import com.platform.onepush.service.log.OnePushLog;
import com.platform.onepush.service.notification.OnePushRemoteNotification;

import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the registration with the push server at ip:port: sends RemotePushData's JSON at once and every
 * 30 s, from one socket that also receives the server's pushes, {"id", "message"}; the next datagram
 * acknowledges a push with its id as receivedid.
 */
public class UDPClient {
	private static final long HEARTBEAT_SECONDS = 30;
	/**
	 * Created eagerly when the class loads, so getInstance needs no lock.
	 */
	private static UDPClient udpClient = new UDPClient();
	private final RemotePushData data = new RemotePushData();
	private Context mContext;
	private DatagramSocket mSocket;
	private ScheduledExecutorService mSender;

	public static UDPClient getInstance() {
		return udpClient;
	}

	/**
	 * The data is read again on every call, but the socket and the workers are made only once. If
	 * the socket can't be opened, nothing is started, and a later call tries again.
	 */
	public synchronized void init(Context context) {
		mContext = context;
		data.read(context);
		if (mSocket != null) {
			return;
		}
		try {
			mSocket = new DatagramSocket();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		mSender = Executors.newSingleThreadScheduledExecutor();
		// Initial delay 0 sends straight away; with a fixed delay, the next send comes 30 s after
		// the previous one finishes.
		mSender.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				send();
			}
		}, 0, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
		// Started only once, together with the socket, and loops for as long as the process lives.
		new Thread(new Runnable() {
			@Override
			public void run() {
				receive();
			}
		}, "OnePushUDP").start();
	}

	/**
	 * Needs a successful init first, since it uses the context and the scheduler that init sets
	 * up.
	 */
	public void updateData(RemotePushData rpd) {
		data.update(rpd);
		data.write(mContext);
		sendNow();
	}

	private void sendNow() {
		// The extra send is queued on the scheduler thread behind any send that is already
		// running.
		mSender.execute(new Runnable() {
			@Override
			public void run() {
				send();
			}
		});
	}

	private void send() {
		try {
			// With no server known yet (empty IP, or port 0 or below), nothing is sent and the
			// heartbeat just waits.
			if (TextUtils.isEmpty(data.getIP()) || data.getPort() <= 0) {
				return;
			}
			byte[] bytes = data.toString().getBytes(StandardCharsets.UTF_8);
			// The host name is resolved on each send; a failure is logged and the next heartbeat
			// tries again.
			mSocket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(data.getIP()), data.getPort()));
		} catch (Exception e) {
			OnePushLog.d("UDPClient send:" + e);
		}
	}

	private void receive() {
		// One buffer is reused for every datagram; the part of a datagram beyond 8192 bytes is
		// dropped by the socket.
		byte[] buffer = new byte[8192];
		while (true) {
			try {
				// A fresh packet each time restores the full buffer length, which the previous
				// receive shrank.
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				mSocket.receive(packet);
				// getLength limits decoding to this datagram's bytes, so leftovers of a longer
				// earlier datagram are ignored.
				JSONObject push = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
				OnePushLog.d("UDPClient receive:" + push);
				OnePushRemoteNotification.getInstance().showNotification(push.getString("id"), push.getString("message"));
				// If "id" or "message" is missing, getString throws before this point, so that
				// push is never acknowledged.
				data.setReceivedid(push.getString("id"));
				sendNow();
			} catch (Exception e) {
				// Any failure is logged and the loop goes on to the next datagram.
				OnePushLog.d("UDPClient receive:" + e);
			}
		}
	}
}

/*
 * Holds one remote push registration and converts it to two forms: a JSON request body through
 * toString, and a SharedPreferences record through write and read. toString reads the one-shot
 * fields receivedid and pushstate, includes them only when set, then resets them, so each value
 * appears in at most one toString result. It is synchronized, so two concurrent calls cannot both
 * include the same value. update copies the connection and identity fields from another instance
 * and leaves receivedid and pushstate untouched. read fills every persisted field, defaulting to
 * empty strings and port 0 when nothing was written.
 */
package com.platform.onepush.service.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.platform.onepush.sdk.OnePushSDK;
import com.platform.onepush.service.tools.OnePushTools;

import org.json.JSONObject;

import newsdk.base.PlatformUtil;

public class RemotePushData {
	private String gameName;
	private String platform;
	private String serverid;
	private String pid;
	private String uuid;
	private String type;
	private String ip;
	private String receivedid;
	private int port;
	private int pushstate;

	public String getIP() {
		return ip;
	}

	public void setIP(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getServerid() {
		return serverid;
	}

	public void setServerid(String serverid) {
		this.serverid = serverid;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getReceivedid() {
		return receivedid;
	}

	public void setReceivedid(String receivedid) {
		this.receivedid = receivedid;
	}

	public int getPushstate() {
		return pushstate;
	}

	public void setPushstate(int pushstate) {
		this.pushstate = pushstate;
	}

	@Override
	public synchronized String toString() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("gn", this.getGameName());
			jsonObj.put("serverid", this.getServerid());
			jsonObj.put("platform", this.getPlatform());
			jsonObj.put("os", "android");
			jsonObj.put("pid", this.getPid());
			jsonObj.put("uuid", this.getUuid());
			jsonObj.put("type", this.getType());
			if (!TextUtils.isEmpty(this.getReceivedid())) {
				jsonObj.put("receivedid", this.getReceivedid());
				this.setReceivedid("");
			}
			jsonObj.put("deviceBrand", OnePushTools.getDeviceBrand());
			jsonObj.put("deviceModel", OnePushTools.getSystemModel());
			jsonObj.put("systemVersion", OnePushTools.getSystemVersion());
			// A pushstate of 0 or below is treated as unset and omitted.
			if (this.getPushstate() > 0) {
				jsonObj.put("pushstate", this.getPushstate());
				setPushstate(0);
			}

			jsonObj.put("version", OnePushSDK.VERSION);
			// Seconds since the epoch as a string; the same string feeds both the timestamp field
			// and the signature.
			String timestamp = System.currentTimeMillis() / 1000 + "";
			jsonObj.put("timestamp", timestamp);
			// The signature is the MD5 of os, game name, platform and timestamp joined by '#'; for
			// game g and platform p at second 100 it hashes "android#g#p#100".
			jsonObj.put("sign", PlatformUtil.getMD5("android" + "#" + this.getGameName() + "#" + this.getPlatform() + "#" + timestamp));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}

	public void update(RemotePushData rpd) {
		this.setIP(rpd.getIP());
		this.setPort(rpd.getPort());
		this.setGameName(rpd.getGameName());
		this.setPlatform(rpd.getPlatform());
		this.setServerid(rpd.getServerid());
		this.setUuid(rpd.getUuid());
		this.setPid(rpd.getPid());
		this.setType(rpd.getType());
	}

	public void write(Context context) {
		// write and read use the "OnePush" preferences file with the same keys, so a written
		// record persists across service restarts and can be read back.
		SharedPreferences sp = context.getSharedPreferences("OnePush", context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("ip", this.getIP());
		editor.putInt("port", this.getPort());
		editor.putString("gn", this.getGameName());
		editor.putString("platform", this.getPlatform());
		editor.putString("serverid", this.getServerid());
		editor.putString("uuid", this.getUuid());
		editor.putString("pid", this.getPid());
		editor.putString("type", this.getType());
		// commit writes synchronously and blocks the caller until the file is saved.
		editor.commit();
	}

	public void read(Context context) {
		SharedPreferences sp = context.getSharedPreferences("OnePush", context.MODE_PRIVATE);
		this.setIP(sp.getString("ip", ""));
		this.setPort(sp.getInt("port", 0));
		this.setGameName(sp.getString("gn", ""));
		this.setPlatform(sp.getString("platform", ""));
		this.setServerid(sp.getString("serverid", ""));
		this.setUuid(sp.getString("uuid", ""));
		this.setPid(sp.getString("pid", ""));
		this.setType(sp.getString("type", ""));
	}
}

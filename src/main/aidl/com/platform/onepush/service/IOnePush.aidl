package com.platform.onepush.service;

interface IOnePush {
	void addLocalPush(String key, long time, String message, int repeatInterval, String soundName);
	void clearLocalPushByKey(String key);
	void clearAllLocalPush();
	void addRemotePush(String gameName, String platform, String serverid, String pid, String url);
}

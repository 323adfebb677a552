/*
 * One local push as OnePushLocalNotification stores and schedules it, plain fields with getters
 * and setters.
 */
package com.platform.onepush.service.db;

public class LocalPushData {
	private String key;
	/**
	 * Milliseconds since 1970 at which to fire; after a repeating push fires, this is replaced by
	 * its next time.
	 */
	private long time;
	private String message;
	/**
	 * An NSCalendarUnit-style value; a value with no matching unit means the push fires once.
	 */
	private int repeatInterval;
	private String soundName;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getRepeatInterval() {
		return repeatInterval;
	}

	public void setRepeatInterval(int repeatInterval) {
		this.repeatInterval = repeatInterval;
	}

	public String getSoundName() {
		return soundName;
	}

	public void setSoundName(String soundName) {
		this.soundName = soundName;
	}

	/**
	 * Used in the "local push fired" log line.
	 */
	@Override
	public String toString() {
		return "key=" + key + ",time=" + time + ",message=" + message + ",repeatInterval=" + repeatInterval + ",soundName=" + soundName;
	}
}

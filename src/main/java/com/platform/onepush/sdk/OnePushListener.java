/*
 * Callbacks fired when the push service binding is gained or lost.
 */
package com.platform.onepush.sdk;

public interface OnePushListener {
	void onServiceConnected();

	void onServiceDisconnected();
}

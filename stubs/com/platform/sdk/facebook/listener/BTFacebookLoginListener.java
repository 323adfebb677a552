// Stand-in: the Facebook login wrapper's listener (com.platform.sdk.facebook.listener), only the
// members the SDK uses.
package com.platform.sdk.facebook.listener;

public interface BTFacebookLoginListener {
    void onSuccess(String accessToken);

    void onFailed();

    void onCancel();
}

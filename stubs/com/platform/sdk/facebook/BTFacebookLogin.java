// Stand-in: the Facebook login wrapper (com.platform.sdk.facebook.BTFacebookLogin). There is no
// Facebook app or service here: login signs in the Facebook account of this device and hands over
// an access token for it, "FB.<account>.<issued ms>", which the loopback login server reads.
package com.platform.sdk.facebook;

import com.platform.sdk.facebook.listener.BTFacebookLoginListener;

import java.util.UUID;

public class BTFacebookLogin {
    /** The Facebook account of this device (a test may sign in another one). */
    public static String account = "fb" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);

    private static BTFacebookLogin instance;

    public static BTFacebookLogin getInstance() {
        if (instance == null) {
            instance = new BTFacebookLogin();
        }
        return instance;
    }

    public void login(BTFacebookLoginListener listener) {
        listener.onSuccess("FB." + account + "." + System.currentTimeMillis());
    }

    /** Signs out; the next login signs the same account in again. */
    public void logout() {
    }
}

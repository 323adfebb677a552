// Stand-in: the Google wrapper's sign-in listener (com.google.android.gms.auth.api.listener, the
// wrapper module's own type), only the members the SDK uses.
package com.google.android.gms.auth.api.listener;

import com.google.android.gms.auth.api.bean.GoogleLoginResult;

public interface GoogleLoginListener {
    void onSuccess(GoogleLoginResult result);

    void onFailed(GoogleLoginResult result);
}

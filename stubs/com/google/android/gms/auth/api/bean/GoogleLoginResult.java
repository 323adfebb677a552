// Stand-in: the Google wrapper's sign-in result (com.google.android.gms.auth.api.bean, the wrapper
// module's own type): a code (0 signed in, -3 sign-in services not installed) and the id token.
package com.google.android.gms.auth.api.bean;

public class GoogleLoginResult {
    private final int code;
    private final String token;

    public GoogleLoginResult(int code, String token) {
        this.code = code;
        this.token = token;
    }

    public int getCode() {
        return code;
    }

    public String getToken() {
        return token;
    }
}

package com.branefen.callback;

/**
 * Bind result: 0 bound (or nothing to bind), -1 no user, -2 cancelled.
 */
public interface BindCallBack {
    /**
     * Only 0 is success; both other statuses are failures.
     */
    void callback(int status, String msg);
}

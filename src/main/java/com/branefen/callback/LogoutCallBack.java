package com.branefen.callback;

/**
 * Called once the local sign-out is done.
 */
public interface LogoutCallBack {
    /**
     * No arguments: the sign-out is local and reports no failure.
     */
    void callback();
}

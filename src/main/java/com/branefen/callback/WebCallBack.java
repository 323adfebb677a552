package com.branefen.callback;

/**
 * Web page result: 0 when the page is closed.
 */
public interface WebCallBack {
    /**
     * Code 0, page closed, is the only value given a meaning.
     */
    void callback(int code);
}

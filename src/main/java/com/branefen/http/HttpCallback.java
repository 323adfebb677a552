package com.branefen.http;

/**
 * Reply handler for HttpClient requests.
 */
public interface HttpCallback {

    /**
     * @param code 一串代表结果的request code
     */
    public void onResponse(int code, String text);

}

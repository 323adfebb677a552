/*
 * Callback that an HttpRequest is built with; onResult receives the finished request's HttpResult.
 */
package com.platform.pi.https;

/**
  * HTTP请求结果监听器
  */
public interface HttpRequestListener {
    void onResult(HttpResult result);
}

/*
 * Carries the outcome of one HTTP request to an HttpRequestListener: code holds one of the
 * TASK_RESULT constants 0 to 7, obj holds the response payload and msg holds a message.
 */
package com.platform.pi.https;

/**
 * HTTP请求结果 code有以下几种情况
 * 1.TASK_RESULT_OK表示操作返回了指定格式的正常数据
 * 2.TASK_RESULT_FAILED表示操作没有出现异常，但是没有返回指定格式的数据
 * 3.TASK_RESULT_CANCELLED表示操作被取消
 * 4.TASK_RESULT_AUTH_ERROR表示认证异常
 * 5.TASK_RESULT_IO_ERROR表示上传文件的时候找不到路径。
 * 6.TASK_RESULT_NET_UNCONNECT表示网络未连接
 */
public class HttpResult {

    public static final int TASK_RESULT_OK = 0;
    public static final int TASK_RESULT_FAILED = 1;
    public static final int TASK_RESULT_CANCELLED = 2;
    public static final int TASK_RESULT_AUTH_ERROR = 3;
    public static final int TASK_RESULT_IO_ERROR = 4;
    public static final int TASK_RESULT_NET_UNCONNECT = 5;
    public static final int TASK_RESULT_NET_UNAVILABLE = 6;
    public static final int TASK_RESULT_TIMEOUT = 7;

    public int code;
    /**
     * PIManager reads obj through toString as JSON text or compares it with a string, and prints
     * msg when a request fails.
     */
    public Object obj;
    public String msg;
    public int what;
}

/*
 * Runs one HTTP request as an AsyncTask. doInBackground, on a worker thread, opens the connection,
 * writes a POST body with a fixed length, then reads the status and, on 200, the whole reply.
 * Every outcome, thrown exceptions included, becomes an HttpResult, which onPostExecute hands to
 * the listener.
 */
package com.platform.pi.https;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * HTTP请求: execute(url, body, method) runs one request off the UI thread; the body of a POST is
 * written as it is (a JSON string). The result reaches the listener on the UI thread: code
 * TASK_RESULT_OK with the reply's text in obj, otherwise another TASK_RESULT_* code with msg.
 */
public class HttpRequest extends AsyncTask<String, Void, HttpResult> {

    /**
     * Applies separately to connecting and to each read, so a slow but steady reply can take
     * longer than 15 s in total.
     */
    private static final int TIMEOUT = 15 * 1000;

    private HttpRequestListener listener;

    public HttpRequest(HttpRequestListener listener) {
        this.listener = listener;
    }

    /**
     * params: url, body, method ("GET" or "POST").
     */
    @Override
    protected HttpResult doInBackground(String... params) {
        HttpResult result = new HttpResult();
        HttpURLConnection connection = null;
        try {
            // Any method other than "POST" sends no body, and params[1] is ignored. A method the
            // connection rejects throws and ends as TASK_RESULT_FAILED.
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(params[2]);
            if ("POST".equals(params[2])) {
                byte[] body = params[1].getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                // Fixed-length mode streams the body without buffering and sets Content-Length to
                // the UTF-8 byte count, not the character count; "中" counts as 3 bytes.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            // Only 200 counts as success; for example, 204 gives TASK_RESULT_FAILED with msg "HTTP
            // 204".
            if (status == HttpURLConnection.HTTP_OK) {
                result.code = HttpResult.TASK_RESULT_OK;
                result.obj = readAll(connection.getInputStream());
            } else {
                result.code = HttpResult.TASK_RESULT_FAILED;
                result.msg = "HTTP " + status;
            }
        } catch (SocketTimeoutException e) {
            result.code = HttpResult.TASK_RESULT_TIMEOUT;
            result.msg = e.toString();
        } catch (UnknownHostException e) {
            result.code = HttpResult.TASK_RESULT_NET_UNCONNECT;
            result.msg = e.toString();
        } catch (Exception e) {
            result.code = HttpResult.TASK_RESULT_FAILED;
            result.msg = e.toString();
        } finally {
            // Runs on every path, including the exception paths.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(HttpResult result) {
        // Runs on the UI thread; the listener must not be null.
        listener.onResult(result);
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 at the end of the stream, which stops the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        // The text is decoded only after all the bytes are gathered, so a multi-byte character
        // split across two reads stays whole.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

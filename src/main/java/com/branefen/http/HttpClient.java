/*
 * Wraps one shared OkHttpClient with 15-second connect and read timeouts. The synchronous posts
 * return the body text and turn I/O errors into "". The asynchronous methods build a request and
 * hand it to enqueue or to the download callback. post() then moves each result onto the main
 * thread through one Handler, and drops it when the callback is null. Query strings come from
 * withQuery and form bodies come from form, both keeping the order of the HttpParams.
 */
package com.branefen.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP on okhttp. Asynchronous results reach {@link HttpCallback} on the main thread: code 0 with the
 * body on success, else the HTTP status, or -1 when there was no answer.
 */
public class HttpClient {
    /** Network timeout, ms. */
    public static final int NET_TIMEOUT = 15000;

    /**
     * Content type for the overload that takes a pre-encoded body; the charset tells the server
     * the bytes are UTF-8.
     */
    private static final MediaType FORM = MediaType.get("application/x-www-form-urlencoded; charset=utf-8");
    private static HttpClient instance;

    /**
     * A single client per HttpClient instance, so all calls share its connection pool and
     * dispatcher threads.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(NET_TIMEOUT, TimeUnit.MILLISECONDS)
            .readTimeout(NET_TIMEOUT, TimeUnit.MILLISECONDS)
            .build();
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever OkHttp thread finished
     * the call.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * synchronized so that two threads cannot each create a client on first use.
     */
    public static synchronized HttpClient defaultClient() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /** Synchronous form POST; the body, or "" when there was none. */
    public String httpPost(String url, HttpParams params) {
        // Blocks the calling thread for up to the timeouts; on Android this must not be called on
        // the main thread.
        return execute(new Request.Builder().url(url).post(form(params)).build());
    }

    /** Synchronous POST of a ready "&k=v" body. */
    public String httpPost(String url, String body) {
        // The body is sent as given, so the caller must already have encoded it; the text is
        // written as UTF-8 under the media type's charset.
        return execute(new Request.Builder().url(url).post(RequestBody.create(body, FORM)).build());
    }

    public void httpGet(Context context, String url, HttpParams params, HttpCallback callback) {
        // Behaves like httpGetInMainThread: both enqueue the request and deliver the result on the
        // main thread.
        enqueue(new Request.Builder().url(withQuery(url, params)).build(), callback);
    }

    public void httpGetInMainThread(String url, HttpParams params, HttpCallback callback) {
        enqueue(new Request.Builder().url(withQuery(url, params)).build(), callback);
    }

    public void httpGet(String url, Callback callback) {
        // Unlike the other methods, the raw OkHttp callback runs on OkHttp's thread and must close
        // the response itself.
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    public void httpPost(String url, HttpParams params, HttpCallback callback) {
        enqueue(new Request.Builder().url(url).post(form(params)).build(), callback);
    }

    /** Saves the answer as dir/fileName; code 0 with the file's path once saved. */
    public void downLoadFile(String url, HttpParams params, final String dir, final String fileName, final HttpCallback callback) {
        client.newCall(new Request.Builder().url(withQuery(url, params)).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // -1 marks that no answer arrived, for example after a timeout or a refused
                // connection.
                post(callback, -1, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every path, including the early
                // return.
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        // A non-2xx status is reported with its code and an empty text, and no
                        // file is written.
                        post(callback, r.code(), "");
                        return;
                    }
                    File file = new File(dir, fileName);
                    // Creates any missing folders; the result is not checked, so a failure
                    // surfaces as the FileOutputStream IOException below.
                    file.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // bytes() reads the whole body into memory before writing it.
                        out.write(r.body().bytes());
                    }
                    post(callback, 0, file.getAbsolutePath());
                } catch (IOException e) {
                    post(callback, -1, e.toString());
                }
            }
        });
    }

    private String execute(Request request) {
        try (Response response = client.newCall(request).execute()) {
            // A null body and any I/O error both give "", the same value as an empty reply.
            return response.body() == null ? "" : response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    private void enqueue(Request request, final HttpCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                post(callback, -1, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    String body = r.body() == null ? "" : r.body().string();
                    // The body is read even on a non-2xx status, so callers get an error page's
                    // text along with the code; for example, a 404 gives (404, page text).
                    post(callback, r.isSuccessful() ? 0 : r.code(), body);
                } catch (IOException e) {
                    // Reading the body can fail after the headers have arrived; that case also
                    // reports -1.
                    post(callback, -1, e.toString());
                }
            }
        });
    }

    private void post(final HttpCallback callback, final int code, final String text) {
        // With a null callback the result is dropped, but the request still runs.
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(code, text);
                }
            });
        }
    }

    private static RequestBody form(HttpParams params) {
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A null value is sent as an empty field rather than as the text null.
                builder.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        return builder.build();
    }

    private static String withQuery(String url, HttpParams params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        // Picks the joiner: a url without ? gets ?, one ending in ? or & gets nothing, and any
        // other url with ? gets &. For example, a?x=1 plus b=2 gives a?x=1&b=2.
        return url + (url.contains("?") ? (url.endsWith("?") || url.endsWith("&") ? "" : "&") : "?") + params.toUrlString();
    }
}

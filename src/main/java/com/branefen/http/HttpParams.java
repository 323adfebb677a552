/*
 * A LinkedHashMap of string parameters, so insertion order is kept and toUrlString emits the pairs
 * in that order.
 */
package com.branefen.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters, kept raw in the order they were put.
 */
public class HttpParams extends LinkedHashMap<String, String> {

    /** URL-encoded "k=v&k2=v2", without "?". */
    public String toUrlString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Keys and values are each form-encoded as UTF-8, so a space becomes + and & becomes
            // %26; a null value gives k=.
            sb.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}

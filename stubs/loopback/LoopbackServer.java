// Stand-in: the servers this SDK talks to (login/pay, crash host, agreement, pay-exchange, track, PI,
// push), played by one small program on 127.0.0.1. Its answers are computed from what it was sent and
// what it holds. The settings assets point the code here.
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LoopbackServer {
    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 18480;
    public static final int UDP_PORT = 18481;

    /** One request as the server received it: form and query parameters merged. */
    public static class Received {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String body;

        Received(String method, String path, Map<String, String> params, String body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
        }
    }

    /** Answers one request: the reply's body. */
    public interface Endpoint {
        String answer(Received request);
    }

    private static LoopbackServer instance;

    private final HttpServer http;
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private final List<Received> received = new CopyOnWriteArrayList<>();

    private LoopbackServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server once; later calls give the running one. */
    public static synchronized LoopbackServer start() {
        if (instance == null) {
            try {
                instance = new LoopbackServer();
                // each module's endpoints
                TrackHost.register(instance);
                PushServer.register(instance);
                PiServer.register(instance);
                GameHosts.register(instance);
                BranefenServer.register(instance);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public static String url() {
        return "http://" + HOST + ":" + HTTP_PORT;
    }

    /** Serves path (and the paths under it) with endpoint. */
    public void register(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** What was received at paths starting with prefix, oldest first. */
    public List<Received> received(String prefix) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) {
            if (r.path.startsWith(prefix)) {
                list.add(r);
            }
        }
        return list;
    }

    /** Records a request that came another way than HTTP (the push server's UDP). */
    void record(Received request) {
        received.add(request);
    }

    public void clear() {
        received.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parse(body));
        }
        Received request = new Received(exchange.getRequestMethod(), path, params, body);
        received.add(request);
        Endpoint endpoint = null;
        String best = "";
        for (Map.Entry<String, Endpoint> e : endpoints.entrySet()) {
            if (path.startsWith(e.getKey()) && e.getKey().length() > best.length()) {
                best = e.getKey();
                endpoint = e.getValue();
            }
        }
        String answer = endpoint == null ? null : endpoint.answer(request);
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** "k=v&k2=v2" (leading "&" allowed), URL-decoded. */
    public static Map<String, String> parse(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null) {
            return map;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            try {
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (Exception e) {
                map.put(key, value);
            }
        }
        return map;
    }

    /** 32-character hex MD5 of text's UTF-8 bytes, as the SDK signs its requests. */
    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

// Stand-in: the push server, a UDP endpoint on 127.0.0.1:UDP_PORT. A client registers with a datagram of
// its registration JSON (gn, platform, uuid, timestamp, sign, ...); a correctly signed one records the
// device's address under its uuid. push() sends a registered device {"id", "message"}; the client's
// next datagram carries the id as receivedid. Every datagram is recorded as a request to /onepush.
package loopback;

import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PushServer {
    public static final String PATH = "/onepush";
    private static final Map<String, SocketAddress> devices = new ConcurrentHashMap<>();
    private static final AtomicInteger ids = new AtomicInteger();
    private static DatagramSocket socket;

    public static void register(LoopbackServer server) {
        try {
            socket = new DatagramSocket(new InetSocketAddress(LoopbackServer.HOST, LoopbackServer.UDP_PORT));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Thread thread = new Thread(() -> receive(server), "push-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** Sends message to the device registered under uuid; gives the push's id, null if it has not registered. */
    public static String push(String uuid, String message) throws Exception {
        SocketAddress address = devices.get(uuid);
        if (address == null) {
            return null;
        }
        String id = String.valueOf(ids.incrementAndGet());
        byte[] bytes = new JSONObject().put("id", id).put("message", message).toString().getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, address));
        return id;
    }

    private static void receive(LoopbackServer server) {
        byte[] buffer = new byte[65536];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String body = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            Map<String, String> params = new LinkedHashMap<>();
            try {
                JSONObject json = new JSONObject(body);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, json.getString(key));
                }
            } catch (Exception e) {
                // not JSON: recorded, not registered
            }
            String sign = LoopbackServer.md5("android#" + params.get("gn") + "#" + params.get("platform") + "#" + params.get("timestamp"));
            if (params.get("uuid") != null && sign.equals(params.get("sign"))) {
                devices.put(params.get("uuid"), packet.getSocketAddress());
            }
            server.record(new LoopbackServer.Received("UDP", PATH, params, body));
        }
    }
}

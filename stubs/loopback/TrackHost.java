// Stand-in: the analytics track host ({track_host}/c.gif?). It checks the sign c the way the SDK
// computes it (MD5 of the other fields as key-sorted "k=v" pairs joined with nothing, then the
// game's track key) and answers with the number of events in data. The loopback server keeps what
// it received.
package loopback;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;

public class TrackHost {
    /** Track key per game id (appId), as the games' settings hold them. */
    private static final Map<String, String> KEYS = Map.of("testgame", "testkey");

    public static void register(LoopbackServer server) {
        server.register("/c.gif", TrackHost::track);
    }

    private static String track(LoopbackServer.Received request) {
        String key = KEYS.get(request.params.get("appId"));
        if (key == null) {
            return "{\"code\":1,\"msg\":\"unknown appId\"}";
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(request.params).entrySet()) {
            if (!e.getKey().equals("c")) {
                text.append(e.getKey()).append('=').append(e.getValue());
            }
        }
        if (!LoopbackServer.md5(text + key).equals(request.params.get("c"))) {
            return "{\"code\":2,\"msg\":\"bad sign\"}";
        }
        try {
            return "{\"code\":0,\"count\":" + new JSONArray(request.params.get("data")).length() + "}";
        } catch (Exception e) {
            return "{\"code\":3,\"msg\":\"bad data\"}";
        }
    }
}

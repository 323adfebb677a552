// Stand-in: the newsdk game hosts on the loopback server: the test pay-exchange host, the crash/bug host
// and the agreement-version host.
package loopback;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameHosts {
    /** Orders the pay-exchange host was told of: babel_orderid → gn. */
    public static final Map<String, String> exchanged = new ConcurrentHashMap<>();
    /** Whether the crash host takes reports now (bugly/status answers code 0) or asks to keep them (1). */
    public static volatile boolean crashOpen = true;
    /** The agreement version the host publishes; null: no agreement to show (status 0). */
    public static volatile String agreementVersion = "1";

    public static void register(LoopbackServer server) {
        server.register("/phone/exchange/testa/", request -> {
            String gn = request.path.substring("/phone/exchange/testa/".length()).split("/")[0];
            String id = request.params.get("babel_orderid");
            if (id == null || id.isEmpty()) {
                return "{\"code\":1,\"msg\":\"no order\"}";
            }
            exchanged.put(id, gn);
            return "{\"code\":0,\"orderid\":" + JSONObject.quote(id) + "}";
        });
        // The crash host sits under /crash/ (game_config's crashHost): the code joins it both as crashHost +
        // "index.php" and as crashHost + "/index.php", and the JDK's server refuses a path starting "//".
        server.register("/crash/bugly/status", request -> "{\"code\":" + (crashOpen ? 0 : 1) + "}");
        server.register("/crash/index.php", request -> "{\"code\":" + (request.params.isEmpty() ? 1 : 0) + "}");
        server.register("/phone/helper/getagreeversion", request -> {
            JSONObject data = new JSONObject();
            try {
                data.put("status", agreementVersion == null ? 0 : 1);
                data.put("version", agreementVersion == null ? "" : agreementVersion);
                data.put("agreeUrl", LoopbackServer.url() + "/agreement.html?pl=" + request.params.get("pl"));
                return new JSONObject().put("data", data.toString()).toString();
            } catch (Exception e) {
                return null;
            }
        });
        server.register("/agreement.html", request -> "<html><body><h3>User agreement</h3>"
                + "<p>Version " + agreementVersion + " for " + request.params.get("pl") + ".</p></body></html>");
    }
}

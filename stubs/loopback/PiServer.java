// Stand-in: the PI (performance info) host. Serves each game's collection config and takes the
// uploads of performance samples, checking their sign as PIManager computes it.
package loopback;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PiServer {
    /** The salt PIManager appends when it signs an upload. */
    static final String SALT = "SIGN_SALT_PLACEHOLDER";

    /** Config per game (gn): Status ("1" = collect), UploadInterval and MeasuringInterval (s). */
    private static final Map<String, JSONObject> configs = new ConcurrentHashMap<>();

    static {
        config("testgame", "1", 60, 10);
    }

    public static void register(LoopbackServer server) {
        // GET /pi/{gn}/config/{versionName}
        server.register("/pi/", request -> {
            String[] parts = request.path.split("/");
            JSONObject config = parts.length == 5 && "config".equals(parts[3]) ? configs.get(parts[2]) : null;
            try {
                return config == null
                        ? new JSONObject().put("status", false).put("result", "no config").toString()
                        : new JSONObject().put("status", true).put("result", config).toString();
            } catch (Exception e) {
                return null;
            }
        });
        // POST /pi/send/{gn}, body: the device info with GN, Time, Sign, IntervalTime and Data
        server.register("/pi/send/", request -> {
            String gn = request.path.substring("/pi/send/".length());
            return "POST".equals(request.method) && configs.containsKey(gn) && signOk(request) ? "success" : "fail";
        });
    }

    /** Sets what the server answers for a game's config. */
    public static void config(String gn, String status, int uploadSeconds, int measuringSeconds) {
        try {
            configs.put(gn, new JSONObject().put("Status", status)
                    .put("UploadInterval", "" + uploadSeconds).put("MeasuringInterval", "" + measuringSeconds));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether an upload's Sign is MD5(GN + Time + salt) and its GN is the game in its path. */
    public static boolean signOk(LoopbackServer.Received upload) {
        try {
            JSONObject body = new JSONObject(upload.body);
            String gn = body.getString("GN");
            return upload.path.equals("/pi/send/" + gn)
                    && LoopbackServer.md5(gn + body.getString("Time") + SALT).equals(body.getString("Sign"));
        } catch (Exception e) {
            return false;
        }
    }
}

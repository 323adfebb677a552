package newsdk.base;

import org.json.JSONObject;

import java.util.Map;

public class SDKHelper {

    /**
     * The message sent to the game: ActionType, errornu, errordesc, then every entry of map (may be null).
     */
    public static JSONObject callBack(String actionType, String errornu, String errordesc, Map<String, Object> map) {
        JSONObject json = new JSONObject();
        try {
            json.put("ActionType", actionType);
            json.put("errornu", errornu);
            json.put("errordesc", errordesc);
            // A null map gives just the three fixed fields.
            if (map != null) {
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    // A map key equal to one of the fixed fields replaces it. A null value removes
                    // the key. An exception here drops the remaining entries.
                    json.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}

// Stand-in: the game's native (C++) side. A Robolectric shadow of the bridge's native send method:
// it records and prints every message the SDK sends the game. The game's calls go in through
// AndroidNDKHelper.RecieveCppMessage, as native code calls it.
package game;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import newsdk.easyndk.AndroidNDKHelper;

@Implements(AndroidNDKHelper.class)
public class NativeGame {
    /** Every message sent to the game, oldest first: {"calling_method_name": …, "calling_method_params": …}. */
    public static final List<JSONObject> messages = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void CPPNativeCallHandler(String json) {
        try {
            JSONObject message = new JSONObject(json);
            messages.add(message);
            System.out.println(message.optString("calling_method_name") + " " + message.opt("calling_method_params"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The game calls an SDK method by name, as native code does; a String result comes back. */
    public static String call(String method, JSONObject params) {
        JSONObject json = new JSONObject();
        try {
            json.put("calling_method_name", method);
            json.put("calling_method_params", params);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return AndroidNDKHelper.RecieveCppMessage(json.toString());
    }
}

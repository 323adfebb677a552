package example;

import com.platform.main.sdk.base.InterfaceAndroid;

import org.json.JSONObject;

import loopback.LoopbackServer;
import newsdk.easyndk.AndroidNDKHelper;

/**
 * The host game's Activity on the older path: it is an InterfaceAndroid and supplies the members a game
 * supplies. The game's own part only logs and answers through the bridge; the agreement host points at
 * the loopback server.
 */
public class LegacyGameActivity extends InterfaceAndroid {
    {
        // An instance initializer, so this is set after InterfaceAndroid's constructor has run.
        hhw_agreement_url = LoopbackServer.url() + "/phone/helper/getagreeversion";
    }

    @Override
    public String getPlatform() {
        return "test";
    }

    @Override
    public void exit(JSONObject prms) {
        answer("exit", prms);
        // The game hears "exit" before doExit runs.
        doExit();
    }

    @Override
    public void logout() {
        answer("logout", null);
    }

    @Override
    public void logoutCallBack() {
        answer("logoutCallBack", null);
    }

    @Override
    public void initialize(JSONObject prms) {
        answer("initialize", prms);
    }

    @Override
    public void pay(JSONObject prms) {
        answer("pay", prms);
    }

    @Override
    public void login(JSONObject prms) {
        answer("login", prms);
    }

    @Override
    public void onGotAuthorizationCode(String authorizationCode, String errorDescription) {
        JSONObject prms = new JSONObject();
        try {
            prms.put("authorizationCode", authorizationCode);
            prms.put("errorDescription", errorDescription);
        } catch (Exception e) {
            // A failed put is printed; the answer is still sent with whatever was added.
            e.printStackTrace();
        }
        answer("onGotAuthorizationCode", prms);
    }

    @Override
    public void onGotError(int errorType) {
        JSONObject prms = new JSONObject();
        try {
            prms.put("errorType", errorType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        answer("onGotError", prms);
    }

    /** Logs the call and hands it back to the game as {"functionName": name, ...prms}. */
    private void answer(String functionName, JSONObject prms) {
        System.out.println("LegacyGameActivity " + functionName + " " + prms);
        try {
            // A copy, so the caller's prms is left unchanged. A "functionName" key in prms is
            // overwritten.
            JSONObject json = new JSONObject(prms == null ? "{}" : prms.toString());
            json.put("functionName", functionName);
            // Reaches the game as "receiveCallBack", the same name the SDK's own messages use.
            AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

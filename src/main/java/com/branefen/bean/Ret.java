/*
 * Turns the login server's reply text into a result object that callers only read. The static
 * factory fills the fields once, and after that only getters follow.
 */
package com.branefen.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A login-server reply: {"errornu": 0, "errordesc": "", "data": {"username", "password", "token",
 * "cookie", "bindssos": 0|1, "bindssostype": ["FB", "GOOGLE", "PLATFORM"]}}. errornu 0 is success;
 * "data" holds only what the action gives.
 */
public class Ret {
    private int errornu;
    private String errordesc = "";
    private String username;
    private String password;
    private String token;
    private String cookie;
    private int bindSsos;
    /**
     * Starts empty so callers can walk the list without a null check when the reply has no
     * bindssostype array.
     */
    private JSONArray bindSSosType = new JSONArray();

    /** Never null: a reply that is not JSON gives errornu -1. */
    public static Ret getRet(String json) {
        Ret ret = new Ret();
        try {
            JSONObject object = new JSONObject(json);
            // getInt throws when errornu is missing or cannot be read as a number, so such a reply
            // also ends in the catch with -1.
            ret.errornu = object.getInt("errornu");
            ret.errordesc = object.optString("errordesc");
            // optJSONObject gives null when data is absent or is not an object; then the account
            // fields stay null and bindSsos stays 0.
            JSONObject data = object.optJSONObject("data");
            if (data != null) {
                // optString turns a missing key into "", so a present data object never leaves
                // these fields null.
                ret.username = data.optString("username");
                ret.password = data.optString("password");
                ret.token = data.optString("token");
                ret.cookie = data.optString("cookie");
                ret.bindSsos = data.optInt("bindssos");
                JSONArray types = data.optJSONArray("bindssostype");
                if (types != null) {
                    ret.bindSSosType = types;
                }
            }
        } catch (Exception e) {
            ret.errornu = -1;
            // String.valueOf keeps errordesc non-null even when the exception has no message; in
            // that case it holds the text null.
            ret.errordesc = String.valueOf(e.getMessage());
        }
        return ret;
    }

    public int getErrornu() {
        return errornu;
    }

    public String getErrordesc() {
        return errordesc;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getToken() {
        return token;
    }

    public String getCookie() {
        return cookie;
    }

    public int getBindSsos() {
        return bindSsos;
    }

    public JSONArray getBindSSosType() {
        return bindSSosType;
    }
}

package com.branefen.bean;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.Serializable;

/**
 * A user of this device: the account, its session (token and cookie), how it logged in (type 1 guest,
 * 2 Facebook, 3 Google, 4 platform account, 5 Line, 6 Twitter) and what it is bound to.
 */
public class UserInfo implements Serializable {
    /**
     * Kept fixed, so that adding a field does not make earlier serialized copies unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String userName;
    private String passWord;
    private String token;
    private String cookie;
    private int isBind;
    private int type;
    /** The bound login types as JSON array text, e.g. ["FB","GOOGLE"]. */
    private String bindSSonType;
    /**
     * DBOpenHelper orders users by this as text. It must sort as time does, as getNowTimeForStr's
     * form does.
     */
    private String lastTime;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public int getIsBind() {
        return isBind;
    }

    public void setIsBind(int isBind) {
        this.isBind = isBind;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** The bound login types; empty when there are none. */
    public JSONArray getBindSSonType() {
        try {
            // Null or "" counts as no bindings. Each call builds a new array, so changing the
            // result does not change this user.
            return new JSONArray(bindSSonType == null || bindSSonType.isEmpty() ? "[]" : bindSSonType);
        } catch (JSONException e) {
            // Text that is not a JSON array also reads as empty instead of throwing.
            return new JSONArray();
        }
    }

    public void setBindSSonType(String bindSSonType) {
        this.bindSSonType = bindSSonType;
    }

    public String getLastTime() {
        return lastTime;
    }

    public void setLastTime(String lastTime) {
        this.lastTime = lastTime;
    }

    @Override
    public String toString() {
        // Password, token and cookie are left out of the printed form.
        return "UserInfo{userName=" + userName + ", type=" + type + ", isBind=" + isBind
                + ", bindSSonType=" + bindSSonType + ", lastTime=" + lastTime + "}";
    }
}

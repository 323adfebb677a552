/*
 * Holds the game's settings as plain fields with getters and setters. Nothing is checked, and
 * unset fields stay null or false.
 */
package com.branefen.bean;

/**
 * What the game hands to initSDK: its ids and keys, and whether the debug servers are used.
 */
public class DevInfo {
    /**
     * `Example` sets only `appId`, `appKey` and `mediaId`; `debug`, `wxAppId` and `channel` keep
     * their defaults there.
     */
    private String appId;
    private String appKey;
    private boolean debug;
    private String wxAppId;
    private String mediaId;
    private String channel;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getWxAppId() {
        return wxAppId;
    }

    public void setWxAppId(String wxAppId) {
        this.wxAppId = wxAppId;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }
}

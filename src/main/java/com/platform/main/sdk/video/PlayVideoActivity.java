package com.platform.main.sdk.video;

import android.app.Activity;
import android.os.Bundle;

import com.platform.unitils.VideoPlayer;

import org.json.JSONObject;

import newsdk.base.BaseSdk;

/**
 * A screen of its own for one full-screen video. The extra "prms" is playVideo's JSON. The SDK
 * (BaseSdk) hears the end, finishes this activity through PVA and tells the game (ActionType "12").
 */
public class PlayVideoActivity extends Activity {

    /**
     * It holds the most recently created instance.
     */
    public static PlayVideoActivity PVA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PVA = this;
        try {
            // A missing or malformed "prms" finishes the screen at once, with PVA already set.
            JSONObject json = new JSONObject(getIntent().getStringExtra("prms"));
            VideoPlayer.getInstacne(this).setActivity(this);
            VideoPlayer.getInstacne(this).playVideo(json, BaseSdk.instances);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }
}

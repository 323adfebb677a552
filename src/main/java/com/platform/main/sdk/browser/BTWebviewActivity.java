package com.platform.main.sdk.browser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.platform.unitils.InnerBrowser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-game web page on a screen of its own (openCustomWebView with "exclusive"). The extra "prms" is
 * openCustomWebView's JSON; InnerBrowser finishes this activity when the page or its close button
 * closes the page.
 */
public class BTWebviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If "prms" is malformed JSON there is no page to show, so the screen closes at once.
        try {
            InnerBrowser.getInstacne(this).openCustomWebView(new JSONObject(getIntent().getStringExtra("prms")));
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
        }
    }

    // the page's image picker answers here
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on so that a picked image reaches the page.
        InnerBrowser.getInstacne(this).onActivityResult(requestCode, resultCode, data);
    }

    // back closes the page (the game hears "close") and leaves this screen
    @Override
    public void onBackPressed() {
        InnerBrowser.getInstacne(this).closeCustomWebView(null);
        finish();
    }
}

package com.branefen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.branefen.lib.GamePlatform;
import com.branefen.pages.BindPage;
import com.branefen.pages.LoginMainPage;
import com.branefen.pages.Page;
import com.branefen.pages.ProtocolPage;
import com.branefen.pages.WebPage;

/**
 * Hosts the SDK's pages, one at a time. The "action" extra picks the first page: "login", "usercenter"
 * (with "url"), "agree" (the agreement to read) or "bind" (for the current user, with "hideask").
 */
public class PlatformActivity extends Activity {
    /** The page on screen; activity results and the back key go to it. */
    public static Page currentPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset first, so a page left from an earlier instance gets no results or back keys.
        currentPage = null;
        String action = getIntent().getStringExtra("action");
        Bundle bundle = new Bundle();
        if ("login".equals(action)) {
            new LoginMainPage(this).start();
        } else if ("usercenter".equals(action)) {
            bundle.putString("url", getIntent().getStringExtra("url"));
            new WebPage(this, null, bundle).start();
        } else if ("agree".equals(action)) {
            bundle.putBoolean("onlyShow", true);
            new ProtocolPage(this, null, bundle).start();
        } else if ("bind".equals(action)) {
            bundle.putSerializable("user", GamePlatform.getInstance().getUser());
            bundle.putBoolean("hideask", getIntent().getBooleanExtra("hideask", false));
            new BindPage(this, null, bundle).start();
        } else {
            // A missing or unknown action finishes at once, showing no page.
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (currentPage != null) {
            currentPage.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (currentPage != null) {
            // While a page is shown, back goes to that page instead of finishing the Activity.
            currentPage.forward();
        } else {
            super.onBackPressed();
        }
    }
}

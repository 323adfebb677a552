package com.platform.unitils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.platform.main.sdk.browser.BTWebviewActivity;
import com.platform.sdklib.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import game.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class InnerBrowserTest {
    private static final String PAGE = "http://127.0.0.1:18480/page?a=1";
    private Activity game;

    @Before
    public void setUp() {
        NativeGame.messages.clear();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        InnerBrowser.getInstacne(game).closeCustomWebView(new JSONObject());
    }

    private static JSONObject prms(String showBg) throws Exception {
        return new JSONObject().put("url", PAGE).put("webW", 300).put("webH", 200).put("webPx", 10).put("webPy", 20)
                .put("showCloseBtn", "1").put("showBg", showBg);
    }

    private static JSONObject last() throws Exception {
        return NativeGame.messages.get(NativeGame.messages.size() - 1).getJSONObject("calling_method_params");
    }

    private static View panel(Activity activity) {
        return activity.getWindow().getDecorView().findViewById(R.id.system_webview);
    }

    @Test
    public void panelOpensAtItsPlaceAndCloseButtonClosesIt() throws Exception {
        InnerBrowser.getInstacne(game).openCustomWebView(prms("0"));
        WebView web = (WebView) panel(game);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ((View) web.getParent().getParent()).getLayoutParams();
        assertEquals(300, lp.width);
        assertEquals(20, lp.topMargin);
        assertEquals(View.GONE, game.findViewById(R.id.webborderImageView).getVisibility());
        JSONObject open = last();
        assertEquals("29", open.getString("ActionType"));
        assertEquals("open", open.getString("sdkAction"));
        assertEquals("1", open.getString("a"));

        InnerBrowser.getInstacne(game).openCustomWebView(prms("1"));
        assertEquals(1, NativeGame.messages.size());

        game.findViewById(R.id.webview_close_imageview).performClick();
        assertNull(panel(game));
        assertEquals("close", last().getString("sdkAction"));
        assertTrue(!game.isFinishing());
    }

    @Test
    public void pageUrlMarkersAndTheGamesActions() throws Exception {
        InnerBrowser.getInstacne(game).openCustomWebView(prms("1"));
        WebView web = (WebView) panel(game);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, PAGE + "&reload=1"));
        assertEquals(PAGE + "&reload=1", shadowOf(web).getLastLoadedUrl());
        assertEquals("urlChange", last().getString("sdkAction"));
        InnerBrowser.getInstacne(game).doCustomWebViewAction(new JSONObject().put("action", "reload"));
        assertEquals(1, shadowOf(web).getReloadInvocations());

        client.shouldOverrideUrlLoading(web, PAGE + "&t_jumpBrowser=1");
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(PAGE + "&", view.getDataString());
        assertEquals(PAGE + "&reload=1", shadowOf(web).getLastLoadedUrl());

        client.shouldOverrideUrlLoading(web, PAGE + "&close=1");
        assertNull(panel(game));
        assertEquals("close", last().getString("sdkAction"));
        assertEquals("1", NativeGame.messages.get(NativeGame.messages.size() - 2).getJSONObject("calling_method_params").getString("close"));
    }

    @Test
    public void exclusivePageHasItsOwnScreenThatClosingFinishes() throws Exception {
        Intent intent = new Intent(game, BTWebviewActivity.class).putExtra("prms", prms("1").put("exclusive", "1").toString());
        Activity screen = Robolectric.buildActivity(BTWebviewActivity.class, intent).setup().get();
        assertEquals(PAGE, shadowOf((WebView) panel(screen)).getLastLoadedUrl());
        assertNull(panel(game));

        screen.findViewById(R.id.webview_close_imageview).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(!game.isFinishing());
        assertEquals("close", last().getString("sdkAction"));
    }
}

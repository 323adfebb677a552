/*
 * Opens the SDK's web panel, videos, logo screens, permission checks and APK install through
 * Host.call, then checks the views added to the game window's decor view, the intents started and
 * the last callback the game received. Each test starts a fresh GameActivity after Host.prepare(),
 * and stop() closes any panel and cancels the SDK timer so neither carries into the next test.
 * Video and logo cases register a 500 ms media file with ShadowMediaPlayer and drive its surface
 * and the main looper by hand.
 */
package newsdk.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.platform.main.sdk.browser.BTWebviewActivity;
import com.platform.sdklib.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import example.GameActivity;
import example.Host;

/** The web panel, video, logos, permissions and APK install as the game reaches them: BaseSdk by name over the bridge. */
@RunWith(RobolectricTestRunner.class)
public class GameFeaturesTest {
    /**
     * A loopback URL whose query a=1 is expected back among the open callback's fields.
     */
    private static final String PAGE = "http://127.0.0.1:18480/page?a=1";
    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    private Activity game;
    private ViewGroup root;

    @Before
    public void start() {
        Host.prepare();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        root = (ViewGroup) game.getWindow().getDecorView();
    }

    /** A panel a failed test left open would refuse the next one; the SDK's minute timer would send memory reports into later tests. */
    @After
    public void stop() throws Exception {
        Host.call("closeCustomWebView", new JSONObject());
        BaseSdk.instances.timer.cancel();
    }

    private static JSONObject page() throws Exception {
        // A 300 x 200 panel at (10, 20); the first test checks the width against webW and the top
        // margin against webPy.
        return new JSONObject().put("url", PAGE).put("webW", 300).put("webH", 200).put("webPx", 10).put("webPy", 20)
                .put("showCloseBtn", "1").put("showBg", "0");
    }

    private static String back(String key) {
        // Reads one field from the latest callback the game received.
        return Host.lastCallBack().optString(key);
    }

    private String video() throws Exception {
        File video = new File(game.getFilesDir(), "intro.mp4");
        // An empty file is enough: ShadowMediaPlayer is told, keyed by its path, that it lasts 500
        // ms with no preparation delay.
        new FileOutputStream(video).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        return video.getPath();
    }

    /** The screen gives the video its surface, and it plays its 500 ms. */
    private void playToTheEnd() {
        // The video's container is the last child added to the decor view, with the TextureView as
        // its first child.
        TextureView view = (TextureView) ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        // The listener is called by hand because the shadow surface never becomes available on its
        // own; idling one second runs past the 500 ms length.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void theWebPanelOpensAtItsPlaceTakesTheGamesActionsAndCloses() throws Exception {
        Host.call("openCustomWebView", page());
        WebView web = game.findViewById(R.id.system_webview);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // The layout params sit two levels above the WebView, on the panel's outer frame.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ((View) web.getParent().getParent()).getLayoutParams();
        assertEquals(300, lp.width);
        assertEquals(20, lp.topMargin);
        assertEquals(View.GONE, game.findViewById(R.id.webborderImageView).getVisibility());
        assertEquals("29", back("ActionType"));
        assertEquals("open", back("sdkAction"));
        assertEquals("1", back("a"));
        // A second open while the panel is up must not add another view to the window.
        int views = root.getChildCount();
        Host.call("openCustomWebView", page());
        assertEquals(views, root.getChildCount());

        Host.call("doCustomWebViewAction", new JSONObject().put("action", "reload"));
        // The game's reload action reaches the same WebView exactly once.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        Host.call("closeCustomWebView", new JSONObject());
        assertNull(game.findViewById(R.id.system_webview));
        assertEquals("close", back("sdkAction"));
        // Closing removes the panel but leaves the game activity running.
        assertFalse(game.isFinishing());
    }

    @Test
    public void thePagesUrlMarksReloadLeaveForTheBrowserOrClose() throws Exception {
        Host.call("openCustomWebView", page());
        WebView web = game.findViewById(R.id.system_webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client takes over a URL with reload=1: it loads the URL itself and reports
        // urlChange.
        assertTrue(client.shouldOverrideUrlLoading(web, PAGE + "&reload=1"));
        assertEquals(PAGE + "&reload=1", shadowOf(web).getLastLoadedUrl());
        assertEquals("urlChange", back("sdkAction"));

        client.shouldOverrideUrlLoading(web, PAGE + "&t_jumpBrowser=1");
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The browser gets the URL with its t_jumpBrowser=1 marker cut off, leaving the trailing
        // &, while the panel stays on the page it had.
        assertEquals(PAGE + "&", view.getDataString());
        assertEquals(PAGE + "&reload=1", shadowOf(web).getLastLoadedUrl());

        // close=1 in the URL closes the panel the same way the game's close call does.
        client.shouldOverrideUrlLoading(web, PAGE + "&close=1");
        assertNull(game.findViewById(R.id.system_webview));
        assertEquals("close", back("sdkAction"));
        assertFalse(game.isFinishing());
    }

    @Test
    public void aPanelThatCannotOpenLeavesTheNextOneFree() throws Exception {
        // A width of -1 makes the open fail; the next open must still work, so the failure may not
        // leave the panel counted as open.
        Host.call("openCustomWebView", page().put("webW", -1));
        assertNull(game.findViewById(R.id.system_webview));
        Host.call("openCustomWebView", page());
        assertNotNull(game.findViewById(R.id.system_webview));
    }

    @Test
    public void thePageGetsNoMixedContentItsAlertsGoOnAndALinkNoAppTakesIsDropped() throws Exception {
        Host.call("openCustomWebView", page());
        WebView web = game.findViewById(R.id.system_webview);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        boolean[] answered = {false};
        // The alert is handled by the client and confirmed at once, so the page is not left
        // waiting on it.
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, PAGE, "hi", new JsResult(r -> answered[0] = true)));
        assertTrue(answered[0]);
        // From here on, starting an activity no app resolves throws, so the browser link below has
        // no taker; the client must still report the URL as handled.
        shadowOf(game.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PAGE + "&t_jumpBrowser=1"));
    }

    @Test
    public void anExclusivePageHasItsOwnScreenThatClosingFinishes() throws Exception {
        // exclusive "1" starts a separate BTWebviewActivity instead of a panel inside the game
        // window.
        Host.call("openCustomWebView", page().put("exclusive", "1"));
        assertNull(game.findViewById(R.id.system_webview));
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(BTWebviewActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is used by hand to build that screen.
        Activity screen = Robolectric.buildActivity(BTWebviewActivity.class, intent).setup().get();
        assertEquals(PAGE, shadowOf((WebView) screen.findViewById(R.id.system_webview)).getLastLoadedUrl());
        assertEquals("open", back("sdkAction"));

        screen.findViewById(R.id.webview_close_imageview).performClick();
        // The close button finishes only that screen; the game stays and still gets the close
        // callback.
        assertTrue(screen.isFinishing());
        assertFalse(game.isFinishing());
        assertEquals("close", back("sdkAction"));
    }

    @Test
    public void aVideoPlaysToItsEndAndAMissingOneEndsAsAnError() throws Exception {
        int views = root.getChildCount();
        // The view count taken before must be back once the video ends.
        Host.call("playVideo", new JSONObject().put("path", video()));
        playToTheEnd();
        assertEquals("12", back("ActionType"));
        assertEquals("0", back("errornu"));
        assertEquals(views, root.getChildCount());

        // Without a path the play ends at once with errornu -1 and leaves the window as it was.
        Host.call("playVideo", new JSONObject().put("fit", "false"));
        assertEquals("12", back("ActionType"));
        assertEquals("-1", back("errornu"));
        assertEquals(views, root.getChildCount());
    }

    @Test
    public void logoSequencesOfImagesAndVideosEndByTellingTheGame() throws Exception {
        int views = root.getChildCount();
        // A 300 ms logo: at 200 ms its view is up, and by 400 ms it is gone and the game got
        // ActionType 15.
        Host.call("showLogoView", new JSONObject().put("time", 300));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(views + 1, root.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("15", back("ActionType"));
        assertEquals(views, root.getChildCount());

        // A logo list entry that is a video file plays through the same surface and ends with the
        // same callback.
        Host.call("showLogoView", new JSONObject().put("logos", new JSONArray().put(video())));
        playToTheEnd();
        assertEquals("15", back("ActionType"));
        assertEquals(views, root.getChildCount());
    }

    @Test
    public void permissionStatesGoToTheGameAndTheDefaultSetAsksForWhatIsMissing() throws Exception {
        Host.call("checkPermission", new JSONObject().put("permission", STORAGE));
        assertEquals("32", back("ActionType"));
        // Before any grant the state reads -1; after grantPermissions it reads 0.
        assertEquals("-1", back("result"));

        // Registering storage as a dangerous permission is what makes requestPermissions include
        // it in its request.
        PermissionInfo dangerous = new PermissionInfo();
        dangerous.name = STORAGE;
        dangerous.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(game.getPackageManager()).addPermissionInfo(dangerous);
        BaseSdk.instances.requestPermissions(game);
        assertArrayEquals(new String[]{STORAGE}, shadowOf(game).getLastRequestedPermission().requestedPermissions);

        shadowOf(game.getApplication()).grantPermissions(STORAGE);
        Host.call("checkPermission", new JSONObject().put("permission", STORAGE));
        assertEquals("0", back("result"));
    }

    @Test
    public void installApkAsksForStorageThenStartsTheInstallerWithAProviderUri() throws Exception {
        File apk = new File(game.getExternalFilesDir(null), "update.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // One byte, so the provider's size column below reads 1.
            out.write(7);
        }
        Host.call("installApk", new JSONObject().put("path", apk.getPath()));
        assertArrayEquals(new String[]{STORAGE}, shadowOf(game).getLastRequestedPermission().requestedPermissions);
        // Drops whatever activity was started so far, so the read after the grant finds only the
        // installer.
        shadowOf(game).getNextStartedActivity();
        game.onRequestPermissionsResult(BaseSdk.CODE_FOR_READ_PERMISSION, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // A denial shows a dialog pointing to the settings instead of starting the install.
        assertTrue(Host.shows("前往设置"));

        shadowOf(game.getApplication()).grantPermissions(STORAGE);
        game.onRequestPermissionsResult(BaseSdk.CODE_FOR_READ_PERMISSION, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // Once granted, the retry starts the installer with the APK MIME type and a content URI
        // rather than a file path.
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        // Querying the content URI shows the provider serves the file under its own name and size.
        try (Cursor file = game.getContentResolver().query(install.getData(), null, null, null, null)) {
            file.moveToFirst();
            assertEquals("update.apk", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(1, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}

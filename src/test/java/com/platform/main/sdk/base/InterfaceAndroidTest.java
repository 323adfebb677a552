/*
 * Exercises the older game activity's jobs end to end: web views, start-up work, video, the user
 * agreement, crash upload, notifications, device queries, permissions, system intents, and key and
 * lifecycle events. Host.prepare returns a loopback server that records each request, and it is
 * cleared before every test. Jobs are invoked with Host.call and answered either through
 * Host.lastCallBack, read with said, or through requests the server records. Work off the main
 * thread is awaited with Loop.until before asserting, and the static platform type and default
 * uncaught exception handler are put back so later tests start from the same point.
 */
package com.platform.main.sdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.platform.device.feature.BTDeviceSDK;
import com.platform.main.sdk.haina.DBCipherManager;
import com.platform.onepush.service.db.LocalPushDBHelper;
import com.platform.onepush.service.db.LocalPushData;
import com.platform.sdklib.R;
import com.platform.unitils.PlatformType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import example.Host;
import example.LegacyGameActivity;
import loopback.GameHosts;
import loopback.LoopbackServer;
import loopback.PushServer;
import newsdk.activity.UserAgreementActivity;
import newsdk.base.BuglyReport;
import newsdk.base.DeviceUuidFactory;
import newsdk.base.PlatformUtil;
import testsupport.Loop;

@RunWith(RobolectricTestRunner.class)
public class InterfaceAndroidTest {
    /**
     * Captured when the test instance is made, before start builds the activity, so restore can
     * undo any handler the activity installs.
     */
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    private LoopbackServer server;
    private LegacyGameActivity game;

    @Before
    public void start() {
        server = Host.prepare();
        // Clearing makes received hold only this test's requests, so index 0 is this test's first.
        server.clear();
        game = Robolectric.buildActivity(LegacyGameActivity.class).setup().get();
    }

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /**
     * Takes alternating key and value arguments; keys must be strings, and an odd count throws on
     * the missing value.
     */
    private static JSONObject json(Object... kv) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            json.put((String) kv[i], kv[i + 1]);
        }
        return json;
    }

    /**
     * Reads one key of the latest callback: null when no callback has come yet, an empty string
     * when the key is absent.
     */
    private static String said(String key) {
        JSONObject message = Host.lastCallBack();
        return message == null ? null : message.optString(key);
    }

    /**
     * Only crash posts whose env parameter matches, oldest first.
     */
    private List<Map<String, String>> crashes(String env) {
        return server.received("/crash/index.php").stream().map(r -> r.params).filter(p -> env.equals(p.get("env"))).collect(Collectors.toList());
    }

    @Test
    public void floatingWebViewOpensAtItsPlaceAndFollowsPageMarkers() throws Exception {
        String url = LoopbackServer.url() + "/agreement.html";
        // Size 300x200 placed 10 right and 20 down, with showCloseBtn 0 hiding the close image;
        // the placement is checked on the web view's grandparent.
        Host.call("openCustomWebView", json("url", url, "webW", 300, "webH", 200, "webPx", 10, "webPy", 20, "showCloseBtn", "0", "showBg", "1"));
        WebView web = game.findViewById(R.id.system_webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, game.findViewById(R.id.webview_close_imageview).getVisibility());
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) ((View) web.getParent().getParent()).getLayoutParams();
        assertEquals(300, place.width);
        assertEquals(20, place.topMargin);

        // A link with t_jumpBrowser=1 goes to an outside browser with that parameter cut out, so
        // ?t_jumpBrowser=1&a=1 becomes ?&a=1.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url + "?t_jumpBrowser=1&a=1");
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url + "?&a=1", browser.getDataString());
        // A link with close=1 removes the web view from the activity.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url + "?close=1");
        assertNull(game.findViewById(R.id.system_webview));
    }

    @Test
    public void pageAlertsAreAnsweredAndACertificateErrorAsksOverTheGame() throws Exception {
        Host.call("openCustomWebView", json("url", LoopbackServer.url() + "/agreement.html", "webW", 300, "webH", 200, "webPx", 0, "webPy", 0, "showCloseBtn", "0", "showBg", "1"));
        WebView web = game.findViewById(R.id.system_webview);
        boolean[] answered = {false};
        // The client answers the alert itself: onJsAlert returns true and the result is completed.
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, "", "hi", new JsResult(r -> answered[0] = true)));
        assertTrue(answered[0]);

        // The platform type is switched only for this call and set back to 0 in finally, since it
        // is static and other tests see it.
        PlatformType.platformType = PlatformType.PLATFORMTYPE_GOOGLE;
        try {
            shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler(), new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://x"));
        } finally {
            PlatformType.platformType = 0;
        }
        // The certificate prompt is a dialog whose window token is set, shown over the game.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().token);
    }

    @Test
    public void startUpAddsTheShortcutDropsARemovedLibraryResendsStoredLogsAndQueuesTheLaunchEvent() throws Exception {
        // The library and its .remove marker are written before a second activity is built, since
        // start-up has already run for the first.
        File lib = new File(game.getFilesDir(), "Resources/libgame.so");
        lib.getParentFile().mkdirs();
        Files.write(lib.toPath(), "v1".getBytes());
        Files.write(new File(lib.getPath() + ".remove").toPath(), new byte[0]);
        // A stored log holding name=old, expected to be resent as a name parameter.
        Files.write(new File(BuglyReport.getBuglyDir(game), "1.log").toPath(), "name=old".getBytes());
        // Building this second activity repeats start-up with the files in place.
        LegacyGameActivity again = Robolectric.buildActivity(LegacyGameActivity.class).setup().get();
        List<Intent> shortcuts = shadowOf(game.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).collect(Collectors.toList());
        // One shortcut broadcast in total across both start-ups, named with the app label and
        // carrying the app icon.
        assertEquals(1, shortcuts.size());
        assertEquals(game.getPackageManager().getApplicationLabel(game.getApplicationInfo()), shortcuts.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Bitmap icon = shortcuts.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        assertTrue(icon.sameAs(((BitmapDrawable) game.getDrawable(R.drawable.app_icon)).getBitmap()));
        // Start-up deletes both the library and its marker, leaving the folder empty.
        assertEquals(0, lib.getParentFile().list().length);
        // The resend happens off the main thread, so the test waits for the first crash post.
        Loop.until(() -> !server.received("/crash/index.php").isEmpty());
        assertEquals("old", server.received("/crash/index.php").get(0).params.get("name"));

        // The event content is expected in the store that DBCipherManager reads, so the test polls
        // that store for it.
        Host.call("retentionHHW", json("content", "[\"OnEvent|x\"]"));
        DBCipherManager store = new DBCipherManager(again);
        Loop.until(() -> store.queryAllData().toString().contains("[\"OnEvent|x\"]"));
        // The start-up launch event is expected there too, as a pipe-separated row holding these
        // fields.
        assertTrue(store.queryAllData().toString().contains("|WIFI|afterLoadLib|test|StartUp|com.platform.sdklib|android|"));
    }

    @Test
    public void videoPlaysOverTheGameUntilItsIconIsTappedAndAnErrorEndsIt() throws Exception {
        File icon = new File(game.getCacheDir(), "skip.png");
        try (FileOutputStream out = new FileOutputStream(icon)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String path = new File(game.getCacheDir(), "intro.mp4").getPath();
        // Registers a 1000 ms clip with no preparation delay so the shadow player can play this
        // path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Host.call("playVideo", json("path", path, "icon", icon.getPath(), "iconX", 5));
        ViewGroup root = (ViewGroup) game.getWindow().getDecorView();
        // The video layer is the decor view's last child: a SurfaceView first, then the tappable
        // icon.
        ViewGroup layer = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        assertTrue(layer.getChildAt(0) instanceof SurfaceView);
        // Tapping the icon ends playback with flag 0 and removes the layer.
        layer.getChildAt(1).performClick();
        assertEquals("playFinish", said("functionName"));
        assertEquals("0", said("flag"));
        assertNull(layer.getParent());

        // No media info is registered for this path, and the job is expected to report flag -1.
        Host.call("playVideo", json("path", "assets/none.mp4"));
        assertEquals("-1", said("flag"));
    }

    @Test
    public void agreementGateShowsANewVersionAndPassesAKeptOne() throws Exception {
        Host.call("getUserAgreement", json("pl", "test"));
        // The version check is a server request off the main thread, so the test waits until a
        // screen starts.
        Loop.until(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent screen = shadowOf(game).getNextStartedActivity();
        assertEquals(UserAgreementActivity.class.getName(), screen.getComponent().getClassName());
        // The screen carries the server's current version, and the request names pl and os
        // android.
        assertEquals(GameHosts.agreementVersion, screen.getStringExtra("agreeVersion"));
        Map<String, String> asked = server.received("/phone/helper/getagreeversion").get(0).params;
        assertEquals("test", asked.get("pl"));
        assertEquals("android", asked.get("os"));

        // Once that version is stored as agreed, the same call answers result 1 without a screen.
        UserAgreementActivity.setAgreementVersion(game, GameHosts.agreementVersion);
        Host.call("getUserAgreement", json("pl", "test"));
        Loop.until(() -> "getUserAgreement".equals(said("functionName")));
        assertEquals("1", said("result"));

        // With the agreement address moved to another loopback path, the expected answer is result
        // 0.
        game.hhw_agreement_url = LoopbackServer.url() + "/none";
        Host.call("getUserAgreement", json("pl", "test"));
        Loop.until(() -> "0".equals(said("result")));
    }

    @Test
    public void nativeAndJavaCrashesArePostedToTheCrashHost() throws Exception {
        File dump = new File(game.getCacheDir(), "7.dmp");
        Files.write(dump.toPath(), "MDMP".getBytes());
        // The native report and onCrashed each post a cpp crash, read here without waiting; index
        // 1 is the onCrashed post, which carries the scene.
        InterfaceAndroid.onNativeCrashed(dump.getPath());
        assertEquals("{}", InterfaceAndroid.onCrashed(json("dumpPath", dump.getPath(), "scene", "battle").toString()));
        Map<String, String> cpp = crashes("cpp").get(1);
        assertEquals("cpp", cpp.get("env"));
        assertEquals("cp", cpp.get("gn"));
        assertEquals("battle", cpp.get("scene"));
        // The dump file's bytes are sent Base64-encoded with the DEFAULT flags, line breaks
        // included.
        assertEquals(Base64.encodeToString("MDMP".getBytes(), Base64.DEFAULT), cpp.get("minidump"));

        Host.call("setCrashInfo", json("role", "hero"));
        // A unique name keeps this crash apart from any earlier java post.
        String name = "boom " + System.nanoTime();
        // Calls whatever default handler is installed now, which restore later replaces.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException(name));
        Loop.until(() -> !crashes("java").isEmpty());
        Map<String, String> java = crashes("java").get(0);
        assertEquals("java", java.get("env"));
        assertEquals(name, java.get("name"));
        assertEquals("hero", java.get("role"));
        // detail begins with the exception class and message, and role comes from setCrashInfo.
        assertTrue(java.get("detail").startsWith("java.lang.IllegalStateException " + name));
    }

    @Test
    public void notificationsAreKeptInMillisecondsWithTheDefaultRepeatAndRegisteredWithThePushServer() throws Exception {
        // time 90 is kept as 90000 milliseconds, and with no repeat given the interval is 4.
        Host.call("addLocalNotification", json("body", "Energy", "key", "energy", "time", 90));
        LocalPushData kept = new LocalPushDBHelper(game).queryAllData().get(0);
        assertEquals(90000, kept.getTime());
        assertEquals(4, kept.getRepeatInterval());
        // Cancelling by key leaves the table empty.
        Host.call("cancelLocalNotification", json("key", "energy"));
        assertTrue(new LocalPushDBHelper(game).queryAllData().isEmpty());

        // The url is the host and the UDP port, and registration reaches the push server's path
        // with the serverid.
        Host.call("addRemoteNotification", json("gn", "testgame", "platform", "test", "serverid", "7", "pid", "p1", "url", LoopbackServer.HOST + ":" + LoopbackServer.UDP_PORT));
        Loop.until(() -> !server.received(PushServer.PATH).isEmpty());
        assertEquals("7", server.received(PushServer.PATH).get(0).params.get("serverid"));
    }

    @Test
    public void deviceQueriesAnswer() throws Exception {
        Host.call("getDeviceFeature", json());
        assertEquals("getDeviceFeature", said("functionName"));
        assertTrue(Host.lastCallBack().has("rightDangerWidth"));
        // With this maker and the global force_black setting at 1, the web view's top danger
        // equals the status bar height.
        ShadowBuild.setManufacturer("Xiaomi");
        Settings.Global.putInt(game.getContentResolver(), "force_black", 1);
        Host.call("getCustomWebViewDangerHeigth", json());
        assertEquals(BTDeviceSDK.getInstance().getStatusBarHeight(), Host.lastCallBack().getInt("topDangerHeigth"));

        // The static getters must agree with the helpers called directly; getLength counts the
        // string value's characters, 3 for abc.
        assertEquals(DeviceUuidFactory.getUUID(game).toString(), InterfaceAndroid.getUuid());
        assertEquals(3, InterfaceAndroid.getLength("{\"string\":\"abc\"}"));
        assertEquals(BuglyReport.getBuglyDir(game), InterfaceAndroid.getSDCardPath());
        assertEquals(PlatformUtil.getDeviceInfo(game).toString(), InterfaceAndroid.getDeviceInfo());
    }

    @Test
    public void aRefusedPermissionIsNotAskedForAgainSoon() throws Exception {
        String camera = Manifest.permission.CAMERA;
        // Under Robolectric CAMERA is not granted, so the check answers -1.
        Host.call("checkPermission", json("functionName", "checkPermission", "permission", camera));
        assertEquals("-1", said("result"));
        Host.call("requestPermission", json("permission", camera));
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        assertEquals(camera, asked.requestedPermissions[0]);
        // The denial is fed back through the activity's permission result callback.
        game.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Host.call("requestPermission", json("permission", camera));
        // Asking again right after a denial makes no new request, so the last request is still the
        // same object.
        assertSame(asked, shadowOf(game).getLastRequestedPermission());
    }

    @Test
    public void systemJobsStartWhatTheyName() throws Exception {
        Host.call("openUrl", json("url", "https://example.org/a"));
        assertEquals("https://example.org/a", shadowOf(game).getNextStartedActivity().getDataString());
        // The number is sent as a tel: uri with ACTION_CALL.
        Host.call("call", json("url", "10086"));
        Intent dial = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        // The copied text loses its leading space and trailing newline.
        Host.call("copyStringToPasteboard", json("string", " code7\n"));
        assertEquals("code7", ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        Host.call("restartApplication", json());
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        // Restart schedules an alarm whose activity PendingIntent relaunches LegacyGameActivity.
        Intent restart = shadowOf(shadowOf(alarms).getScheduledAlarms().stream().filter(a -> a.operation.isActivity()).findFirst().get().operation).getSavedIntent();
        assertEquals(LegacyGameActivity.class.getName(), restart.getComponent().getClassName());
        // Sharing is answered with a shareBack callback.
        Host.call("shareWeixin", json("title", "join me"));
        assertEquals("shareBack", said("functionName"));
        Host.call("quit", json());
        assertTrue(game.isFinishing());
    }

    @Test
    public void backKeyNewIntentAndLowMemoryReachTheGame() throws Exception {
        // Back opens a dialog; tapping the button with this label is expected to throw
        // SecurityException, and the last callback is then luaQuit.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertThrows(SecurityException.class, () -> Host.tap("确定"));
        assertEquals("luaQuit", said("functionName"));
        // The code query value of a game link comes back in giftCodeBack.
        game.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://gift?code=G7")));
        assertEquals("giftCodeBack", said("functionName"));
        assertEquals("G7", said("code"));
        // A system low-memory call is reported with isSystemWarning 1.
        game.onLowMemory();
        assertEquals("lowMemory", said("functionName"));
        assertEquals("1", said("isSystemWarning"));
    }
}

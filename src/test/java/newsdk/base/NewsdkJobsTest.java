/*
 * Runs the SDK's remaining jobs as the game reaches them, by name through Host.call with a JSON
 * argument or through activity callbacks, and checks the string answers, the last callback and the
 * requests the loopback server received. Crash cases trigger the default uncaught-exception
 * handler or the report calls and read the posts at /crash/index.php. Agreement cases start
 * UserAgreementActivity with the host announcing version 3. The GameHosts switches are static and
 * shared, so stop() resets them and stops the game.
 */
package newsdk.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.platform.main.scancode.CaptureActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import newsdk.activity.UserAgreementActivity;

import example.GameActivity;
import example.Host;
import game.NativeGame;
import loopback.GameHosts;
import loopback.LoopbackServer;
import testsupport.Loop;

/** Crash reports, the agreement launcher, device queries, the SDK's own messages, the plug-ins and the rest. */
@RunWith(RobolectricTestRunner.class)
public class NewsdkJobsTest {
    /**
     * Host.prepare() returns the loopback server; clear() drops what earlier tests sent, so
     * received() sees only this test's requests.
     */
    private LoopbackServer server;
    /**
     * Some tests restart the game and replace this controller; stop() pauses and stops whichever
     * one is current.
     */
    private ActivityController<GameActivity> game;

    @Before
    public void start() {
        server = Host.prepare();
        server.clear();
        game = Robolectric.buildActivity(GameActivity.class).setup();
    }

    @After
    public void stop() {
        GameHosts.crashOpen = true;
        GameHosts.agreementVersion = "1";
        game.pause().stop(); // the minute check runs while the game is in front
        idle();
    }

    private static String ask(String method, String json) throws Exception {
        return Host.call(method, new JSONObject(json));
    }

    private static String ask(String method) throws Exception {
        return ask(method, "{}");
    }

    private static String answer(String method, String... keys) throws Exception {
        // Parses the answer as JSON and joins the named fields with |; a missing field prints as
        // null.
        return of(new JSONObject(ask(method))::opt, keys);
    }

    private static String of(Function<String, Object> values, String... keys) {
        StringJoiner s = new StringJoiner("|");
        for (String key : keys) {
            s.add(String.valueOf(values.apply(key)));
        }
        // For keys env and gn with values java and testgame this gives "java|testgame".
        return s.toString();
    }

    private static String last(String... keys) {
        // The same joining, over the fields of the latest callback the game got.
        return of(Host.lastCallBack()::opt, keys);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Map<String, String> report(String name) {
        // Other reports may arrive first, so this waits for one whose name parameter matches and
        // returns the first such post.
        Loop.until(() -> server.received("/crash/index.php").stream().anyMatch(r -> name.equals(r.params.get("name"))));
        return server.received("/crash/index.php").stream().filter(r -> name.equals(r.params.get("name"))).findFirst().get().params;
    }

    @Test
    public void uncaughtExceptionIsReportedThenTheGameRestarts() throws Exception {
        ask("setCrashInfo", "{\"roleid\":\"r7\"}");
        // Keeps the handler that is default once the game starts, to call it directly below.
        Thread.UncaughtExceptionHandler sdk = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { }); // the restart's System.exit ends the report's thread
        // The IOException cause must show in the report detail on its own line with type and
        // message, followed by its stack frames.
        sdk.uncaughtException(Thread.currentThread(), new IllegalStateException("boom", new IOException("disk full")));
        Map<String, String> p = report("boom");
        // The uuid in the report matches the one getUuid answers.
        assertEquals("r7|java|newsdk|android|testgame|robolectric|" + ask("getUuid"),
                of(p::get, "roleid", "env", "pl", "os", "gn", "MODEL", "uuid"));
        assertTrue(p.get("detail").contains("\njava.io.IOException disk full\n\t at "));
        ShadowAlarmManager alarms = shadowOf(game.get().getSystemService(AlarmManager.class));
        // After reporting, the handler schedules an alarm that starts an activity; its intent must
        // name GameActivity, which is how the game comes back.
        Loop.until(() -> alarms.getScheduledAlarms().stream().anyMatch(a -> a.operation.isActivity()));
        assertEquals(GameActivity.class.getName(), shadowOf(alarms.getScheduledAlarms().stream()
                .filter(a -> a.operation.isActivity()).findFirst().get().operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aCrashIsReportedSixTimesADayThenTheGameJustEnds() {
        // A name unique to this run, so counts kept for earlier names cannot affect the limit.
        String name = "limit " + System.nanoTime();
        // Six sends are allowed for one name; the crash below is the seventh.
        for (int i = 0; i < 6; i++) {
            assertTrue(BuglyReport.isBugNeedSend(game.get(), name));
        }
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException(name));
        // Past the limit the handler finishes the game and kills its own process.
        assertTrue(game.get().isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void bugReportsAndErrorLogsGoToTheCrashHost() throws Exception {
        // The content is sent as raw form fields, so its name and env reach the report: env reads
        // lua.
        ask("submitBug", "{\"content\":\"&name=lua%20error&env=lua\"}");
        assertEquals("lua", report("lua error").get("env"));
        // An error log line is reported too, with env java and the game's id.
        BTLog.e("game", "bad state");
        Map<String, String> p = report("bad state");
        assertEquals("java|testgame|android|robolectric", of(p::get, "env", "gn", "os", "MODEL"));
    }

    @Test
    public void reportsKeptWhileTheHostIsClosedGoWithNativeDumpsAtTheNextStart() throws Exception {
        // With the crash host closed, the report is kept as a single .log file in the SD card
        // path.
        GameHosts.crashOpen = false;
        ask("submitBug", "{\"content\":\"&name=kept\"}");
        File dir = new File(ask("getSDCardPath"));
        Loop.until(() -> dir.list((d, n) -> n.endsWith(".log")).length == 1);
        // A native dump and its logcat, named by the same number, are placed beside it.
        Files.write(new File(dir, "7.dmp").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(dir, "7.logcat").toPath(), "native log".getBytes());
        GameHosts.crashOpen = true;
        // The next start of the game, with the host open again, sends what was kept.
        game.pause().stop();
        game = Robolectric.buildActivity(GameActivity.class).setup();

        // A resent report carries a cts field.
        assertTrue(report("kept").containsKey("cts"));
        LoopbackServer.Received dump = server.received("/crash/index.php").stream().filter(r -> r.body.contains("dmp")).findFirst().get();
        // The dump goes as env cpp, isReissue 1 and dumpfile set to its path.
        assertEquals("cpp|1|" + dir + "/7.dmp", of(dump.params::get, "env", "isReissue", "dumpfile"));
        // Both files' bytes go Base64-encoded in the body: the three bytes written above and the
        // logcat text.
        assertTrue(dump.body.contains("&minidump=AQID\n&"));
        assertTrue(dump.body.contains("&devicelog=bmF0aXZlIGxvZw==\n"));
        // Sent files are renamed with a .sended suffix, and the kept .log is deleted.
        assertTrue(new File(dir, "7.dmp.sended").exists() && new File(dir, "7.logcat.sended").exists());
        Loop.until(() -> dir.list((d, n) -> n.endsWith(".log")).length == 0);
    }

    private File agreement() {
        // The accepted agreement version is stored in this file.
        return new File(game.get().getFilesDir(), "sdk/agreement");
    }

    private static UserAgreementActivity launch() {
        // The host announces version 3 for every launch that follows.
        GameHosts.agreementVersion = "3";
        return Robolectric.buildActivity(UserAgreementActivity.class).setup().get();
    }

    /** The agreement page's URL, once the launcher shows it. */
    private static String page(UserAgreementActivity launcher) {
        WebView page = (WebView) launcher.findViewById("gamesdk_agreement_webview");
        // The page loads only after the version request answers, so this waits for it.
        Loop.until(() -> shadowOf(page).getLastLoadedUrl() != null);
        return shadowOf(page).getLastLoadedUrl();
    }

    private static void startsTheGame(Activity launcher) {
        assertTrue(launcher.isFinishing());
        // The launcher finishes itself and starts the game.
        assertEquals(GameActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewAgreementIsShownAndAcceptingItStartsTheGame() throws Exception {
        UserAgreementActivity launcher = launch();
        // The page comes from the loopback host with pl=test, and the version request carries just
        // two values, test and android.
        assertEquals(LoopbackServer.url() + "/agreement.html?pl=test", page(launcher));
        assertEquals("test|android", String.join("|", server.received("/phone/helper/getagreeversion").get(0).params.values()));
        // Accepting stores the new version, 3, in the agreement file.
        Host.tap("我同意");
        assertEquals("3", new String(Files.readAllBytes(agreement().toPath())));
        startsTheGame(launcher);
    }

    @Test
    public void theAgreementAlreadyAcceptedIsSkipped() throws Exception {
        agreement().getParentFile().mkdirs();
        // A stored 3 equals the host's version, so the launcher skips the page and goes straight
        // on.
        Files.write(agreement().toPath(), "3".getBytes());
        UserAgreementActivity launcher = launch();
        Loop.until(launcher::isFinishing);
        startsTheGame(launcher);
    }

    @Test
    public void refusingTheAgreementAsksThenEndsTheGame() throws Exception {
        UserAgreementActivity launcher = launch();
        page(launcher);
        // Refusing asks for confirmation before anything ends.
        Host.tap("我不同意");
        assertTrue(Host.shows("是否退出游戏?"));
        // Confirming ends in System.exit(0), seen here as a SecurityException; the launcher
        // finishes and starts nothing.
        assertEquals("System.exit(0)", assertThrows(SecurityException.class, () -> Host.tap("退出游戏")).getMessage());
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void deviceAndIdentityQueries() throws Exception {
        Activity a = game.get();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(a.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        // Android reads Settings.System's ANDROID_ID from Settings.Secure; Robolectric keeps them apart
        Settings.System.putString(a.getContentResolver(), Settings.System.ANDROID_ID, "9774d56d682e549c");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 << 20 bytes is 3145728; getMemoryInfo answers 3072, the same amount in KB.
        memory.availMem = 3 << 20;
        shadowOf(a.getSystemService(ActivityManager.class)).setMemoryInfo(memory);

        // Throws unless the answer parses as a standard UUID.
        UUID.fromString(ask("getUuid"));
        assertEquals("356938035643809", ask("getIMEI"));
        assertEquals("356938035643809||9774d56d682e549c", answer("getExtraStat", "IMEI", "OAID", "android_id"));
        assertEquals("robolectric|com.platform.sdklib", answer("getDeviceInfo", "MODEL", "packagename"));
        assertEquals("3072", new JSONObject(ask("getMemoryInfo")).get("availMem"));
        // 320 x 470 is Robolectric's default display size, with errornu 0.
        assertEquals("320|470|0", answer("getResolution", "width", "height", "errornu"));
        assertEquals(24, new JSONObject(ask("getDeviceFeature")).get("statusBarHeight"));
        String zone = TimeZone.getDefault().getID();
        assertEquals("US|USD|" + zone, answer("getLocaleInfo", "Country", "CurrencyCode", "TimeZoneID"));
        assertEquals(zone, ask("getLocaleCountryCode"));
    }

    @Test
    public void pathsFilesStoredValuesAndBrightness() throws Exception {
        Activity a = game.get();
        String files = a.getFilesDir().getAbsolutePath();
        // Both path calls answer the app's files directory.
        assertEquals(files + "|" + files, ask("getFilesDir") + "|" + ask("getWritablePath"));
        // The name follows the OBB pattern main.<version>.<package>.obb under external storage,
        // with version 1 here.
        assertEquals(Environment.getExternalStorageDirectory() + "/Android/obb/com.platform.sdklib/main.1.com.platform.sdklib.obb",
                ask("generateSaveFileName"));
        File save = new File(files, "save.dat");
        Files.write(save.toPath(), "level=3".getBytes());
        // File contents come back Base64-encoded with Android's default flags.
        assertEquals(Base64.encodeToString("level=3".getBytes(), Base64.DEFAULT), ask("getFileData", "{\"filename\":\"" + save + "\"}"));
        assertEquals(WebSettings.getDefaultUserAgent(a), ask("getStringForKey", "{\"key\":\"BTWebViewDefalutWebUserAgent\"}"));
        // checkMethod answers 0 for a method the SDK has and 1 for one it lacks.
        assertEquals("0|1", ask("checkMethod", "{\"funcName\":\"getUserInformation\"}") + "|" + ask("checkMethod", "{\"funcName\":\"fly\"}"));

        Settings.System.putInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        // 51 in the system's 0 to 255 brightness range reads as 51 / 255 = 0.2.
        assertEquals("0.2", ask("getMainScreenBrightness"));
        ask("setMainScreenBrightness", "{\"brightness\":\"3\"}");
        // A requested 3 reads back as 1.0, the top of the range.
        assertEquals("1.0", ask("getMainScreenBrightness"));
    }

    @Test
    public void memoryWarningsReachTheGame() {
        game.get().onLowMemory();
        idle();
        // onLowMemory sends ActionType 13 with isSystemWarning 1.
        assertEquals("13|1", last("ActionType", "isSystemWarning"));
        game.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        idle();
        // A critical trim sends ActionType 13 with the device's total memory.
        String low = "13|" + PlatformUtil.getTotalMemory();
        assertEquals(low, last("ActionType", "memoryTotal"));
        // Cleared so the wait below sees only the minute check's own callback.
        NativeGame.messages.clear();
        BaseSdk.timeI = 59; // a minute in front, with no free memory
        Loop.until(() -> Host.lastCallBack() != null);
        assertEquals(low, last("ActionType", "memoryTotal"));
    }

    @Test
    public void theFloatingButtonOpensOnTheGameWindow() throws Exception {
        ask("showToolBar");
        ShadowWindowManagerImpl windows = Shadow.extract(game.get().getWindowManager());
        // The newest window view is the floating button; it must carry the game window's token,
        // which places it on that window.
        View button = windows.getViews().get(windows.getViews().size() - 1);
        assertEquals(game.get().getWindow().getAttributes().token, ((WindowManager.LayoutParams) button.getLayoutParams()).token);
        ask("hideToolBar");
    }

    @Test
    public void aBrowserLinkStartHandsItsParameters() throws Exception {
        game.pause().stop();
        // Restarts the game from a browser link; handleUrlCallBack then hands the link's query
        // values, server=7 and invite=abc, to the game.
        game = Robolectric.buildActivity(GameActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://open?server=7&invite=abc"))).setup();
        ask("handleUrlCallBack");
        assertEquals("26|7|abc", last("ActionType", "server", "invite"));
    }

    @Test
    public void orientationAndNotchChangesReachTheGame() {
        Configuration land = new Configuration(game.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        game.get().onConfigurationChanged(land);
        idle();
        // Landscape is orientation 2 in Configuration, passed on as is.
        assertEquals("98|2", last("ActionType", "orientation"));

        game.pause().stop();
        // The game restarts as a nubia NX606J, and the notch state is checked for that device.
        ShadowBuild.setManufacturer("nubia");
        ShadowBuild.setModel("NX606J");
        game = Robolectric.buildActivity(GameActivity.class).setup();
        // the screenshot is one status bar short: the notch is hidden
        shadowOf(game.get().getWindowManager().getDefaultDisplay()).setRealHeight(470 - 24);
        // Focus is what triggers the notch check, which answers isNotchHide 1 for the shortened
        // height.
        game.get().onWindowFocusChanged(true);
        idle();
        assertEquals("99|1", last("ActionType", "isNotchHide"));
    }

    @Test
    public void sharesTellTheGameWhenDone() throws Exception {
        ask("shareWeixin", "{\"title\":\"join me\"}");
        // Cleared after the first share, so only the second share's result counts.
        NativeGame.messages.clear();
        ask("shareQQ", "{\"title\":\"join me\"}");
        ShadowActivity shadow = shadowOf(game.get());
        // Returning OK from the QQ share screen gives ActionType 11.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("11", last("ActionType"));
    }

    @Test
    public void scanLoginHandsTheRefusalOrTheScannedToken() throws Exception {
        ShadowActivity shadow = shadowOf(game.get());
        String[] camera = {Manifest.permission.CAMERA};
        ask("scan");
        assertArrayEquals(camera, shadow.getLastRequestedPermission().requestedPermissions);
        // Denying the camera gives ActionType 33 with errornu 1.
        game.get().onRequestPermissionsResult(BaseSdk.CODE_FOR_CAMERA, camera, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("33|1", last("ActionType", "errornu"));

        shadowOf(game.get().getApplication()).grantPermissions(camera);
        ask("scan");
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        CaptureActivity screen = Robolectric.buildActivity(CaptureActivity.class, capture).setup().get();
        // The scanned text is a URL; only its newsdk_accessToken value, tk42, reaches the game.
        Host.type("code", "https://example.org/login?newsdk_accessToken=tk42");
        Host.tap("scan");
        // The capture screen's result is passed back by hand to the game's pending request.
        shadow.receiveResult(capture, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        assertEquals("33|0|tk42", last("ActionType", "errornu", "accessToken"));
    }

    @Test
    public void urlsCallsClipboardToastAndQuit() throws Exception {
        ShadowActivity shadow = shadowOf(game.get());
        ask("openUrl", "{\"url\":\"https://example.org/news\"}");
        assertEquals(Uri.parse("https://example.org/news"), shadow.getNextStartedActivity().getData());
        ask("call", "{\"url\":\"10086\"}");
        Intent dial = shadow.getNextStartedActivity();
        // A call request dials straight away, with ACTION_CALL and a tel: URI.
        assertEquals(Intent.ACTION_CALL + " tel:10086", dial.getAction() + " " + dial.getData());
        ask("copyStringToPasteboard", "{\"string\":\" code-77 \"}");
        // The copied string is trimmed of its surrounding spaces.
        assertEquals("code-77", game.get().getSystemService(ClipboardManager.class).getText().toString());
        ask("showMessage", "{\"msg\":\"hello\"}");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // quit finishes the game activity.
        ask("quit");
        assertTrue(game.get().isFinishing());
    }
}

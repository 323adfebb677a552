/*
 * Tests the performance-upload helper against the loopback server, whose PiServer.config sets the
 * switch status and the upload and sample intervals. start builds an Activity, loads the game
 * config, calls PIHelper.onCreate and waits until the config has been fetched once. Time moves
 * forward by idling the main looper, and uploads are counted as requests to /pi/send/. The file
 * also checks the uid lookup in ContentManager and how HttpRequest reports a failed request.
 */
package newsdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.platform.pi.https.HttpRequest;
import com.platform.pi.https.HttpResult;
import com.platform.pi.manager.ContentManager;

import java.time.Duration;

import loopback.LoopbackServer;
import loopback.PiServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.Loop;

@RunWith(RobolectricTestRunner.class)
public class PIHelperTest {
    private LoopbackServer server;

    @Before
    public void setUp() {
        // clear drops requests that earlier tests recorded, so every received count starts at
        // zero.
        server = LoopbackServer.start();
        server.clear();
    }

    @After
    public void tearDown() {
        // Stopping PI and restoring the default config of 60 and 10 keeps the short intervals from
        // carrying over into the next test.
        PIHelper.onDestroy();
        PiServer.config("testgame", "1", 60, 10);
    }

    /** Starts PI as BaseSdk does, with a config of 2 s uploads and 1 s samples, and lets the config arrive. */
    private void start(String status) {
        PiServer.config("testgame", status, 2, 1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GameConfigObject.getInstance().getProperties(activity);
        PIHelper.onCreate(activity);
        // uploads acts as a barrier here: once its request is answered, the config fetch has been
        // handled, and exactly one must have been made.
        uploads();
        assertEquals(1, server.received("/pi/testgame/config/").size());
    }

    private void runFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Requests run one after another, so once a later one is answered every earlier one is handled. */
    private int uploads() {
        // A one-element array lets the listener lambda store the result.
        HttpResult[] done = new HttpResult[1];
        // Any path will do; only the fact that it gets answered matters.
        new HttpRequest(result -> done[0] = result).execute(LoopbackServer.url() + "/settle", "", "GET");
        Loop.until(() -> done[0] != null);
        return server.received("/pi/send/").size();
    }

    @Test
    public void switchedOnUploadsSamplesWithValidSign() throws Exception {
        start("1");
        // Two seconds of looper time makes the first upload due, but it is sent in the background,
        // so the test then waits for it to arrive.
        runFor(2);
        Loop.until(() -> server.received("/pi/send/").size() == 1);
        LoopbackServer.Received upload = server.received("/pi/send/").get(0);
        // The body is expected to carry the game name and a Data object with exactly one keyed
        // sample whose FPS is positive.
        assertTrue(PiServer.signOk(upload));
        JSONObject body = new JSONObject(upload.body);
        assertEquals("testgame", body.getString("GN"));
        JSONObject data = body.getJSONObject("Data");
        assertEquals(1, data.length());
        assertTrue(data.getJSONObject(data.keys().next()).getInt("FPS") > 0);
    }

    @Test
    public void switchedOffUploadsNothing() {
        start("0");
        // Six seconds would cover three 2 s upload periods, yet with status "0" none may be sent.
        runFor(6);
        assertEquals(0, uploads());
    }

    @Test
    public void pausedUploadsStopAndResume() {
        start("1");
        runFor(2);
        Loop.until(() -> server.received("/pi/send/").size() == 1);
        PIHelper.onPause();
        runFor(6);
        int paused = uploads(); // an upload already due may still send what came before the pause
        // A second 6 s window while paused must add no upload beyond the count taken after the
        // first.
        runFor(6);
        assertEquals(paused, uploads());
        PIHelper.onResume();
        runFor(2);
        // After resume, the next 2 s period adds exactly one upload.
        Loop.until(() -> server.received("/pi/send/").size() == paused + 1);
    }

    @Test
    public void resumeWhileAnUploadIsDueKeepsOneUploadLoop() {
        start("1");
        // Pause and resume happen 1 s into a 2 s period, while an upload is still due; a second
        // upload loop would show up as an extra upload within the next 2 s.
        runFor(1);
        PIHelper.onPause();
        PIHelper.onResume();
        runFor(2);
        assertEquals(1, uploads());
    }

    @Test
    public void uidIsLookedUpForTheAskedPackage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Installs another package with uid 12345 in the shadow package manager, so the lookup
        // must use the package it is asked about rather than the caller's.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.game";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.uid = 12345;
        shadowOf(activity.getPackageManager()).installPackage(other);
        ContentManager cm = ContentManager.getInstance();
        cm.setContext(activity);
        assertEquals(12345, cm.getUidByPackageName("com.other.game"));
        // The pid lookup's result is not used; the uid lookup after it must still return this
        // app's own uid.
        cm.getPidByPackageName(activity.getPackageName());
        assertEquals(activity.getApplicationInfo().uid, cm.getUidByPackageName(activity.getPackageName()));
    }

    @Test
    public void failedRequestReachesListenerOnMainThread() {
        Object[] got = new Object[2];
        // got[1] records which thread the listener ran on.
        new HttpRequest(result -> {
            got[0] = result;
            got[1] = Thread.currentThread();
        }).execute(LoopbackServer.url() + "/no/such/path", "", "GET");
        Loop.until(() -> got[0] != null);
        // An unknown path must give a code other than TASK_RESULT_OK, and the listener must still
        // be called on the main thread.
        assertNotEquals(HttpResult.TASK_RESULT_OK, ((HttpResult) got[0]).code);
        assertSame(Looper.getMainLooper().getThread(), got[1]);
    }
}

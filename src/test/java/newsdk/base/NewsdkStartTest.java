/*
 * Drives the game Activity under Robolectric and calls SDK jobs by name through Host, then checks
 * the JSON callbacks that reach the game. Each test starts from Host.prepare and a set-up
 * GameActivity, and the main looper is idled so work posted during startup has run. Callbacks are
 * told apart by their ActionType string: 1 for initialize, 2 for login, 8 for logout, 6 for pay,
 * 21 for user information and 7 for exit. Some jobs, such as isLogined, return their answer
 * directly from Host.call instead of through a callback.
 */
package newsdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import example.GameActivity;
import example.Host;
import game.NativeGame;
import loopback.LoopbackServer;
import newsdk.test.dispatcher.SDKDispatcherTest;
import testsupport.Loop;

/** The newsdk host path: the game's Activity starts the SDK and calls the test dispatcher's jobs by name. */
@RunWith(RobolectricTestRunner.class)
public class NewsdkStartTest {
    private LoopbackServer server;
    private ActivityController<GameActivity> game;

    @Before
    public void start() {
        // Keeps the loopback server that Host.prepare returns, so the pay test can read the
        // requests it recorded.
        server = Host.prepare();
        game = Robolectric.buildActivity(GameActivity.class).setup();
        // Without this idle, work the Activity posts while starting the SDK might not have run
        // before the first assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startCreatesTheDispatcherAndForwardsTheLifecycle() throws Exception {
        assertTrue(BaseSdk.instances instanceof SDKDispatcherTest);
        assertSame(game.get(), BaseSdk.instances.gameactivity);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The wake lock is still held right after pause and is released only once the looper runs,
        // so the release is posted to the main thread rather than done inside onPause.
        game.pause();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Resume likewise takes the wake lock back only after the looper is idled.
        game.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void initializeAnswersWithLoginAndPayType() throws Exception {
        Host.call("initialize", new JSONObject());
        JSONObject back = Host.lastCallBack();
        assertEquals("1", back.getString("ActionType"));
        assertEquals("1", back.getString("hasLogin"));
        assertEquals("3", back.getString("supportPayType"));
    }

    @Test
    public void loginThroughTheDialogThenLogout() throws Exception {
        Host.call("login", new JSONObject());
        // The typed name is made only of letters and digits, so it is accepted, and both uid and
        // qid echo it back.
        Host.type("test01", "player7");
        Host.tap("login");
        JSONObject back = Host.lastCallBack();
        assertEquals("2", back.getString("ActionType"));
        assertEquals("player7", back.getString("uid"));
        assertEquals("player7", back.getString("qid"));
        assertFalse(back.getString("token").isEmpty());
        // isLogined gives its state as the return value of the call, "1" while logged in and "0"
        // after logout.
        assertEquals("1", Host.call("isLogined", new JSONObject()));

        Host.call("logout", new JSONObject());
        assertEquals("8", Host.lastCallBack().getString("ActionType"));
        assertEquals("0", Host.call("isLogined", new JSONObject()));
    }

    @Test
    public void aRejectedLoginNameShowsTheToastAndSendsNothing() throws Exception {
        Host.call("login", new JSONObject());
        // The underscore makes the name fail the letters-and-digits check.
        Host.type("test01", "player_7");
        Host.tap("login");
        assertEquals("请输入1-16位字母数字组合", ShadowToast.getTextOfLatestToast());
        // The rejected name sends no message to the game, and the dialog stays open, as the
        // password label still shows.
        assertTrue(NativeGame.messages.isEmpty());
        assertTrue(Host.shows("password:"));
    }

    @Test
    public void payPostsTheOrderToTheExchangeHostAndCancelFails() throws Exception {
        // Pointing the host at the loopback server makes the exchange request land where the test
        // can read it.
        Host.call("initialize", new JSONObject().put("host", LoopbackServer.url()));
        // WebInfo is a JSON string nested in the order; its id is expected back as the
        // babel_orderid parameter of the exchange request.
        JSONObject order = new JSONObject().put("WebInfo", new JSONObject().put("id", "order-9").toString()).put("ProductPrice", "6");
        Host.call("pay", order);
        Host.tap("微信支付");
        JSONObject back = Host.lastCallBack();
        assertEquals("6", back.getString("ActionType"));
        assertEquals("0", back.getString("errornu"));
        // The exchange post happens in the background, so the test waits for it for at most 10 s.
        Loop.until(() -> !server.received("/phone/exchange/testa/testgame/android").isEmpty());
        assertEquals("order-9", server.received("/phone/exchange/testa/testgame/android").get(0).params.get("babel_orderid"));

        // Cancelling the same order still answers with ActionType 6, but errornu is "1" instead of
        // "0".
        Host.call("pay", order);
        Host.tap("cancel");
        assertEquals("6", Host.lastCallBack().getString("ActionType"));
        assertEquals("1", Host.lastCallBack().getString("errornu"));
    }

    @Test
    public void userInformationAndTheDialogs() throws Exception {
        Host.call("getUserInformation", new JSONObject());
        assertEquals("21", Host.lastCallBack().getString("ActionType"));
        Host.call("enterUserCenter", new JSONObject());
        assertTrue(Host.shows("用户中心"));
        Host.tap("cancel");
        Host.call("sendInformationToPlatform", new JSONObject().put("Type", "0").put("UID", "u1"));
        assertTrue(Host.shows("send information"));
    }

    @Test
    public void theBackKeyAsksToExitAndTellsTheGame() throws Exception {
        // The back key is sent straight to the wrapper, and the confirmation dialog appears only
        // after the looper runs.
        SDKWrapper.getShare().onKeyDown(KeyEvent.KEYCODE_BACK);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.shows("确认退出游戏"));
        // Confirming the exit is expected to throw SecurityException, and the exit callback with
        // ActionType 7 must already have been sent by then.
        assertThrows(SecurityException.class, () -> Host.tap("确定"));
        assertEquals("7", Host.lastCallBack().getString("ActionType"));
    }
}

/*
 * Drives the platform's payment flow and its post-login subscription check in Robolectric against
 * the loopback server. Each pay test logs in through the PlatformActivity screens and starts a
 * purchase of GOLD. It then checks the status given to the pay callback, the purchase reports the
 * server received, and the developer payload the billing object keeps for the product. The last
 * two tests watch the notification manager, whose contents depend on the server's getuserextra
 * reply.
 */
package com.branefen.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;

import com.branefen.activity.PlatformActivity;
import com.branefen.bean.PayInfo;
import com.branefen.bean.UserInfo;
import com.branefen.google.Subscription;
import com.google.android.gms.billing.bean.GoogleBillingResult;
import com.google.android.gms.billing.listener.GoogleBillingListener;
import com.platform.sdk.facebook.BTFacebookLogin;
import com.platform.sdk.google.BTGoogleSDK;
import com.platform.sdklib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import loopback.BranefenServer;
import loopback.LoopbackServer;
import testsupport.Loop;

/** Paying through GamePlatform with the billing stand-in, and the subscription notice after login. */
@RunWith(RobolectricTestRunner.class)
public class GamePlatformPayTest {
    /**
     * EXCHANGE is the path purchase reports arrive on. Tests count its requests before acting and
     * index from that count, so earlier traffic is ignored.
     */
    static final String GOLD = "com.platform.sdklib.gold60", EXCHANGE = "/sdk/sdkexchange/google/" + BranefenServer.APP_ID + "/android";
    final LoopbackServer server = LoopbackServer.start();
    final GamePlatform platform = GamePlatform.getInstance();
    final List<Integer> results = new ArrayList<>();
    final List<UserInfo> logins = new ArrayList<>();
    Activity game;
    PlatformActivity shown;

    @Before
    public void init() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        platform.initSDK(game, GamePlatformTest.dev());
        // Clearing the user means each test starts with its own login.
        platform.setUser(null);
    }

    /**
     * Each poll advances the main looper by 100 ms so posted and delayed work runs, then re-checks
     * the condition.
     */
    void until(BooleanSupplier condition) {
        Loop.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /**
     * Only the latest dialog is checked, and only while it is showing; otherwise the id is looked
     * up in the current PlatformActivity, so shown must be set first.
     */
    View find(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return v != null ? v : shown.findViewById(id);
    }

    void tap(int id) {
        // The wait covers screens that change asynchronously after earlier clicks; performClick
        // must report a handled click.
        until(() -> find(id) != null && find(id).isShown());
        assertTrue(find(id).performClick());
    }

    void open() {
        // getNextStartedActivity consumes the intent the platform last started from game, so open
        // must follow the call that starts the screen, once per screen.
        shown = Robolectric.buildActivity(PlatformActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    /** Logs in after accepting the agreement: as a guest, or with a new Facebook account. */
    UserInfo login(boolean guest) {
        // A nanoTime-based name makes every non-guest login a new account on the server.
        BTFacebookLogin.account = "fb" + System.nanoTime();
        platform.login(game, (status, msg, way, user) -> logins.add(user));
        open();
        // Both agreement boxes are ticked before enter is tapped.
        tap(R.id.gamesdk_id_protocol_left);
        tap(R.id.gamesdk_id_protocol_right);
        tap(R.id.gamesdk_id_protocol_enter);
        tap(guest ? R.id.gamesdk_id_login_guest : R.id.gamesdk_id_login_facebook);
        if (guest) {
            // The guest path shows an alert that must be answered with its negative button before
            // the login completes.
            tap(R.id.gamesdk_alert_negative);
        }
        until(() -> !logins.isEmpty());
        // Only the first callback is returned, since each test logs in once.
        return logins.get(0);
    }

    void pay() {
        PayInfo info = new PayInfo();
        info.setProductId(GOLD);
        info.setSkuType("inapp");
        // This server id becomes the last part of the developer payload, as the guest test checks.
        info.setServerId("1000001");
        info.setProductType("1");
        info.setAmount(60);
        info.setExt("e1");
        platform.pay(game, info, (status, payInfo) -> results.add(status));
    }

    @Test
    public void guestIsAskedToBindFirstAndTheUnpaidPurchaseGives2() {
        UserInfo guest = login(true);
        pay();
        // Paying as a guest starts another PlatformActivity. Closing it without binding is
        // expected to end the payment with status 2.
        open();
        tap(R.id.gamesdk_id_template_close);
        until(() -> !results.isEmpty());
        assertEquals(Integer.valueOf(2), results.get(0));
        // The order was still created: the latest createorder request must carry GOLD as
        // product_id.
        assertEquals(GOLD, server.received("/sdk/createorder").get(server.received("/sdk/createorder").size() - 1).params.get("product_id"));
        String payload = platform.getGoogleSDK().readDeveloperPayload(GOLD);
        // The payload expected is 23 digits, the guest's token and the server id joined by
        // underscores, for example 23 digits, then _, the token, then _1000001. It is still stored
        // because nothing was paid.
        assertTrue(payload, payload.matches("\\d{23}_" + guest.getToken() + "_1000001"));
    }

    @Test
    public void aPurchaseTheTestPaidIsPostedConsumedAndConfirmed() {
        login(false);
        int before = server.received(EXCHANGE).size();
        // markPaid is set before pay, so this purchase is expected to complete with status 0.
        platform.getGoogleSDK().markPaid(GOLD);
        pay();
        until(() -> !results.isEmpty());
        assertEquals(Integer.valueOf(0), results.get(0));
        List<LoopbackServer.Received> sent = server.received(EXCHANGE);
        // Exactly two reports follow, purchasepost then purchaseconfirm. A cleared payload for
        // GOLD shows the purchase was finished.
        assertEquals(before + 2, sent.size());
        assertEquals("purchasepost", sent.get(before).params.get("action"));
        assertEquals("purchaseconfirm", sent.get(before + 1).params.get("action"));
        assertNull(platform.getGoogleSDK().readDeveloperPayload(GOLD));
    }

    @Test
    public void aPurchasePaidLateIsConfirmedAtTheNextInit() {
        UserInfo user = login(false);
        // This first pay ends without payment. The test then completes the purchase directly on
        // the billing object with the saved payload, so only a later init can confirm it.
        pay();
        until(() -> !results.isEmpty());
        BTGoogleSDK billing = platform.getGoogleSDK();
        String payload = billing.readDeveloperPayload(GOLD);
        billing.markPaid(GOLD);
        // The listeners are empty because the outcome is checked through the server's requests,
        // not here.
        billing.pay(GOLD, "inapp", payload, new GoogleBillingListener() {
            public void onSuccess(GoogleBillingResult result) {
            }

            public void onFailed(GoogleBillingResult result) {
            }
        });
        int before = server.received(EXCHANGE).size();
        // Re-initialising is expected to send purchaseconfirm with the payload's first 23
        // characters as sdk_order_id, plus the user's token and server id, and then clear the
        // payload.
        platform.initSDK(game, GamePlatformTest.dev());
        until(() -> billing.readDeveloperPayload(GOLD) == null);
        Map<String, String> confirm = server.received(EXCHANGE).get(before).params;
        assertEquals("purchaseconfirm", confirm.get("action"));
        assertEquals(payload.substring(0, 23), confirm.get("sdk_order_id"));
        assertEquals(user.getToken(), confirm.get("token"));
        assertEquals("1000001", confirm.get("serverid"));
        // The late confirmation does not call the pay callback a second time.
        assertEquals(1, results.size());
    }

    @Test
    public void theSubscriptionNoticeIsPostedOnlyWhenTheServerSaysNotify1() {
        int before = server.received("/sdk/getuserextra").size();
        UserInfo user = login(false);
        ShadowNotificationManager notices = shadowOf(game.getSystemService(NotificationManager.class));
        // After the login's getuserextra request arrives, another 500 ms gives any notice time to
        // appear before asserting that none did.
        until(() -> server.received("/sdk/getuserextra").size() > before);
        long settled = System.currentTimeMillis() + 500;
        until(() -> System.currentTimeMillis() > settled);
        assertEquals(0, notices.size());
        // From here the server reports the vipmonth subscription for this user, and
        // Subscription.get asks again; exactly one notice is then expected.
        BranefenServer.holdSubscription(user.getUserName(), "com.platform.sdklib.vipmonth");
        Subscription.getInstance().get(game);
        until(() -> notices.size() == 1);
        // The notice has id 1, and its intent must open the store's subscription page for that SKU
        // and package and be immutable.
        Notification notice = notices.getNotification(1);
        assertEquals("https://play.google.com/store/account/subscriptions?sku=com.platform.sdklib.vipmonth&package=com.platform.sdklib",
                shadowOf(notice.contentIntent).getSavedIntent().getDataString());
        assertTrue(shadowOf(notice.contentIntent).isImmutable());
    }

    @Test
    public void aReplyWithoutTheSubscriptionPostsNothing() {
        // The reply carries only the error fields. The finally block calls BranefenServer.register
        // so this reply does not outlast the test, even when a wait fails.
        server.register("/sdk/getuserextra", r -> "{\"errornu\":0,\"errordesc\":\"\"}");
        try {
            int before = server.received("/sdk/getuserextra").size();
            login(false);
            until(() -> server.received("/sdk/getuserextra").size() > before);
            long settled = System.currentTimeMillis() + 500;
            until(() -> System.currentTimeMillis() > settled);
        } finally {
            BranefenServer.register(server);
        }
        assertEquals(0, shadowOf(game.getSystemService(NotificationManager.class)).size());
    }
}

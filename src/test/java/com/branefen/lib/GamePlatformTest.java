/*
 * Exercises the platform's public calls in Robolectric against the loopback server: init, login,
 * logout, binding, the agreement and the user centre. Each test calls a platform method, builds
 * the PlatformActivity it starts with open, and drives its views through the find, await and tap
 * helpers. It then checks the login callback entries, the requests the server received, toasts,
 * and saved preferences or database rows. Interactions always follow the same order: call the
 * platform, open, then act on views.
 */
package com.branefen.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.branefen.activity.PlatformActivity;
import com.branefen.bean.DevInfo;
import com.branefen.bean.UserInfo;
import com.branefen.callback.LoginCallBack;
import com.branefen.db.DBOpenHelper;
import com.branefen.utils.Urls;
import com.branefen.utils.Utils;
import com.platform.main.sdk.StoreSdkTest;
import com.platform.sdk.facebook.BTFacebookLogin;
import com.platform.sdk.google.BTGoogleSDK;
import com.platform.sdklib.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import loopback.BranefenServer;
import loopback.LoopbackServer;
import testsupport.Loop;

/** The game's calls into GamePlatform, against the loopback login server. */
@RunWith(RobolectricTestRunner.class)
public class GamePlatformTest {
    final LoopbackServer server = LoopbackServer.start();
    final GamePlatform platform = GamePlatform.getInstance();
    /**
     * Each entry is {status, login way, user}; lastLogin and the tests read it by index.
     */
    final List<Object[]> logins = new ArrayList<>();
    final LoginCallBack onLogin = (status, msg, way, user) -> logins.add(new Object[]{status, way, user});
    final List<Object> results = new ArrayList<>();
    /**
     * A run-specific suffix for account names. For nanoTime 123456789012 the remainder is
     * 56789012, written in base 36, which gives at most six characters.
     */
    final String unique = Long.toString(System.nanoTime() % 100000000L, 36);
    Activity game;
    PlatformActivity shown;

    @Before
    public void init() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        platform.initSDK(game, dev());
        // Clearing the user makes every test start logged out.
        platform.setUser(null);
    }

    /**
     * The app id, key and media id match the server's constants.
     * anAgreementErrorStillOpensTheLoginChoices changes the key to provoke a sign error.
     */
    static DevInfo dev() {
        DevInfo dev = new DevInfo();
        dev.setAppId(BranefenServer.APP_ID);
        dev.setAppKey(BranefenServer.APP_KEY);
        dev.setMediaId(BranefenServer.MEDIA_ID);
        return dev;
    }

    void until(BooleanSupplier condition) {
        Loop.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    PlatformActivity open() {
        return shown = Robolectric.buildActivity(PlatformActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    /**
     * Shown dialogs are searched newest first, skipping dismissed ones, so a view in the top
     * dialog wins over one with the same id lower down or in the activity.
     */
    View find(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View v = dialogs.get(i).isShowing() ? dialogs.get(i).findViewById(id) : null;
            if (v != null) {
                return v;
            }
        }
        return shown.findViewById(id);
    }

    View await(int id) {
        // The view must both exist and be shown, because screens switch asynchronously after
        // clicks and server replies.
        until(() -> find(id) != null && find(id).isShown());
        return find(id);
    }

    void tap(int id) {
        assertTrue(await(id).performClick());
    }

    void type(int id, String text) {
        ((TextView) await(id)).setText(text);
    }

    String text(int id) {
        return ((TextView) await(id)).getText().toString();
    }

    void agree() {
        // The enter button must be disabled before either box is ticked.
        assertFalse(await(R.id.gamesdk_id_protocol_enter).isEnabled());
        tap(R.id.gamesdk_id_protocol_left);
        tap(R.id.gamesdk_id_protocol_right);
        tap(R.id.gamesdk_id_protocol_enter);
    }

    Object[] lastLogin(int count) {
        // The wait is for exactly count entries; if more callbacks arrive first, the condition
        // never holds.
        until(() -> logins.size() == count);
        return logins.get(count - 1);
    }

    /** Logs in with a new Facebook account, the agreement accepted. */
    UserInfo facebookUser() {
        // The account name comes back as part of the token the server receives, as
        // facebookAndGoogleLogInWithTheirTokens checks.
        BTFacebookLogin.account = "fb" + unique;
        platform.login(game, onLogin);
        open();
        agree();
        tap(R.id.gamesdk_id_login_facebook);
        return (UserInfo) lastLogin(1)[2];
    }

    /** Types the code the server sent there, then the password: the new account logs in. */
    void registersWithTheCodeSentTo(String address, String name) {
        // The server records the code it sent to each address. Register is tapped once after the
        // code and again after the password pair.
        until(() -> BranefenServer.sentTo(address) != null);
        type(R.id.gamesdk_id_accountregister_vcode, BranefenServer.sentTo(address));
        tap(R.id.gamesdk_id_accountregister_register);
        type(R.id.gamesdk_id_accountregister_password, "secret123");
        type(R.id.gamesdk_id_accountregister_repassword, "secret123");
        tap(R.id.gamesdk_id_accountregister_register);
        Object[] login = lastLogin(1);
        // A registration ends in a username login for the new name.
        assertEquals("loginWayUserName", login[1]);
        assertEquals(name, ((UserInfo) login[2]).getUserName());
    }

    LoopbackServer.Received lastRequest(String action) {
        // Requests are scanned newest first, and null is returned when no sdklogin request has
        // that action. lastSent and passwordPosted dereference the result, so they need such a
        // request.
        List<LoopbackServer.Received> sent = server.received("/sdk/sdklogin");
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).params.get("action"))) {
                return sent.get(i);
            }
        }
        return null;
    }

    Map<String, String> lastSent(String action) {
        return lastRequest(action).params;
    }

    /** The last request of that action carried the password in a POST form body. */
    void passwordPosted(String action, String password) {
        assertEquals("POST", lastRequest(action).method);
        // The password must be in the raw form body of a POST.
        assertTrue(lastRequest(action).body.contains("password=" + password));
    }

    /** The user centre's web view, for a new Facebook user. */
    WebView userCentre() {
        facebookUser();
        platform.enterUserCenter(code -> results.add(code), new JSONObject());
        open();
        return (WebView) await(R.id.gamesdk_webview);
    }

    /** What the web page's file chooser receives when the picker answers with data. */
    Object picked(WebView web, Intent data) {
        // value starts as a marker string, so a null delivered by the chooser can be told apart
        // from no delivery at all.
        Object[] value = {"nothing"};
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> value[0] = uris, null);
        // The chooser must have started an activity for result. Answering it with RESULT_OK and
        // data delivers the pick to the callback.
        shadowOf(shown).receiveResult(shadowOf(shown).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        return value[0];
    }

    static String get(String url) throws Exception {
        // Fetches a page straight from the loopback server, outside the WebView.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void initReadsTheServerUrlsAndSyncsTheClock() {
        int before = server.received("/sdk/gettime").size();
        // A separate instance is initialised, but Urls holds static fields, so the assertions see
        // what this init loaded.
        new GamePlatform().initSDK(game, dev());
        assertEquals(LoopbackServer.url() + "/sdk/", Urls.BASE_LOGIN_URL);
        assertEquals(LoopbackServer.url() + "/user/", Urls.WEB_BASE_LOGIN_URL);
        // The clock request may arrive after initSDK returns, so it is awaited rather than
        // asserted at once.
        until(() -> server.received("/sdk/gettime").size() > before);
    }

    @Test
    public void guestLoginAfterTheAgreementThenTheSavedUserLogsInByCookie() {
        platform.login(game, onLogin);
        open();
        agree();
        tap(R.id.gamesdk_id_login_guest);
        tap(R.id.gamesdk_alert_negative);
        Object[] login = lastLogin(1);
        UserInfo guest = (UserInfo) login[2];
        assertEquals(0, login[0]);
        assertEquals("loginWayGuest", login[1]);
        assertEquals(1, guest.getType());
        assertEquals(guest.getUserName(), lastSent("passlogin").get("username"));
        // The guest's password is generated by the client, so only that it travelled in a POST
        // body is checked.
        passwordPosted("passlogin", lastSent("passlogin").get("password"));
        assertTrue(shown.isFinishing());

        // The second login uses the saved guest: it signs in by cookie and shows a screen with the
        // bind buttons, and closing that screen still reports the login.
        platform.login(game, onLogin);
        open();
        await(R.id.gamesdk_id_bind_google);
        tap(R.id.gamesdk_id_template_close);
        login = lastLogin(2);
        assertEquals("loginWayGuest", login[1]);
        assertEquals(guest.getUserName(), ((UserInfo) login[2]).getUserName());
        assertEquals(guest.getCookie(), lastSent("cookielogin").get("cookie"));
    }

    @Test
    public void refusingTheAgreementGivesMinus3AndClosingGivesMinus2() {
        platform.login(game, onLogin);
        open();
        // Closing before the agreement is accepted reports -3.
        tap(R.id.gamesdk_id_template_close);
        assertEquals(-3, lastLogin(1)[0]);
        assertTrue(shown.isFinishing());

        platform.login(game, onLogin);
        open();
        agree();
        tap(R.id.gamesdk_id_login_panda);
        await(R.id.gamesdk_id_accountlogin_dologin);
        // Back from the account screen returns to the login choices. Closing there, after
        // accepting, reports -2 with no user.
        shown.onBackPressed();
        await(R.id.gamesdk_id_login_guest);
        tap(R.id.gamesdk_id_template_close);
        assertEquals(-2, lastLogin(2)[0]);
        assertNull(lastLogin(2)[2]);
    }

    @Test
    public void emailRegistrationLogsInAndAfterLogoutTheSavedAccountLogsIn() {
        String name = "mail" + unique, mail = name + "@example.com";
        platform.login(game, onLogin);
        open();
        agree();
        tap(R.id.gamesdk_id_login_panda);
        tap(R.id.gamesdk_id_accountlogin_reg);
        tap(R.id.gamesdk_reg_email);
        type(R.id.gamesdk_id_accountregister_username, name);
        type(R.id.gamesdk_id_accountregister_email, mail);
        tap(R.id.gamesdk_id_accountregister_getcode);
        registersWithTheCodeSentTo(mail, name);
        // emailcheck carried the name, and emailreg posted the chosen password.
        assertEquals(name, lastSent("emailcheck").get("username"));
        passwordPosted("emailreg", "secret123");

        // The callback has run by the time logout returns, and the user is cleared.
        platform.logout(game, () -> results.add("out"));
        assertEquals(1, results.size());
        assertNull(platform.getUser());
        // The request count shows that opening the account screen only fills in the saved name,
        // and that a too-short name is rejected locally without a request.
        int cookieLogins = server.received("/sdk/sdklogin").size();
        platform.login(game, onLogin);
        open();
        tap(R.id.gamesdk_id_login_panda);
        assertEquals(cookieLogins, server.received("/sdk/sdklogin").size());
        assertEquals(name, text(R.id.gamesdk_id_accountlogin_username));
        type(R.id.gamesdk_id_accountlogin_username, "short");
        tap(R.id.gamesdk_id_accountlogin_dologin);
        assertEquals(game.getString(R.string.gamesdk_string_username_error), ShadowToast.getTextOfLatestToast());
        assertEquals(cookieLogins, server.received("/sdk/sdklogin").size());
        type(R.id.gamesdk_id_accountlogin_username, name);
        type(R.id.gamesdk_id_accountlogin_password, "wrong123");
        tap(R.id.gamesdk_id_accountlogin_dologin);
        // The server's message appears as a toast, and no login callback or user results.
        until(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, logins.size());
        assertNull(platform.getUser());
        type(R.id.gamesdk_id_accountlogin_password, "secret123");
        tap(R.id.gamesdk_id_accountlogin_dologin);
        assertEquals(name, ((UserInfo) lastLogin(2)[2]).getUserName());
    }

    @Test
    public void accountLoginPostsThePassword() {
        platform.login(game, onLogin);
        open();
        agree();
        tap(R.id.gamesdk_id_login_panda);
        type(R.id.gamesdk_id_accountlogin_username, "nobody" + unique);
        type(R.id.gamesdk_id_accountlogin_password, "secret123");
        tap(R.id.gamesdk_id_accountlogin_dologin);
        until(() -> "no such user".equals(ShadowToast.getTextOfLatestToast()));
        passwordPosted("passlogin", "secret123");
    }

    @Test
    public void deletingASavedAccountInTheScrolledListDeletesThatAccount() {
        DBOpenHelper db = DBOpenHelper.getInstace(game);
        // 30 saved accounts make the drop-down list long enough to scroll.
        for (int i = 0; i < 30; i++) {
            UserInfo user = new UserInfo();
            user.setUserName("saved" + i + unique);
            user.setPassWord("secret123");
            db.insertUser(user);
        }
        db.cancelDefaultUser();
        platform.login(game, onLogin);
        open();
        agree();
        tap(R.id.gamesdk_id_login_panda);
        tap(R.id.gamesdk_id_accountlogin_drop);
        ListView list = (ListView) shadowOf(game.getApplication()).getLatestPopupWindow().getContentView();
        // After scrolling, the row is the last visible child, so its child index differs from its
        // adapter position. The account removed must be the one shown in that row.
        list.setSelection(25);
        until(() -> list.getFirstVisiblePosition() > 0);
        View row = list.getChildAt(list.getChildCount() - 1);
        String name = ((TextView) row.findViewById(R.id.gamesdk_id_drap_text)).getText().toString();
        assertTrue(row.findViewById(R.id.gamesdk_id_drap_close).performClick());
        tap(R.id.gamesdk_alert_negative);
        List<UserInfo> left = db.selectGeneralUser();
        // Exactly one of the 30 is gone, and no remaining account has the deleted name.
        assertEquals(29, left.size());
        for (UserInfo user : left) {
            assertNotEquals(name, user.getUserName());
        }
    }

    @Test
    public void anAgreementErrorStillOpensTheLoginChoices() {
        DevInfo dev = dev();
        // A key that differs from the server's makes the agreement request fail with sign error,
        // yet the login choices must still appear.
        dev.setAppKey("another-key");
        platform.initSDK(game, dev);
        platform.login(game, onLogin);
        open();
        await(R.id.gamesdk_id_login_guest);
        assertEquals("sign error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneRegistrationTakesTheChosenCountryCode() {
        String name = "tel" + unique;
        platform.login(game, onLogin);
        open();
        agree();
        tap(R.id.gamesdk_id_login_panda);
        tap(R.id.gamesdk_id_accountlogin_reg);
        tap(R.id.gamesdk_reg_phone);
        tap(R.id.gamesdk_id_country_code_select);
        ListView list = (ListView) await(R.id.gamesdk_country_code_list);
        // The country at position 3 is expected to set the area code to +81.
        list.performItemClick(null, 3, 3);
        assertEquals("+81", text(R.id.gamesdk_id_areacode));
        type(R.id.gamesdk_id_accountregister_username, name);
        type(R.id.gamesdk_id_phonenumber, "9012345678");
        tap(R.id.gamesdk_id_accountregister_getcode);
        // The code is looked up under the area code and the number joined by a space.
        registersWithTheCodeSentTo("+81 9012345678", name);
        assertEquals("+81", lastSent("mobileregaccount").get("areaCode"));
    }

    @Test
    public void facebookAndGoogleLogInWithTheirTokens() {
        UserInfo user = facebookUser();
        assertEquals("loginWayFacebook", logins.get(0)[1]);
        assertEquals(2, user.getType());
        // The server gets the provider tokens as FB. or GG. followed by the account name.
        assertTrue(lastSent("fb").get("fbtoken").startsWith("FB.fb" + unique));

        // logout accepts a null callback.
        platform.logout(game, null);
        BTGoogleSDK.account = "gg" + unique;
        platform.login(game, onLogin);
        open();
        tap(R.id.gamesdk_id_login_google);
        assertEquals("loginWayGoogle", lastLogin(2)[1]);
        assertEquals("GOOGLE", ((UserInfo) lastLogin(2)[2]).getBindSSonType().optString(0));
        assertTrue(lastSent("google").get("token").startsWith("GG.gg" + unique));
    }

    @Test
    public void bindingGoogleReportsSuccess() {
        facebookUser();
        BTGoogleSDK.account = "gg" + unique;
        platform.openBind(game, (status, msg) -> results.add(status));
        open();
        // The bind screen marks the current login way as selected and hides the toggle for this
        // user.
        assertTrue(await(R.id.gamesdk_id_bind_facebook).isSelected());
        assertFalse(find(R.id.gamesdk_bind_toggle).isShown());
        tap(R.id.gamesdk_id_bind_google);
        until(() -> !results.isEmpty());
        assertEquals(0, results.get(0));
        assertEquals("GOOGLE", server.received("/sdk/bindaccount").get(server.received("/sdk/bindaccount").size() - 1).params.get("bind_type"));
        assertTrue(shown.isFinishing());
    }

    @Test
    public void bindPageRemembersDontAskAgainAndCancels() {
        UserInfo guest = new UserInfo();
        guest.setUserName("guest" + unique);
        guest.setType(1);
        platform.setUser(guest);
        // With these arguments the toggle is shown. Tapping it stores today's date under
        // bind_date_ plus the user name.
        platform.openBind(game, 1, false, (status, msg) -> results.add(status));
        open();
        tap(R.id.gamesdk_bind_toggle);
        assertEquals(Utils.getDateStr(), Utils.getSp(game, "bind_date_guest" + unique, ""));
        tap(R.id.gamesdk_id_template_close);
        assertEquals(-2, results.get(0));
    }

    @Test
    public void upgradeToPlatformAccountThroughTheWebPage() throws Exception {
        UserInfo user = facebookUser();
        platform.openBind(game, (status, msg) -> results.add(status));
        open();
        tap(R.id.gamesdk_id_bind_gamepanda);
        WebView web = (WebView) await(R.id.gamesdk_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // The bind page's URL must carry action=upgrade and lead to a form with a newname field.
        assertTrue(url, url.contains("action=upgrade") && get(url).contains("name=\"newname\""));
        String done = get(LoopbackServer.url() + "/user/upgrade?username=" + user.getUserName() + "&token=" + user.getToken()
                + "&newname=up" + unique + "&password=secret123");
        // The page embeds onBind('...'); the 8 skips the length of onBind(' to reach the argument,
        // which ends at ').
        String result = done.substring(done.indexOf("onBind('") + 8, done.indexOf("');"));
        Object js = shadowOf(web).getJavascriptInterface("android");
        Method onBind = js.getClass().getMethod("onBind", String.class);
        // setAccessible lets the reflective call go through even when the interface object's class
        // is not accessible from this package.
        onBind.setAccessible(true);
        onBind.invoke(js, result);
        until(() -> !results.isEmpty());
        assertEquals(0, results.get(0));
        // After the upgrade, the first saved account carries the new name, type 4 and the
        // password.
        UserInfo saved = DBOpenHelper.getInstace(game).selectGeneralUser().get(0);
        assertEquals("up" + unique, saved.getUserName());
        assertEquals(4, saved.getType());
        assertEquals("secret123", saved.getPassWord());
    }

    @Test
    public void agreementOpensToReadOnly() {
        platform.login(game, onLogin);
        // login has already started an activity, so clearing it makes open pick up the agreement's
        // screen.
        shadowOf(game).clearNextStartedActivities();
        platform.openAgreement(game);
        open();
        assertEquals(game.getString(R.string.gamesdk_string_got_it), text(R.id.gamesdk_id_protocol_enter));
        // In read-only mode the container of the tick boxes is hidden.
        assertFalse(((View) find(R.id.gamesdk_id_protocol_left).getParent()).isShown());
        tap(R.id.gamesdk_id_protocol_enter);
        assertTrue(shown.isFinishing());
        // Confirming stores the server's agreement version.
        assertEquals(BranefenServer.AGREE_VERSION, Utils.getSp(game, "protocol_version", ""));
        platform.openAgreement(game);
        open();
        tap(R.id.gamesdk_id_template_close);
        assertTrue(shown.isFinishing());
        // The looper is drained before checking, so any pending login callback would have run;
        // viewing the agreement must report none.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logins.isEmpty());
    }

    @Test
    public void userCentreOpensTheSignedPageAndReportsTheClose() throws Exception {
        UserInfo user = facebookUser();
        platform.enterUserCenter(code -> results.add(code), new JSONObject().put("serverid", "s1"));
        open();
        String url = shadowOf((WebView) await(R.id.gamesdk_webview)).getLastLoadedUrl();
        // The serverid passed to enterUserCenter must reach the page's URL, and the page must show
        // the user's account.
        assertTrue(url, url.contains("serverid=s1"));
        assertTrue(get(url).contains("Account: " + user.getUserName()));
        tap(R.id.gamesdk_footerbar_close);
        // Closing the footer reports 0 to the close callback.
        assertEquals(0, results.get(0));
        assertTrue(shown.isFinishing());
    }

    @Test
    public void theWebPageCancelsACertificateErrorAndBlocksPlainContent() {
        WebView web = userCentre();
        // The page never loads plain HTTP content inside a secure page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler,
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, LoopbackServer.url()));
        // The certificate error shows a dialog, and even its positive button must cancel the load
        // rather than proceed.
        tap(android.R.id.button1);
        until(() -> !answers.isEmpty());
        assertEquals(List.of("cancel"), answers);
    }

    @Test
    public void aPickWithoutAnImageFileCancelsTheFileChooser() {
        WebView web = userCentre();
        // With read permission granted, a picked content URI that has no image file behind it
        // gives the chooser null. This holds both before and after the media provider is set up.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent image = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        assertNull(picked(web, image));
        Robolectric.setupContentProvider(StoreSdkTest.MediaStoreProvider.class, "media");
        assertNull(picked(web, image));
    }
}

// Stand-in: the com.branefen login server (<LOGIN_URL>/sdk/…) and its web pages (<WEB_URL>/user/…):
// clock, agreement version and pages, guest, account, e-mail and phone registration, Facebook and
// Google login, binding, the user centre, the platform-account upgrade and the forgotten password;
// Google Play orders (createorder, then the purchase's post and confirmation) and the user's extras
// (the notice of a subscription on hold). It holds the users it registered and the orders it created,
// checks passwords, cookies, tokens and codes, each purchase against its order and the store's
// signature (Base64 of the SHA-256 of the purchase's JSON), and each request's sign as the SDK
// computes it (MD5 of the key-sorted k=v pairs, then the app key).
package loopback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BranefenServer {
    /** The one app this server knows: the ids a game passes to GamePlatform.initSDK. */
    public static final String APP_ID = "10001";
    public static final String APP_KEY = "loopback-branefen-key";
    public static final String MEDIA_ID = "loopback";
    /** The agreement's current version. */
    public static final String AGREE_VERSION = "1";

    private static final String USERNAME = "^[a-zA-Z0-9_]{6,14}$";
    private static final SecureRandom random = new SecureRandom();

    private static class User {
        String name;
        String password;
        String token = "";
        String cookie = "";
        String email;
        final Set<String> binds = new LinkedHashSet<>();
    }

    /**
     * Users, codes and orders live in static maps of this process, so they last only as long as
     * the JVM and are shared by every LoopbackServer that register was called with.
     */
    private static final Map<String, User> users = new HashMap<>();
    /** Each device's guest, by the device's uuid. */
    private static final Map<String, User> guests = new HashMap<>();
    /** Facebook and Google accounts ("FB:<account>", "GOOGLE:<account>") and their users. */
    private static final Map<String, User> accounts = new HashMap<>();
    /** Codes sent and not used yet, by e-mail address or "<area code> <phone>". */
    private static final Map<String, String> codes = new HashMap<>();
    /**
     * Codes and new passwords are only kept here and printed, not delivered by e-mail or text
     * message as a login server does; a test reads them back with sentTo.
     */
    private static final List<String> outbox = new ArrayList<>();

    /** The app's Play products and their type. */
    private static final Map<String, String> PRODUCTS = Map.of("com.platform.sdklib.gold60", "inapp",
            "com.platform.sdklib.gold300", "inapp", "com.platform.sdklib.vipmonth", "subs");

    private static class Order {
        String id;
        String token;
        String serverId;
        String product;
        /** The store's purchase that paid the order, once posted or confirmed. */
        String purchaseToken;

        String payload() {
            return id + "_" + token + "_" + serverId;
        }
    }

    private static final Map<String, Order> orders = new HashMap<>();
    /** Subscriptions on hold (their renewal not paid), by user name. */
    private static final Map<String, String> held = new HashMap<>();

    public static void register(LoopbackServer server) {
        server.register("/sdk/gettime", r -> new JSONObject(Collections.singletonMap("time", System.currentTimeMillis() / 1000)).toString());
        server.register("/sdk/help/getagreeversion", BranefenServer::agreeVersion);
        server.register("/sdk/help/agreement", r -> page("User agreement", "<p>Play fair; the game keeps your progress on its servers.</p>"));
        server.register("/sdk/help/privacy", r -> page("Privacy policy", "<p>The game keeps your account name, e-mail and device id.</p>"));
        server.register("/sdk/guestuser", BranefenServer::guestUser);
        server.register("/sdk/sdklogin", BranefenServer::sdkLogin);
        server.register("/sdk/bindaccount", BranefenServer::bindAccount);
        server.register("/user/sdklogin", BranefenServer::userPage);
        server.register("/user/upgrade", BranefenServer::upgrade);
        server.register("/user/forgetpasswd/", BranefenServer::forgetPassword);
        server.register("/sdk/createorder", BranefenServer::createOrder);
        server.register("/sdk/sdkexchange/google/", BranefenServer::exchange);
        server.register("/sdk/getuserextra", BranefenServer::userExtra);
    }

    /** Google Play tells the server that the user's subscription sku was not renewed (it is on hold). */
    public static synchronized void holdSubscription(String username, String sku) {
        if ("subs".equals(PRODUCTS.get(sku))) {
            held.put(username, sku);
        }
    }

    /** The last code or mail text sent to an e-mail address or to "<area code> <phone>", or null. */
    public static synchronized String sentTo(String address) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).startsWith(address + ": ")) {
                return outbox.get(i).substring(address.length() + 2);
            }
        }
        return null;
    }

    /** MD5 of the key-sorted k=v pairs (all but "sign") joined without separator, then the key. */
    public static String sign(Map<String, String> params, String key) {
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            if (!"sign".equals(k)) {
                sb.append(k).append('=').append(params.get(k));
            }
        }
        return LoopbackServer.md5(sb.append(key).toString());
    }

    private static String signError(Map<String, String> p) {
        if (!APP_ID.equals(p.get("appid"))) {
            return error(2, "unknown app");
        }
        return sign(p, APP_KEY).equals(p.get("sign")) ? null : error(1, "sign error");
    }

    private static synchronized String agreeVersion(LoopbackServer.Received r) {
        String bad = signError(r.params);
        if (bad != null) {
            return bad;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("status", 1).put("version", AGREE_VERSION)
                    .put("agreeUrl", LoopbackServer.url() + "/sdk/help/agreement")
                    .put("privacyUrl", LoopbackServer.url() + "/sdk/help/privacy");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return reply(data);
    }

    private static synchronized String guestUser(LoopbackServer.Received r) {
        Map<String, String> p = r.params;
        String bad = signError(p);
        if (bad != null) {
            return bad;
        }
        if (!"reg".equals(p.get("action")) || empty(p.get("uuid"))) {
            return error(3, "bad request");
        }
        User user = guests.get(p.get("uuid"));
        if (user == null) {
            user = newUser("guest" + (1000000 + random.nextInt(9000000)), hex(5));
            guests.put(p.get("uuid"), user);
        }
        JSONObject data = userData(user, false);
        try {
            data.put("password", user.password);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return reply(data);
    }

    private static synchronized String sdkLogin(LoopbackServer.Received r) {
        Map<String, String> p = r.params;
        String bad = signError(p);
        if (bad != null) {
            return bad;
        }
        String action = String.valueOf(p.get("action"));
        User user = users.get(String.valueOf(p.get("username")));
        switch (action) {
            case "passlogin":
                if (user == null) {
                    return error(10, "no such user");
                }
                if (empty(user.password) || !user.password.equals(p.get("password"))) {
                    return error(11, "wrong password");
                }
                return reply(userData(user, true));
            case "cookielogin":
                if (user == null || empty(user.cookie) || !user.cookie.equals(p.get("cookie"))) {
                    return error(12, "please log in again");
                }
                user.token = hex(8);
                return reply(userData(user, false));
            case "fb":
                return ssoLogin("FB", "FB.", p.get("fbtoken"));
            case "google":
                return ssoLogin("GOOGLE", "GG.", p.get("token"));
            case "sendemailcode":
                return sendCode(p.get("email"), p.get("email") != null && p.get("email").matches("[^@\\s]+@[^@\\s]+"));
            case "sendbindcode":
                return sendCode(p.get("areaCode") + " " + p.get("mobile"), !empty(p.get("mobile")) && !empty(p.get("areaCode")));
            case "emailcheck": {
                String error = checkNew(p.get("username"), p.get("email"), p.get("code"));
                return error != null ? error : reply(new JSONObject());
            }
            case "emailreg":
                return registerAccount(p, p.get("email"), p.get("email"));
            case "mobileregaccount":
                return registerAccount(p, p.get("areaCode") + " " + p.get("mobilenum"), null);
            default:
                return error(3, "unknown action");
        }
    }

    private static String sendCode(String address, boolean valid) {
        if (!valid) {
            return error(3, "bad address");
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes.put(address, code);
        outbox.add(address + ": " + code);
        System.out.println("[branefen server] code for " + address + ": " + code);
        return reply(new JSONObject());
    }

    private static String checkNew(String username, String address, String code) {
        if (username == null || !username.matches(USERNAME)) {
            return error(18, "bad user name");
        }
        if (users.containsKey(username)) {
            return error(13, "user name taken");
        }
        if (code == null || !code.equals(codes.get(address))) {
            return error(14, "wrong code");
        }
        return null;
    }

    private static String registerAccount(Map<String, String> p, String address, String email) {
        String error = checkNew(p.get("username"), address, p.get("code"));
        if (error != null) {
            return error;
        }
        String password = String.valueOf(p.get("password"));
        if (!password.equals(p.get("repassword")) || password.length() < 8 || password.length() > 14) {
            return error(15, "bad password");
        }
        codes.remove(address);
        User user = newUser(p.get("username"), password);
        user.email = email;
        user.binds.add("PLATFORM");
        return reply(userData(user, true));
    }

    /** A Facebook or Google login: the account's user, made on its first login. */
    private static String ssoLogin(String type, String prefix, String token) {
        String account = account(prefix, token);
        if (account == null) {
            return error(16, "bad token");
        }
        User user = accounts.get(type + ":" + account);
        if (user == null) {
            user = newUser(type.toLowerCase() + "_" + account, "");
            user.binds.add(type);
            accounts.put(type + ":" + account, user);
        }
        return reply(userData(user, true));
    }

    private static synchronized String bindAccount(LoopbackServer.Received r) {
        Map<String, String> p = r.params;
        String bad = signError(p);
        if (bad != null) {
            return bad;
        }
        User user = users.get(String.valueOf(p.get("username")));
        if (user == null || empty(user.token) || !user.token.equals(p.get("sdk_token"))) {
            return error(16, "please log in again");
        }
        boolean facebook = "FACEBOOK".equals(p.get("bind_type"));
        if (!facebook && !"GOOGLE".equals(p.get("bind_type"))) {
            return error(3, "bad bind type");
        }
        String account = account(facebook ? "FB." : "GG.", p.get("account_token"));
        if (account == null) {
            return error(16, "bad token");
        }
        String key = (facebook ? "FB:" : "GOOGLE:") + account;
        User owner = accounts.get(key);
        if (owner != null && owner != user) {
            return error(17, "this account is bound to another user");
        }
        accounts.put(key, user);
        user.binds.add(facebook ? "FB" : "GOOGLE");
        return reply(new JSONObject());
    }

    /** The user centre, or with action=upgrade the page that makes the user a platform account. */
    private static synchronized String userPage(LoopbackServer.Received r) {
        Map<String, String> p = r.params;
        User user = users.get(String.valueOf(p.get("username")));
        if (signError(p) != null || user == null || empty(user.token) || !user.token.equals(p.get("token"))) {
            return page("Please log in", "<p>This page needs a logged-in user.</p><p><a href=\"?isclose=1\">Close</a></p>");
        }
        if ("upgrade".equals(p.get("action"))) {
            return page("Platform account", "<form action=\"/user/upgrade\">"
                    + "<input type=\"hidden\" name=\"username\" value=\"" + user.name + "\">"
                    + "<input type=\"hidden\" name=\"token\" value=\"" + user.token + "\">"
                    + "<p>User name <input name=\"newname\"></p><p>Password <input name=\"password\" type=\"password\"></p>"
                    + "<p><input type=\"submit\" value=\"Upgrade\"></p></form>");
        }
        return page("User centre", "<p>Account: " + user.name + "</p><p>Bound: " + String.join(", ", user.binds)
                + "</p><p><button onclick=\"android.onClose()\">Back to the game</button></p>");
    }

    private static synchronized String upgrade(LoopbackServer.Received r) {
        Map<String, String> p = r.params;
        User user = users.get(String.valueOf(p.get("username")));
        String name = p.get("newname");
        String password = String.valueOf(p.get("password"));
        String problem = user == null || empty(user.token) || !user.token.equals(p.get("token")) ? "Please log in again."
                : user.binds.contains("PLATFORM") ? "This is a platform account already."
                : name == null || !name.matches(USERNAME) ? "The user name must be 6 to 14 letters, digits or _."
                : users.containsKey(name) ? "This user name is taken."
                : password.length() < 8 || password.length() > 14 ? "The password must be 8 to 14 characters." : null;
        if (problem != null) {
            return page("Platform account", "<p>" + problem + "</p><p><a href=\"javascript:history.back()\">Back</a></p>");
        }
        users.remove(user.name);
        user.name = name;
        user.password = password;
        user.cookie = hex(16);
        user.binds.add("PLATFORM");
        users.put(name, user);
        JSONObject result = new JSONObject();
        try {
            result.put("username", name).put("cookie", user.cookie).put("newpassword", password);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return page("Platform account", "<p>Done.</p><script>android.onBind('" + result + "');</script>");
    }

    private static synchronized String forgetPassword(LoopbackServer.Received r) {
        String email = r.params.get("email");
        if (empty(email)) {
            return page("Forgot password", "<form><p>E-mail <input name=\"email\"></p><p><input type=\"submit\" value=\"Send\"></p></form>");
        }
        for (User user : users.values()) {
            if (email.equals(user.email)) {
                user.password = hex(5);
                outbox.add(email + ": your new password is " + user.password);
                return page("Forgot password", "<p>A new password has been sent to " + email + ".</p>");
            }
        }
        return page("Forgot password", "<p>No account uses " + email + ".</p>");
    }

    /** A Play order for the logged-in user: its 23-character id and the product's store type. */
    private static synchronized String createOrder(LoopbackServer.Received r) {
        Map<String, String> p = r.params;
        User user = byToken(p.get("token"));
        String type = PRODUCTS.get(String.valueOf(p.get("product_id")));
        String problem = signError(p) != null ? "sign error" : user == null ? "please log in again"
                : type == null ? "unknown product" : empty(p.get("group_id")) ? "no game server" : null;
        try {
            if (problem != null) {
                return new JSONObject().put("ret", "fail").put("msg", problem).toString();
            }
            Order order = new Order();
            order.id = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) + (100000 + random.nextInt(900000));
            order.token = p.get("token");
            order.serverId = p.get("group_id");
            order.product = p.get("product_id");
            orders.put(order.id, order);
            return new JSONObject().put("ret", "ok").put("id", order.id).put("skuType", type).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** purchasepost and purchaseconfirm: the store's purchase for one of the orders. */
    private static synchronized String exchange(LoopbackServer.Received r) {
        Map<String, String> p = r.params;
        Order order = orders.get(String.valueOf(p.get("sdk_order_id")));
        String data = String.valueOf(p.get("inapp_purchase_data"));
        JSONObject purchase;
        try {
            purchase = new JSONObject(data);
        } catch (JSONException e) {
            purchase = new JSONObject();
        }
        int error = !r.path.equals("/sdk/sdkexchange/google/" + APP_ID + "/android") ? 2
                : !sign(p, APP_KEY).equals(p.get("sign")) ? 1
                : order == null || !order.payload().equals(p.get("developer_payload")) || !order.token.equals(p.get("token"))
                        || !order.serverId.equals(p.get("serverid")) ? 20
                : !storeSignature(data).equals(p.get("inapp_data_signature")) || !order.product.equals(purchase.optString("productId"))
                        || !order.payload().equals(purchase.optString("developerPayload")) ? 21
                : order.purchaseToken != null && !order.purchaseToken.equals(purchase.optString("purchaseToken")) ? 22
                : !"purchasepost".equals(p.get("action")) && !"purchaseconfirm".equals(p.get("action")) ? 3 : 0;
        if (error == 0) {
            order.purchaseToken = purchase.optString("purchaseToken");
        }
        return "{\"errorno\":" + error + "}";
    }

    private static String storeSignature(String json) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user's extras: the notice of a subscription on hold (notify 1), else notify 0. */
    private static synchronized String userExtra(LoopbackServer.Received r) {
        Map<String, String> p = r.params;
        String bad = signError(p);
        User user = byToken(p.get("token"));
        if (bad != null || user == null) {
            return bad != null ? bad : error(16, "please log in again");
        }
        String sku = held.get(user.name);
        JSONObject sub = new JSONObject();
        try {
            sub.put("notify", sku == null ? 0 : 1);
            if (sku != null) {
                sub.put("sub_product_id", sku).put("title", "Your subscription is on hold")
                        .put("msg", "The renewal was not paid. Update your payment method in Google Play.");
            }
            return reply(new JSONObject().put("google_sub", sub));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static User byToken(String token) {
        for (User user : users.values()) {
            if (!empty(token) && token.equals(user.token)) {
                return user;
            }
        }
        return null;
    }

    /** The account in a "<prefix><account>.<issued ms>" token, or null. */
    private static String account(String prefix, String token) {
        if (token == null || !token.startsWith(prefix)) {
            return null;
        }
        String[] parts = token.substring(prefix.length()).split("\\.");
        return parts.length == 2 && !parts[0].isEmpty() ? parts[0] : null;
    }

    private static User newUser(String name, String password) {
        User user = new User();
        user.name = name;
        user.password = password;
        users.put(name, user);
        return user;
    }

    /** The user's reply data; a login gives a new token and cookie. */
    private static JSONObject userData(User user, boolean login) {
        if (login) {
            user.token = hex(8);
            user.cookie = hex(16);
        }
        JSONObject data = new JSONObject();
        try {
            data.put("username", user.name).put("token", user.token).put("cookie", user.cookie)
                    .put("bindssos", user.binds.isEmpty() ? 0 : 1).put("bindssostype", new JSONArray(user.binds));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return data;
    }

    private static String reply(JSONObject data) {
        try {
            return new JSONObject().put("errornu", 0).put("errordesc", "").put("data", data).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String error(int errornu, String errordesc) {
        try {
            return new JSONObject().put("errornu", errornu).put("errordesc", errordesc).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3>" + body + "</body></html>";
    }

    private static boolean empty(String text) {
        return text == null || text.isEmpty();
    }

    /** bytes random bytes as hex: 8 give the 16-character token. */
    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
    }
}

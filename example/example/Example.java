package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.branefen.bean.DevInfo;
import com.branefen.bean.PayInfo;
import com.branefen.lib.GamePlatform;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import loopback.BranefenServer;

/**
 * Does the host's part: starts the loopback server, then runs a script's lines (-Dscript=FILE), printing
 * what comes back. Every message the SDK sends the game is printed by the native side as
 * "receiveCallBack {json}".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
    private final List<Activity> activities = new ArrayList<>();

    @Test
    public void run() throws Exception {
        Host.prepare();
        String script = System.getProperty("script", "example/newsdk.txt");
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                command(line);
            } catch (SecurityException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    private void command(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "start":
                String name = rest.contains(".") ? rest : "example." + rest;
                activities.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get());
                break;
            case "call":
                String[] parts = rest.split("\\s+", 2);
                String answer = Host.call(parts[0], new JSONObject(parts.length > 1 ? parts[1] : "{}"));
                if (answer != null) {
                    System.out.println(parts[0] + " -> " + answer);
                }
                break;
            case "platform":
                String[] call = rest.split("\\s+", 2);
                platform(call[0], new JSONObject(call.length > 1 ? call[1] : "{}"));
                break;
            case "tap":
                Host.tap(rest);
                break;
            case "type":
                // the field's name may hold spaces (a hint): the longest name that is shown wins
                String[] names = rest.split(" ");
                for (int i = names.length - 1; i > 0; i--) {
                    String field = String.join(" ", Arrays.copyOfRange(names, 0, i));
                    String text = String.join(" ", Arrays.copyOfRange(names, i, names.length));
                    // "mail:<address>": the code the loopback server sent to that address, as the user reads it
                    text = text.startsWith("mail:") ? BranefenServer.sentTo(text.substring(5)) : text;
                    if (Host.typed(field, text)) {
                        break;
                    }
                }
                break;
            case "back":
                Activity top = activities.get(activities.size() - 1);
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "wait":
                run(Long.parseLong(rest));
                break;
            case "screen":
                Host.screen(rest);
                System.out.println("saved " + rest);
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + line);
        }
        run(100);
    }

    /** The game's Java code calls GamePlatform; the callbacks' results are printed. */
    private void platform(String method, JSONObject prms) {
        Activity game = activities.get(activities.size() - 1);
        GamePlatform platform = GamePlatform.getInstance();
        switch (method) {
            case "initSDK":
                DevInfo dev = new DevInfo();
                dev.setAppId(BranefenServer.APP_ID);
                dev.setAppKey(BranefenServer.APP_KEY);
                dev.setMediaId(BranefenServer.MEDIA_ID);
                platform.initSDK(game, dev);
                break;
            case "login":
                platform.login(game, (status, msg, way, user) ->
                        System.out.println("login " + status + " " + msg + " " + way + " " + (user == null ? "" : user.getUserName())));
                break;
            case "logout":
                platform.logout(game, () -> System.out.println("logout"));
                break;
            case "enterUserCenter":
                platform.enterUserCenter(code -> System.out.println("usercenter " + code), prms);
                break;
            case "openAgreement":
                platform.openAgreement(game);
                break;
            case "openBind":
                platform.openBind(game, (status, msg) -> System.out.println("bind " + status + " " + msg));
                break;
            case "pay":
                PayInfo pay = new PayInfo();
                pay.setProductId(prms.optString("productId"));
                pay.setServerId(prms.optString("serverId"));
                pay.setAmount(prms.optInt("amount"));
                pay.setExt(prms.optString("ext"));
                pay.setSkuType(prms.optString("skuType"));
                pay.setProductType(prms.optString("productType"));
                platform.pay(game, pay, (status, info) -> System.out.println("pay " + status + (info == null ? "" : " " + info.getProductId())));
                break;
            default:
                throw new IllegalArgumentException("unknown GamePlatform method: " + method);
        }
    }

    /** Runs the main looper (its clock too) for ms, starting the activities that were started and closing finished ones. */
    private void run(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            for (Activity activity : activities) {
                Intent started = shadowOf(activity).getNextStartedActivity();
                intent = intent == null ? started : intent;
            }
            if (intent != null && intent.getComponent() != null) {
                System.out.println("started " + intent.getComponent().getClassName());
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activities.add(Robolectric.buildActivity(cls, intent).setup().get());
            }
            for (int i = activities.size() - 1; i > 0; i--) {
                Activity done = activities.get(i);
                if (done.isFinishing()) {
                    activities.remove(i);
                    ShadowActivity shadow = shadowOf(done);
                    shadowOf(activities.get(i - 1)).receiveResult(done.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
                    System.out.println("finished " + done.getClass().getName());
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }
}

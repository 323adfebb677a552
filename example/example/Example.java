/*
 * Runs a text script against the game and the SDK inside Robolectric. `run` reads each line and
 * hands it to `command`, which starts Activities, calls the SDK through `Host` or `GamePlatform`,
 * taps, types, presses back or answers permission dialogs. After every command it drives the
 * device for 100 ms with `run(long)`. The Activity list is a stack whose top is its last element;
 * `platform`, back and `answer` act on it, and `run(long)` pushes newly started Activities and
 * pops finished ones. `Host.prepare` must come before the first line, so the server and device
 * exist when the script starts.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import loopback.BranefenServer;

/**
 * Does the host's part: starts the loopback server, then runs a script's lines (-Dscript=FILE), printing
 * what comes back. Every message the SDK sends the game is printed by the native side as
 * "receiveCallBack {json}".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {
    /**
     * The stack of live Activities in start order, the top at the end; `start` pushes and
     * `run(long)` removes those that are finishing.
     */
    private final List<Activity> activities = new ArrayList<>();
    /**
     * Each live Activity's controller, kept so a finished Activity can be taken through pause,
     * stop and destroy; `start` fills this map and the stack together.
     */
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    /**
     * Permission requests already answered, so each request is answered only once and a later
     * allow or deny goes to an older Activity's unanswered request.
     */
    private final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();
    /**
     * Notifications already printed; checked with `contains` so each one prints once however many
     * steps see it.
     */
    private final List<Notification> posted = new ArrayList<>();
    /**
     * How many of the application's broadcast intents have been looked at; each step continues
     * from here, so each broadcast is examined once.
     */
    private int broadcasts;

    @Test
    public void run() throws Exception {
        Host.prepare();
        // The script file comes from the `script` system property, with a default path.
        String script = System.getProperty("script", "example/newsdk.txt");
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without being echoed.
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
        // Splits off the command word; the limit of 2 keeps the rest whole, e.g. "call login {"a":
        // 1}" gives "call" and "login {"a": 1}".
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "start":
                // A name without a dot is a class in this package, e.g. "GameActivity" becomes
                // "example.GameActivity".
                String name = rest.contains(".") ? rest : "example." + rest;
                start(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)));
                break;
            case "call":
                // "$files": the app's files folder, where the game keeps what it downloads
                String[] parts = rest.replace("$files", RuntimeEnvironment.getApplication().getFilesDir().getPath()).split("\\s+", 2);
                // Without JSON after the method name the parameters are an empty object; a null
                // answer prints nothing.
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
                // Back goes to the top Activity as a key press, a down event followed by an up
                // event.
                Activity top = activities.get(activities.size() - 1);
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "allow":
            case "deny":
                answer(words[0].equals("allow"));
                break;
            case "wait":
                // `wait N` drives the device for N more milliseconds, on top of the 100 that
                // follow every command.
                run(Long.parseLong(rest));
                break;
            case "screen":
                Host.screen(rest);
                System.out.println("saved " + rest);
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + line);
        }
        // Every command is followed by 100 ms of device time, so posted work, started and finished
        // Activities and notifications are handled before the next line.
        run(100);
    }

    /** The game's Java code calls GamePlatform; the callbacks' results are printed. */
    private void platform(String method, JSONObject prms) {
        // The top Activity stands in as the game's Activity for every `GamePlatform` call.
        Activity game = activities.get(activities.size() - 1);
        GamePlatform platform = GamePlatform.getInstance();
        switch (method) {
            case "initSDK":
                DevInfo dev = new DevInfo();
                // Only the ids and key of the loopback server are set; the other `DevInfo` fields
                // stay null or false.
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
                // A missing or non-numeric amount gives 0; missing string fields give "".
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

    private void start(ActivityController<? extends Activity> controller) {
        // `setup` takes the Activity through creation to resumed before it becomes the top of the
        // stack.
        activities.add(controller.setup().get());
        controllers.put(controller.get(), controller);
    }

    /** The system's permission dialog: the user answers the last request; the asking Activity hears it. */
    private void answer(boolean allow) {
        // Searches from the top Activity down, so the newest unanswered request is the one
        // answered.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity asking = activities.get(i);
            ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
            if (request != null && !answered.contains(request)) {
                answered.add(request);
                String[] permissions = request.requestedPermissions;
                if (allow) {
                    // The application's permission state is changed first, so a later permission
                    // check sees the answer given to the callback.
                    shadowOf(asking.getApplication()).grantPermissions(permissions);
                } else {
                    shadowOf(asking.getApplication()).denyPermissions(permissions);
                }
                int[] results = new int[permissions.length];
                Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // Every requested permission gets the same result, delivered straight to the
                // asking Activity.
                asking.onRequestPermissionsResult(request.requestCode, permissions, results);
                return;
            }
        }
        // With nothing to answer the script stops, since only SecurityException is caught per
        // line.
        throw new IllegalStateException("no permission request to answer");
    }

    /**
     * Runs the main looper (its clock too) for ms as the device does: due alarms fire, posted notifications,
     * started Activities (other apps' by action and data) and broadcasts to other apps are printed, the
     * started Activities of this app start and finished ones are destroyed, their result handed back.
     */
    private void run(long ms) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The deadline uses the wall clock; the loop body always runs at least once, so `wait 0`
        // still takes one step.
        long end = System.currentTimeMillis() + ms;
        do {
            // Each step advances the main looper's clock by 10 ms and runs the tasks that fall
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // RTC alarms are due by wall-clock time, and the other types by elapsed realtime,
                // which follows the looper's clock.
                boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
                if (alarm.getTriggerAtMs() <= (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                    alarms.fireAlarm(alarm);
                }
            }
            for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                if (!posted.contains(notification)) {
                    posted.add(notification);
                    System.out.println("notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (; broadcasts < sent.size(); broadcasts++) {
                // A broadcast without a component is aimed at no class of this app and is printed
                // as going to others.
                if (sent.get(broadcasts).getComponent() == null) {
                    System.out.println("broadcast " + sent.get(broadcasts).getAction());
                }
            }
            Intent intent;
            // Drains every Activity start recorded since the last step.
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                    continue; // the system's permission dialog: allow or deny answers it
                }
                // An implicit intent is another app's screen, so it is only printed by action and
                // data.
                if (intent.getComponent() == null) {
                    System.out.println("started " + intent.getAction() + " " + intent.getDataString());
                    continue;
                }
                System.out.println("started " + intent.getComponent().getClassName());
                // The Activity is built with its intent, so `getIntent` inside it returns what the
                // starter sent.
                start(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent));
            }
            // Walks from the top down, so removing index i leaves the lower indexes unvisited in
            // place; the Activity below receives the result, with the finished Activity's intent
            // as the request.
            for (int i = activities.size() - 1; i >= 0; i--) {
                Activity done = activities.get(i);
                if (done.isFinishing()) {
                    activities.remove(i);
                    ShadowActivity shadow = shadowOf(done);
                    if (i > 0) {
                        shadowOf(activities.get(i - 1)).receiveResult(done.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
                    }
                    // Takes the controller out of the map and drives the finished Activity through
                    // pause, stop and destroy.
                    controllers.remove(done).pause().stop().destroy();
                    System.out.println("finished " + done.getClass().getName());
                }
            }
            // A real 10 ms sleep gives other threads time to work and keeps the looper clock near
            // wall time, e.g. `wait 1000` gives at most about 100 steps of 10 ms each.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        // Runs whatever is due now without moving the clock further.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

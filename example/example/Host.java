package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.platform.onepush.service.OnePushService;
import com.platform.onepush.service.notification.OnePushAlarmReceiver;
import com.platform.sdklib.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import game.NativeGame;
import loopback.LoopbackServer;
import newsdk.base.BaseSdk;

/** The host's part that the example and the tests share: the device, the game's calls and the user's taps. */
public final class Host {
    private Host() {
    }

    /**
     * The device and the servers: the loopback server runs, the device has an ANDROID_ID, is on Wi-Fi and
     * shows the manifest's icon, the push service is bound and its alarm receiver registered as the
     * manifest does, the SDK's System.exit ends its call with a SecurityException instead of this JVM,
     * and an earlier SDK's timer is stopped.
     */
    public static LoopbackServer prepare() {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID, so the device id the SDK reads is the same on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Set so that getTypeName() answers "WIFI".
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(R.drawable.app_icon));
        OnePushService push = Robolectric.setupService(OnePushService.class);
        // bindService for OnePushService connects to this very instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OnePushService.class), push.onBind(null));
        app.registerReceiver(new OnePushAlarmReceiver(), new IntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        // Installed once per JVM; a later prepare keeps the trap already in place.
        if (!(System.getSecurityManager() instanceof ExitTrap)) {
            System.setSecurityManager(new ExitTrap());
        }
        // a new game process: the SDK an earlier start left behind ticks no more
        if (BaseSdk.instances != null && BaseSdk.instances.timer != null) {
            // Without this, a timer from an earlier start would keep running into this run.
            BaseSdk.instances.timer.cancel();
        }
        // Cleared so lastCallBack sees only this run's messages.
        NativeGame.messages.clear();
        return LoopbackServer.start();
    }

    private static class ExitTrap extends SecurityManager {
        /**
         * Every other permission is allowed.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            // Only an exit with the SDK's packages on the stack is turned into an exception; other
            // callers exit normally.
            for (StackTraceElement e : new Throwable().getStackTrace()) {
                String c = e.getClassName();
                if (c.startsWith("newsdk.") || c.startsWith("com.platform.") || c.startsWith("com.branefen.")) {
                    throw new SecurityException("System.exit(" + status + ")");
                }
            }
        }
    }

    /** The game calls an SDK method by name from its own (GL) thread; the String answer, if any. */
    public static String call(String method, JSONObject prms) throws InterruptedException {
        String[] answer = new String[1];
        // A one-element array, so the lambda can hand back its result.
        Thread thread = new Thread(() -> answer[0] = NativeGame.call(method, prms));
        thread.start();
        while (thread.isAlive()) {
            // The main looper is idled while the game thread runs, so a call that waits on work
            // posted to the main thread can finish.
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(10);
        }
        // Runs what the call posted just before it returned.
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    /** The last message the SDK sent the game, or null. */
    public static JSONObject lastCallBack() {
        int n = NativeGame.messages.size();
        // Only the "calling_method_params" object of the last message is returned; null if that
        // message has none.
        return n == 0 ? null : NativeGame.messages.get(n - 1).optJSONObject("calling_method_params");
    }

    /** The user presses the shown clickable view with that text. */
    public static void tap(String text) throws Exception {
        // Throws IllegalArgumentException when nothing clickable shows the text.
        find(text, false).performClick();
        // Runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user types into the field named by its id name, its hint, or the text it shows. */
    public static void type(String field, String text) throws Exception {
        ((EditText) find(field, true)).setText(text);
    }

    /** Types like type, or answers false when no such field is shown. */
    public static boolean typed(String field, String text) throws Exception {
        try {
            type(field, text);
            return true;
        } catch (IllegalArgumentException e) {
            // Only "not shown" is turned into false; other failures still throw.
            return false;
        }
    }

    /** The shown field (top window first) whose text, hint or id name is text; or the clickable view showing text. */
    public static View find(String text, boolean field) throws Exception {
        List<View> roots = roots();
        // Windows newest first, so a dialog wins over the Activity below it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = find(roots.get(i), text, field);
            if (view != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("nothing shown with " + text);
    }

    /** Whether a view with that text is shown. */
    public static boolean shows(String text) throws Exception {
        for (View root : roots()) {
            // A root that is not shown counts as no match, even when its views hold the text.
            if (root.isShown() && shows(root, text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static View find(View view, String text, boolean field) {
        // A view that is not VISIBLE hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Children are checked before the view itself, so the deepest match wins.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, field);
                if (found != null) {
                    return found;
                }
            }
        }
        if (field && !(view instanceof EditText)) {
            return null;
        }
        View target = view;
        // For a tap, a label inside a clickable row finds the row. Null when no ancestor is
        // clickable.
        while (!field && !target.isClickable()) {
            if (!(target.getParent() instanceof View)) {
                return null;
            }
            target = (View) target.getParent();
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (text.contentEquals(tv.getText()) || (tv.getHint() != null && text.contentEquals(tv.getHint()))) {
                return target;
            }
        }
        if (view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) {
            return target;
        }
        // Id names are matched only for fields; an id can have no resource name, so the lookup may
        // throw.
        if (field && view.getId() > 0) {
            try {
                if (text.equals(view.getResources().getResourceEntryName(view.getId()))) {
                    return view;
                }
            } catch (Exception e) {
                // a view id without a resource name
            }
        }
        return null;
    }

    /** Every window's root view, oldest first (activities, dialogs, pop-ups). */
    @SuppressWarnings("unchecked")
    public static List<View> roots() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        // A copy of WindowManagerGlobal's private list, so windows added or removed later do not
        // change what the caller holds.
        return new ArrayList<>((List<View>) views.get(instance));
    }

    /** Saves the top window as a PNG. */
    public static void screen(String file) throws Exception {
        List<View> roots = roots();
        // Throws when no window is open.
        View top = roots.get(roots.size() - 1);
        // At least 1×1, since Bitmap.createBitmap rejects a zero width or height, as an unlaid-out
        // view has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(top.getWidth(), 1), Math.max(top.getHeight(), 1), Bitmap.Config.ARGB_8888);
        top.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

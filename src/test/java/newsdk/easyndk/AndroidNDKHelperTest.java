/*
 * Checks the bridge between the native game and Java. SetNDKReciever registers an object whose
 * methods the game calls by name with a JSONObject. A call to show returns null and runs only once
 * the main looper is idled, while answer's string comes back from the call itself. Names the
 * receiver lacks are looked up on the dispatcher's class. SendMessageWithParameters wraps a method
 * name and its parameters into one message that NativeGame records.
 */
package newsdk.easyndk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONObject;

import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import game.NativeGame;

@RunWith(RobolectricTestRunner.class)
public class AndroidNDKHelperTest {

    /**
     * Records what show received and on which thread, so the test can check both after idling.
     */
    public static class Receiver {
        JSONObject got;
        Thread thread;

        public void show(JSONObject prms) {
            got = prms;
            thread = Thread.currentThread();
        }

        /**
         * For v = "2" the caller gets back "got 2".
         */
        public String answer(JSONObject prms) {
            return "got " + prms.optString("v");
        }
    }

    @Test
    public void callByNameRunsOnMainThreadAndStringComesBack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Receiver receiver = new Receiver();
        AndroidNDKHelper.SetNDKReciever(receiver, activity);

        JSONObject prms = new JSONObject().put("v", "1");
        assertNull(NativeGame.call("show", prms));
        // Right after the call the receiver has not run yet, because the work is posted to the
        // main looper.
        assertNull(receiver.got);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", receiver.got.getString("v"));
        assertSame(Looper.getMainLooper().getThread(), receiver.thread);

        assertEquals("got 2", NativeGame.call("answer", new JSONObject().put("v", "2")));

        // a name the receiver lacks is found on the dispatcher's class
        assertEquals(TimeZone.getDefault().getID(), NativeGame.call("getLocaleCountryCode", new JSONObject()));
    }

    @Test
    public void sendMessageReachesNativeSide() throws Exception {
        // The message list is static and shared between tests, so it is emptied first to make
        // index 0 this call's message.
        NativeGame.messages.clear();
        AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", new JSONObject().put("ActionType", "1"));
        // The method name goes under calling_method_name and the parameters under
        // calling_method_params.
        JSONObject message = NativeGame.messages.get(0);
        assertEquals("receiveCallBack", message.getString("calling_method_name"));
        assertEquals("1", message.getJSONObject("calling_method_params").getString("ActionType"));
    }
}

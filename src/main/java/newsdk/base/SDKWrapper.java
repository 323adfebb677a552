/*
 * Relays Activity lifecycle events to the SDK object returned by SDKFactory.getSDK, through one
 * shared instance reached with getShare(). onCreate must run first: it builds a Handler on the
 * Activity's main looper, then creates the SDK and calls its onCreate directly. Each other public
 * method packs its event into a Message, using a k_ constant as the what code and arg1, arg2 or
 * obj for arguments, and posts it. The SDK then receives the call later on the main thread, in the
 * order the events were posted, except onSaveInstanceState, which is handled at once on the
 * calling thread.
 */
package newsdk.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

public class SDKWrapper {
    /**
     * Receives every forwarded event; it is set in onCreate and read through getShare() inside
     * handleMessage.
     */
    protected InterfaceActivity sdk = null;
    /**
     * Created on the first getShare() call; methods act on this shared object rather than on this,
     * so every SDKWrapper drives the same handler and sdk.
     */
    protected static SDKWrapper instend = null;
    /**
     * Null until onCreate runs, so a forwarding method called before onCreate has no handler to
     * send to.
     */
    Handler handler;
    /**
     * Message what codes: each forwarding method sets one and handleMessage switches on it, so a
     * new event needs a distinct value used on both sides.
     */
    private final static int k_onCreate = 1;
    private final static int k_onDestroy = 2;
    private final static int k_onPause = 3;
    private final static int k_onResume = 4;
    private final static int k_onStart = 5;
    private final static int k_onLowMemory = 6;
    private final static int k_onNewIntent = 7;
    private final static int k_onKeyDown = 8;
    private final static int k_onStop = 9;
    private final static int k_onActivityResult = 10;
    private final static int k_onRestart = 11;
    private final static int k_onConfigurationChanged = 12;
    private final static int k_onSaveInstanceState = 13;
    private final static int k_onRequestPermissionsResult = 14;
    private final static int k_onWindowFocusChanged = 15;
    private final static int k_onTrimMemory = 16;

    /**
     * 不触发任何生命周期回调
     */
    public static SDKWrapper getShare() {
        if (instend == null) {
            instend = new SDKWrapper();
        }
        return instend;
    }

    @SuppressLint("HandlerLeak")
    public void onCreate(Activity act) {
        //在主线程把生命周期事件转发给sdk
        getShare().handler = new Handler(act.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                BTLog.d(BaseSdk.tag, "handleMessage:" + msg.what);
                switch (msg.what) {
                    // No work here because the SDK's onCreate is called directly at the end of
                    // onCreate rather than through a message.
                    case k_onCreate:
                        break;
                    case k_onDestroy:
                        getShare().sdk.onDestroy();
                        break;
                    case k_onPause:
                        getShare().sdk.onPause();
                        break;
                    case k_onResume:
                        getShare().sdk.onResume();
                        break;
                    case k_onStart:
                        getShare().sdk.onStart();
                        break;
                    case k_onLowMemory:
                        getShare().sdk.onLowMemory();
                        break;
                    case k_onNewIntent: {
                        Intent intent = (Intent) msg.obj;
                        getShare().sdk.onNewIntent(intent);
                    }
                    break;
                    case k_onKeyDown:
                        BTLog.d(BaseSdk.tag, "k_onKeyDown");
                        // Only the back key is ever posted (see onKeyDown below), so the key code
                        // is fixed here and no KeyEvent object is passed on.
                        getShare().sdk.onKeyDown(KeyEvent.KEYCODE_BACK, null);
                        break;
                    case k_onStop:
                        getShare().sdk.onStop();
                        break;
                    case k_onActivityResult: {
                        // arg1 and arg2 carry the two int codes and obj the Intent, as packed by
                        // onActivityResult.
                        int requestCode = msg.arg1;
                        int resultCode = msg.arg2;
                        Intent data = (Intent) msg.obj;
                        getShare().sdk.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
                    case k_onRestart:
                        getShare().sdk.onRestart();
                        break;
                    case k_onConfigurationChanged:
                        Configuration newConfig = (Configuration) msg.obj;
                        getShare().sdk.onConfigurationChanged(newConfig);
                        break;
                    case k_onSaveInstanceState:
                        Bundle outState = (Bundle) msg.obj;
                        getShare().sdk.onSaveInstanceState(outState);
                        break;
                    case k_onRequestPermissionsResult:
                        // The three permission-result arguments arrive in one InterfaceBean
                        // because a Message has a single obj slot.
                        InterfaceBean bean = (InterfaceBean) msg.obj;
                        getShare().sdk.onRequestPermissionsResult(bean.getRequestCode(), bean.getPermissions(),
                                bean.getGrantResults());
                        break;
                    case SDKWrapper.k_onWindowFocusChanged:
                        // The boolean here and the int below were boxed into obj by their senders
                        // and are unboxed by these casts.
                        Boolean hasFocus = (Boolean) msg.obj;
                        getShare().sdk.onWindowFocusChanged(hasFocus);
                        break;
                    case SDKWrapper.k_onTrimMemory:
                        int level = (int) msg.obj;
                        getShare().sdk.onTrimMemory(level);
                        break;
                    default:
                        break;
                }
            }
        };
        // The SDK is chosen by SDKFactory from the Activity and gets onCreate synchronously,
        // unlike the later events, which are queued.
        getShare().sdk = SDKFactory.getSDK(act);
        getShare().sdk.onCreate(act);
    }

    public void onDestroy() {
        // sendMessage appends to the main looper's queue, so even on the main thread the SDK's
        // onDestroy runs after this method has returned.
        Message msg = new Message();
        msg.what = k_onDestroy;
        getShare().handler.sendMessage(msg);
    }

    public void onPause() {
        Message msg = new Message();
        msg.what = k_onPause;
        getShare().handler.sendMessage(msg);
    }

    public void onResume() {
        Message msg = new Message();
        msg.what = k_onResume;
        getShare().handler.sendMessage(msg);
    }

    public void onStart() {
        Message msg = new Message();
        msg.what = k_onStart;
        getShare().handler.sendMessage(msg);
    }

    public void onStop() {
        Message msg = new Message();
        msg.what = k_onStop;
        getShare().handler.sendMessage(msg);
    }

    public void onLowMemory() {
        Message msg = new Message();
        msg.what = k_onLowMemory;
        getShare().handler.sendMessage(msg);
    }

    public void onNewIntent(Intent intent) {
        Message msg = new Message();
        msg.what = k_onNewIntent;
        msg.obj = intent;
        getShare().handler.sendMessage(msg);
    }

    public void onKeyDown(int keyCode) {
        // Any other key code is ignored and nothing is posted.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            BTLog.d(BaseSdk.tag, "onKeyDown");
            Message msg = new Message();
            msg.what = k_onKeyDown;
            getShare().handler.sendMessage(msg);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Message msg = new Message();
        msg.what = k_onActivityResult;
        // The two int codes use arg1 and arg2 so only the Intent needs obj.
        msg.arg1 = requestCode;
        msg.arg2 = resultCode;
        msg.obj = data;
        getShare().handler.sendMessage(msg);
    }

    public void onRestart() {
        Message msg = new Message();
        msg.what = k_onRestart;
        getShare().handler.sendMessage(msg);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Message msg = new Message();
        msg.what = k_onConfigurationChanged;
        msg.obj = newConfig;
        getShare().handler.sendMessage(msg);
    }

    public void onSaveInstanceState(Bundle outState) {
        Message msg = new Message();
        msg.what = k_onSaveInstanceState;
        msg.obj = outState;
        // Handled before returning: the Activity saves outState once this method returns.
        getShare().handler.dispatchMessage(msg);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Bundled into one object so all three arguments fit in the single obj field.
        InterfaceBean bean = new InterfaceBean();
        bean.setRequestCode(requestCode);
        bean.setPermissions(permissions);
        bean.setGrantResults(grantResults);
        Message msg = new Message();
        msg.what = k_onRequestPermissionsResult;
        msg.obj = bean;
        getShare().handler.sendMessage(msg);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        Message msg = new Message();
        msg.what = k_onWindowFocusChanged;
        // Autoboxed to Boolean; handleMessage casts it back.
        msg.obj = hasFocus;
        getShare().handler.sendMessage(msg);
    }

    public void onTrimMemory(int level) {
        Message msg = new Message();
        msg.what = k_onTrimMemory;
        // Autoboxed to Integer and unboxed by the (int) cast in handleMessage.
        msg.obj = level;
        getShare().handler.sendMessage(msg);
    }

}

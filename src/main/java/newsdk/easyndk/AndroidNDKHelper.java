/*
 * Routes calls between native code and Java methods that take one JSONObject. SetNDKReciever must
 * run first: it stores the receiver and activity and creates the main-thread handler, and until
 * then incoming calls return null. An incoming name is looked up on the receiver's class first,
 * then on the class SDKFactory picks from the manifest. Methods returning String answer at once;
 * the rest are wrapped in an NDKMessage and run later on the main looper.
 */
package newsdk.easyndk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;

import java.lang.reflect.Method;

import newsdk.base.SDKFactory;

/**
 * Bridge between the game's native code and Java. Native code calls {@link #RecieveCppMessage(String)}
 * with {"calling_method_name": name, "calling_method_params": {...}}; Java answers through
 * {@link #SendMessageWithParameters(String, JSONObject)}, which hands the same layout to the game library.
 */
public class AndroidNDKHelper {
    private static final String __CALLED_METHOD__ = "calling_method_name";
    private static final String __CALLED_METHOD_PARAMS__ = "calling_method_params";

    private static Object callHandler = null;
    private static Activity activity = null;
    private static Handler NDKHelperHandler = null;

    private static native void CPPNativeCallHandler(String json);

    public static void SetNDKReciever(Object receiver, Activity act) {
        callHandler = receiver;
        activity = act;
        NDKHelperHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                NDKMessage message = (NDKMessage) msg.obj;
                try {
                    // target passes the receiver only when the method's declaring class matches
                    // it, and null otherwise. A method found only on the dispatcher class must
                    // therefore be static to run; an instance method fails here and is only
                    // logged.
                    message.methodToCall.invoke(target(message.methodToCall), message.methodParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public static void SendMessageWithParameters(String methodToCall, JSONObject paramList) {
        JSONObject obj = new JSONObject();
        try {
            obj.put(__CALLED_METHOD__, methodToCall);
            obj.put(__CALLED_METHOD_PARAMS__, paramList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The native call runs on whichever thread calls this method.
        CPPNativeCallHandler(obj.toString());
    }

    /**
     * Called by native code. A method returning String runs on the caller's thread and its value is
     * handed back; any other runs on the main thread and null is handed back.
     */
    public static String RecieveCppMessage(String json) {
        // Without a registered receiver nothing is dispatched, not even to the dispatcher class.
        if (json == null || callHandler == null) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(json);
            String methodName = obj.getString(__CALLED_METHOD__);
            // A missing or non-object params value becomes an empty object, so the callee never
            // receives null.
            JSONObject params = obj.optJSONObject(__CALLED_METHOD_PARAMS__);
            if (params == null) {
                params = new JSONObject();
            }
            Method method;
            try {
                // getMethod finds only public methods, inherited ones included, whose single
                // parameter is exactly JSONObject.
                method = callHandler.getClass().getMethod(methodName, JSONObject.class);
            } catch (NoSuchMethodException e) {
                // When neither class has the method, or the name is missing from the JSON, the
                // exception is logged and null is returned.
                method = SDKFactory.getDispatcherSDK(activity).getMethod(methodName, JSONObject.class);
            }
            if (method.getReturnType() == String.class) {
                return (String) method.invoke(target(method), params);
            }
            NDKMessage message = new NDKMessage();
            message.methodToCall = method;
            message.methodParams = params;
            Message msg = new Message();
            msg.obj = message;
            // The queued call's return value is discarded, and the native caller gets null.
            NDKHelperHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Object target(Method method) {
        return method.getDeclaringClass().isInstance(callHandler) ? callHandler : null;
    }
}

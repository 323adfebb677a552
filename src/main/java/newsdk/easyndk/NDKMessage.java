package newsdk.easyndk;

import java.lang.reflect.Method;

import org.json.JSONObject;

// Class definition for holding ndk call information
public class NDKMessage {
    /**
     * The reflected method and its JSON arguments, held together for a call made from native code.
     * Both start as null.
     */
    public Method methodToCall;
    public JSONObject methodParams;

    public NDKMessage() {
        methodToCall = null;
        methodParams = null;
    }
}

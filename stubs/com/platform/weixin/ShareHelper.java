// Stand-in: the WeChat share plug-in (com.platform.weixin.ShareHelper) that the SDK loads by name. There is
// no WeChat app here, so the share request goes to the system's share sheet as text, and the game is told
// the share is done: through BaseSdk.shareBack, or InterfaceAndroid.shareBack when the older base (a
// cocos2d-x Activity) started it.
package com.platform.weixin;

import android.content.Context;
import android.content.Intent;

import com.platform.main.sdk.base.InterfaceAndroid;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

import newsdk.base.BaseSdk;

public class ShareHelper {
    private static Context context;

    /** Keeps the context the shares start from. */
    public static void initWX(Context ctx) {
        context = ctx;
    }

    public static void initWX(Cocos2dxActivity activity) {
        context = activity;
    }

    public static void shareWeixin(JSONObject prms) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, prms.toString());
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        if (context instanceof InterfaceAndroid) {
            InterfaceAndroid.shareBack();
        } else {
            BaseSdk.shareBack();
        }
    }
}

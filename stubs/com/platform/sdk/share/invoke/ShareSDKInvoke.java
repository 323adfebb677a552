// Stand-in: the QQ / Weibo share plug-in (com.platform.sdk.share.invoke.ShareSDKInvoke) that the SDK loads
// by name. There are no QQ or Weibo apps here: a share goes to the system's share sheet as text, started
// for a result; when that result comes back through the game's onActivityResult, the game is told the
// share is done (BaseSdk.shareBack). The SDK makes a new instance for every call.
package com.platform.sdk.share.invoke;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

import newsdk.base.BaseSdk;

public class ShareSDKInvoke {
    /** The request code the share sheet is started with. */
    public static final int REQUEST_SHARE = 0x5e1;

    public ShareSDKInvoke() {
    }

    public void shareQQ(Activity activity, JSONObject prms) {
        share(activity, "QQ", prms);
    }

    public void shareWeiBo(Activity activity, JSONObject prms) {
        share(activity, "Weibo", prms);
    }

    private void share(Activity activity, String target, JSONObject prms) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, prms.toString());
        activity.startActivityForResult(Intent.createChooser(send, target), REQUEST_SHARE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SHARE) {
            BaseSdk.shareBack();
        }
    }
}

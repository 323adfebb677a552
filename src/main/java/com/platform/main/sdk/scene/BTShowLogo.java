package com.platform.main.sdk.scene;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.platform.unitils.FunctionBase;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import newsdk.base.BaseSdk;
import newsdk.base.InterfaceSDK;
import newsdk.easyndk.AndroidNDKHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The splash-logo sequence. showLogoView(prms) starts it with the logos prms names ("logos": paths,
 * "assets/<x>" or a file path), else with the files of the assets folder logo/<pl> in name order.
 * An image stays "time" ms (default 2000) and then the next one shows (showLogoView(null)); a video
 * plays through the SDK's playVideo, whose endPlay shows the next one or, on an error, ends the
 * sequence (logoFinishCallBack). At the end the game hears ActionType "15".
 */
public class BTShowLogo extends FunctionBase {

    /**
     * It is true from the start of a sequence until logoFinishCallBack.
     */
    public boolean isShowing = false;
    /**
     * The main looper runs the delayed advance on the thread that owns the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> logos = new ArrayList<String>();
    private int index;
    private long time;
    private FrameLayout rootView;
    private ImageView logoView;

    /**
     * A single instance lets removeCallbacks(next) cancel the pending advance.
     */
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            showLogoView(null);
        }
    };

    public BTShowLogo(Activity activity) {
        super(activity);
    }

    /**
     * prms starts a new sequence; null shows the next logo.
     */
    public void showLogoView(JSONObject prms) {
        // The current logo and any pending advance go first. This way, a sequence restarted
        // mid-way is not pushed on by a stale timer.
        removeLogo();
        if (prms != null) {
            logos.clear();
            index = 0;
            // The wait is in ms and applies to images only; a video moves on through endPlay.
            time = prms.optLong("time", 2000);
            JSONArray list = prms.optJSONArray("logos");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    logos.add(list.optString(i));
                }
            } else {
                String dir = "logo/" + prms.optString("pl");
                try {
                    // If listing fails, the list stays empty and the sequence ends at once with
                    // the callback.
                    String[] names = activity.getAssets().list(dir);
                    // Name order is plain string order, so "1.png" comes before "2.png", but
                    // "10.png" also comes before "2.png".
                    Arrays.sort(names);
                    for (String name : names) {
                        logos.add("assets/" + dir + "/" + name);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            isShowing = true;
        } else {
            // A call after the sequence has ended steps past the list and runs logoFinishCallBack
            // again.
            index++;
        }

        // An empty list ends the sequence straight away.
        if (index >= logos.size()) {
            logoFinishCallBack();
            return;
        }
        String path = logos.get(index);
        // Only these three extensions, in any case, count as video; anything else is decoded as an
        // image.
        String name = path.toLowerCase();
        if (name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".webm")) {
            playVideo(path);
        } else {
            showImage(path);
        }
    }

    /**
     * Ends the sequence: the logo goes and the game is told.
     */
    public void logoFinishCallBack() {
        // It can be called mid-sequence: the logo and the pending advance are both removed.
        removeLogo();
        isShowing = false;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ActionType", InterfaceSDK.kShowLogoFinish);
            jsonObject.put("errornu", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", jsonObject);
    }

    /**
     * The sequence now waits for endPlay. If the video can't be started, the sequence ends.
     */
    private void playVideo(String path) {
        try {
            JSONObject json = new JSONObject();
            json.put("path", path);
            BaseSdk.instances.playVideo(json);
        } catch (Exception e) {
            e.printStackTrace();
            logoFinishCallBack();
        }
    }

    private void showImage(String path) {
        Bitmap bitmap = null;
        try {
            InputStream in;
            // An absolute path is read from the file system; otherwise the path is an asset, with
            // any "assets/" prefix (7 chars) stripped.
            if (path.startsWith("/")) {
                in = new FileInputStream(path);
            } else {
                in = activity.getAssets().open(path.startsWith("assets/") ? path.substring(7) : path);
            }
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        rootView = getRootView();
        // An undecodable image, or no root view, ends the whole sequence rather than skipping one
        // logo.
        if (bitmap == null || rootView == null) {
            logoFinishCallBack();
            return;
        }
        logoView = new ImageView(activity);
        logoView.setImageBitmap(bitmap);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoView.setBackgroundColor(Color.BLACK);
        // the game under the logo gets no touches
        logoView.setClickable(true);
        rootView.addView(logoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        handler.postDelayed(next, time);
    }

    private void removeLogo() {
        handler.removeCallbacks(next);
        if (rootView != null && logoView != null) {
            rootView.removeView(logoView);
        }
        logoView = null;
    }
}

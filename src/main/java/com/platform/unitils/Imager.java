package com.platform.unitils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import newsdk.base.InterfaceSDK;
import newsdk.base.SDKHelper;
import newsdk.easyndk.AndroidNDKHelper;

/**
 * Images for the game: an image the user picks, clipped, and a capture of the game's screen. Both
 * are written as PNG files under files/images/ and reach the game as {ActionType "30", errornu,
 * errordesc, path}; errornu "1" (no path) when nothing was made.
 */
public class Imager {

    private static Imager _instance;
    private Activity activity;
    private JSONObject clipPrms;

    /**
     * onActivityResult handles only this code, so other requests passed through must use different
     * codes.
     */
    private final static int REQUEST_CODE_CLIP_IMAGE = 38780;

    private Imager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Singleton; every call rebinds it to the activity passed in.
     */
    public static Imager getInstacne(Activity activity) {
        if (_instance == null) {
            _instance = new Imager(activity);
        }

        // Captures and pickers always use the activity passed last.
        _instance.activity = activity;
        return _instance;
    }

    /**
     * Lets the user pick an image, then clips its centre to the aspect of prms "width" x "height"
     * and scales it to that size (pixels; a missing or 0 one takes the picked image's own).
     */
    public void onClipImage(JSONObject prms) {
        // Read when the picker returns; a second call before then replaces it.
        clipPrms = prms;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        try {
            // Throws when no app can pick images, which is reported as a failure.
            activity.startActivityForResult(intent, REQUEST_CODE_CLIP_IMAGE);
        } catch (Exception e) {
            e.printStackTrace();
            imageCallBack("1", "裁剪失败", null);
        }
    }

    /**
     * The game draws into a SurfaceView, which a window's view drawing leaves out, so the first
     * SurfaceView in the window is copied; without one, the window's views are drawn.
     */
    public void captureScreen(JSONObject prms) {
        try {
            View decorView = activity.getWindow().getDecorView();
            SurfaceView surfaceView = findSurfaceView(decorView);
            // PixelCopy needs API 24. On older systems the views are drawn instead, and the
            // SurfaceView's area comes out empty.
            if (surfaceView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // createBitmap throws for a 0 width or height, as in a view not yet laid out; the
                // catch reports it.
                final Bitmap bitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(),
                        Bitmap.Config.ARGB_8888);
                // The result arrives on the main thread, and saving runs there.
                PixelCopy.request(surfaceView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                    @Override
                    public void onPixelCopyFinished(int copyResult) {
                        if (copyResult == PixelCopy.SUCCESS) {
                            saveCapture(bitmap);
                        } else {
                            imageCallBack("1", "截图失败", null);
                        }
                    }
                }, new Handler(Looper.getMainLooper()));
            } else {
                Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(),
                        Bitmap.Config.ARGB_8888);
                decorView.draw(new Canvas(bitmap));
                saveCapture(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            imageCallBack("1", "截图失败", null);
        }
    }

    /**
     * Only the result of onClipImage's picker is handled; BaseSdk passes every result here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_CLIP_IMAGE) {
            return;
        }
        try {
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                imageCallBack("1", "裁剪失败", null);
                return;
            }
            InputStream in = activity.getContentResolver().openInputStream(data.getData());
            // decodeStream returns null for data that isn't an image; getWidth then throws,
            // reported as a failure.
            Bitmap picked = BitmapFactory.decodeStream(in);
            in.close();
            int sw = picked.getWidth();
            int sh = picked.getHeight();
            int width = clipPrms.optInt("width");
            int height = clipPrms.optInt("height");
            if (width <= 0) {
                width = sw;
            }
            if (height <= 0) {
                height = sh;
            }
            // the largest centred part of the picked image with the aspect width:height
            int cw = sw;
            int ch = sh;
            // Compares sw/sh with width/height in long, so large sizes can't overflow int.
            // Clipping 1000x500 to 200x200 gives cw = 500, ch = 500, left 250, top 0.
            if ((long) sw * height > (long) sh * width) {
                cw = (int) ((long) sh * width / height);
            } else {
                ch = (int) ((long) sw * height / width);
            }
            int left = (sw - cw) / 2;
            int top = (sh - ch) / 2;
            // The output is exactly width x height; FILTER_BITMAP_FLAG smooths the scaling.
            Bitmap clipped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            new Canvas(clipped).drawBitmap(picked, new Rect(left, top, left + cw, top + ch),
                    new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
            imageCallBack("0", "裁剪成功", save(clipped, "clip"));
        } catch (Exception e) {
            e.printStackTrace();
            imageCallBack("1", "裁剪失败", null);
        }
    }

    private void saveCapture(Bitmap bitmap) {
        try {
            imageCallBack("0", "截图成功", save(bitmap, "capture"));
        } catch (Exception e) {
            e.printStackTrace();
            imageCallBack("1", "截图失败", null);
        }
    }

    private SurfaceView findSurfaceView(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth first, first child first: the SurfaceView found is the first in drawing order.
            for (int i = 0; i < group.getChildCount(); i++) {
                SurfaceView found = findSurfaceView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String save(Bitmap bitmap, String name) throws Exception {
        File dir = new File(activity.getFilesDir(), "images");
        dir.mkdirs();
        // The time in the name makes a new file for each image; nothing here removes older ones.
        File file = new File(dir, name + "_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }

    private void imageCallBack(String errornu, String errordesc, String path) {
        Map<String, Object> map = null;
        // On failure the map stays null and the message carries no path.
        if (path != null) {
            map = new HashMap<String, Object>();
            map.put("path", path);
        }
        AndroidNDKHelper.SendMessageWithParameters("receiveCallBack",
                SDKHelper.callBack(InterfaceSDK.kCaptureScreen, errornu, errordesc, map));
    }
}

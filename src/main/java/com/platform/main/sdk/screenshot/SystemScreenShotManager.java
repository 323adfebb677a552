/*
 * Reports new system screenshots by pairing a media store observer with a query: startListen
 * records the start time and registers an observer whose every change runs checkNewestImage, and
 * stopListen unregisters it. checkNewestImage reads only the single newest image row and filters
 * it by time, path keywords and the last reported path. startListenTime and lastPath are the state
 * shared across these calls, and setListener should come before startListen, since a shot found
 * while the listener is null is dropped.
 */
package com.platform.main.sdk.screenshot;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.Locale;

/**
 * Watches the media store while listening: when the newest image was added after startListen and
 * its path looks like a system screenshot, the listener gets its path once; a media store that
 * can't be read gives "".
 */
public class SystemScreenShotManager {
    /**
     * DATA is the image's file path; DATE_ADDED is counted in seconds, not milliseconds.
     */
    private static final String[] PROJECTION = {
            MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED
    };
    /**
     * Matched as substrings of the lower-cased path, so a folder or file name containing any of
     * these counts.
     */
    private static final String[] KEYWORDS = {
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap", "截屏"
    };

    private Activity activity;
    private OnScreenShotListener listener;
    private ContentObserver observer;
    private long startListenTime;
    /**
     * Lets one image that triggers several change callbacks be reported only once.
     */
    private String lastPath;

    public interface OnScreenShotListener {
        void onShot(String imagePath);
    }

    private SystemScreenShotManager(Activity activity) {
        this.activity = activity;
    }

    public static SystemScreenShotManager newInstance(Activity activity) {
        return new SystemScreenShotManager(activity);
    }

    public void setListener(OnScreenShotListener listener) {
        this.listener = listener;
    }

    public void startListen() {
        // A second start while listening does nothing and keeps the first start time.
        if (observer != null) {
            return;
        }
        startListenTime = System.currentTimeMillis();
        // The main-looper handler makes onChange, and so the listener, run on the main thread.
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                checkNewestImage();
            }
        };
        // Descendants are included so changes to single image URIs under the collection also
        // arrive.
        activity.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    public void stopListen() {
        if (observer != null) {
            activity.getContentResolver().unregisterContentObserver(observer);
            // Cleared so a later startListen registers again with a fresh start time; lastPath is
            // kept.
            observer = null;
        }
    }

    private void checkNewestImage() {
        String path;
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    PROJECTION, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
            // The start time is cut to whole seconds: a start at 5,500 ms gives 5, so an image
            // added at second 5 passes though it may be up to 999 ms older than the start.
            if (dateAdded < startListenTime / 1000 || !isScreenShot(path) || path.equals(lastPath)) {
                return;
            }
            lastPath = path;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed query still calls the listener, with "", and leaves lastPath unchanged.
            path = "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (listener != null) {
            listener.onShot(path);
        }
    }

    private boolean isScreenShot(String path) {
        if (path == null) {
            return false;
        }
        // Locale.ROOT keeps the lower-casing independent of the device language.
        String lower = path.toLowerCase(Locale.ROOT);
        for (String keyword : KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
}

package com.platform.main.sdk.save;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store shared with the game. It keeps its values in the preferences file that the
 * cocos2d-x engine's UserDefault uses on Android, so the game's native UserDefault reads the same
 * values (such as the web view's user agent the SDK stores at start-up).
 */
public class BTUserDefault {
    /**
     * This must stay the engine's file name; any other name would split what the game and the SDK
     * see.
     */
    private static final String PREFS_NAME = "Cocos2dxPrefsFile";

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public BTUserDefault(Activity activity) {
        preferences = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // One editor is kept for the object's life; apply and commit both write everything put
        // through it.
        editor = preferences.edit();
    }

    /**
     * A key never set gives "".
     */
    public String getStringForKey(String key) {
        return preferences.getString(key, "");
    }

    /**
     * Readable at once; written to disk in the background.
     */
    public void setStringForKey(String key, String value) {
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns once every value set is on disk.
     */
    public void flush() {
        // This blocks the calling thread until the write finishes.
        editor.commit();
    }
}

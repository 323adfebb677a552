/*
 * A game Activity that calls `super` and then passes each lifecycle, result, configuration, memory
 * and key callback to the shared `SDKWrapper`, keeping the platform's call order for each event.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import newsdk.base.SDKWrapper;

/** The host game's Activity: it hands its lifecycle to the SDK, as a cocos2d-x game does. */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only `onCreate` hands over the Activity itself; the other calls carry just their own
        // arguments.
        SDKWrapper.getShare().onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SDKWrapper.getShare().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKWrapper.getShare().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKWrapper.getShare().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKWrapper.getShare().onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.getShare().onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SDKWrapper.getShare().onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKWrapper.getShare().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKWrapper.getShare().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SDKWrapper.getShare().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SDKWrapper.getShare().onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results arrive here, as `Example.answer` delivers them, and go on to the SDK
        // after the platform has seen them.
        SDKWrapper.getShare().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SDKWrapper.getShare().onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        SDKWrapper.getShare().onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        SDKWrapper.getShare().onTrimMemory(level);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The SDK hears every key-down. Back is reported as handled without calling `super`, so
        // the Activity's own back handling, which would finish it, never starts. Other keys fall
        // through to `super`.
        SDKWrapper.getShare().onKeyDown(keyCode);
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}

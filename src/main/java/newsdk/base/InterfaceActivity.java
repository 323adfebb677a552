/*
 * Declares the Android activity lifecycle and event callbacks that an SDK component receives. Only
 * onCreate is handed the Activity itself. An implementation that needs the Activity in later
 * callbacks must keep it from that call.
 */
package newsdk.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

public interface InterfaceActivity {
    public void onCreate(Activity activity);
    public void onWindowFocusChanged(boolean hasFocus);
    public void onResume();
    public void onPause();
    public void onStop();
    public void onStart();
    public void onActivityResult(int requestCode, int resultCode, Intent data);
    public void onDestroy();
    public void onSaveInstanceState(Bundle outState);
    public void onRestart();
    public void onNewIntent(Intent newIntent);
    public boolean onKeyDown(int keyCode, KeyEvent event);
    public void onLowMemory();
    public void onTrimMemory(int level);
    public void onConfigurationChanged(Configuration newConfig);
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults);
}

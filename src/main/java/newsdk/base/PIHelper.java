/*
 * Loads a PIManager implementation by class name in onCreate and forwards lifecycle events to it.
 * If the class is missing or cannot be created, piManager stays null and every forward does
 * nothing. onCreate must run before the other methods for them to reach the manager.
 */
package newsdk.base;

import android.app.Activity;
import android.content.Intent;

import com.platform.pi.manager.InterfacePIManager;

public class PIHelper {

	private static InterfacePIManager piManager = null;
	public static void onCreate(Activity activity) {
		try {
			// A class that is missing or has no usable constructor lands in the catch. Only a
			// warning is logged there, and piManager stays null.
			Class<?> managerClass = Class.forName("com.platform.pi.manager.PIManager");
			piManager = (InterfacePIManager) managerClass.newInstance();
		} catch (Exception e) {
			BTLog.w("SDK_JAVA","no add pi manager");
		}
        if (piManager != null) {
        	// init runs before collection starts. resumeCollect, pauseCollect and stopCollect
        	// assume collection has already been started.
        	piManager.init(activity);
        	piManager.startCollect();
		}
	}

	protected static void onActivityResult(int requestCode, int resultCode, Intent data){
        if (piManager != null) {
        	piManager.onActivityResult(requestCode, resultCode, data);
		}
	}
	
    protected static void onDestroy(){
        if (piManager != null) {
        	piManager.stopCollect();
		}
    }

    protected static void onResume(){
        if (piManager != null) {
        	piManager.resumeCollect();
		}
    }

    protected static void onPause(){
        if (piManager != null) {
        	piManager.pauseCollect();
		}
    }
}

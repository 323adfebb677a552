// Stand-in: the cocos2d-x engine's Activity, which the older base (InterfaceAndroid) extends. The engine
// (its GL view and native library) is not part of this project; here it is a plain Activity.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}

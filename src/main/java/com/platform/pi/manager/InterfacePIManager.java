/*
 * Contract for a performance collector: init with a context, then start, resume, pause and stop
 * collection, plus output-file access, screenshot and screen-record requests with listeners, and
 * forwarding of activity results.
 */
package com.platform.pi.manager;

import android.content.Context;
import android.content.Intent;

import com.platform.pi.util.ScreenRecoderListener;
import com.platform.pi.util.ScreenShotListener;

public interface InterfacePIManager {

    void init(Context ctx);

    void startCollect();
    void resumeCollect();
    void pauseCollect();
    void stopCollect();

    void setOutputFile(String outputFile);
    String getOutputFile();

    void requestScreenShot(ScreenShotListener listener);

    void startScreenRecord(ScreenRecoderListener listener);
    void stopScreenRecord();

    void onActivityResult(int requestCode, int resultCode, Intent intent);
}

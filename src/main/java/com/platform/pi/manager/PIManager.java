/*
 * Samples performance data through a ProformanceListener and uploads it periodically when a remote
 * configuration enables it. init records the context, reads the gn meta-data value, builds a
 * device-info JSON object by reflection and requests the configuration. An enabling reply stores
 * the intervals, passes the measuring interval to the listener and posts sendTask on the handler.
 * sendTask calls testNetwork, which adds the collected samples to the device info, POSTs it and
 * reposts itself from the reply unless isPause is set. startCollect creates the handler, so it has
 * to run before the configuration reply arrives.
 */
package com.platform.pi.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.platform.pi.https.HttpRequest;
import com.platform.pi.https.HttpRequestListener;
import com.platform.pi.https.HttpResult;
import com.platform.pi.util.ScreenRecoderListener;
import com.platform.pi.util.ScreenShotListener;

import java.lang.reflect.Method;

import newsdk.base.BTLog;
import newsdk.base.GameConfigObject;
import newsdk.base.PlatformUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PIManager implements InterfacePIManager {

    private String outputFile;
    private Context context;
    private Handler handler;

    private boolean isPause;

    /**
     * Stays -1 until a configuration reply has been parsed, then becomes 1 when enabled or 0 when
     * disabled or missing; only 1 lets sendTask upload.
     */
    private int PISwitch;         //性能开关
    /**
     * Milliseconds between uploads, 60000 until the configuration's UploadInterval replaces it.
     */
    private long sendTimeInterval;   //上传时间间隔
    private long MeasuringInterval;
    private String sendUrl;
    private String piConfigUrl;
    private String gn;
    /**
     * Created once in init and then reused: each upload overwrites its GN, Time, Sign,
     * IntervalTime and Data fields.
     */
    private JSONObject deviceInfo;
    private String tag = "BTSDK_PI";

    private ProformanceListener listener;

    public PIManager() {
        outputFile = null;
        context = null;
        handler = null;
        isPause = false;

        PISwitch = -1;
        sendTimeInterval = 60 * 1000;
        MeasuringInterval = 10 * 1000;
        sendUrl = "";
        piConfigUrl = "";
        gn = "";
        deviceInfo = null;
        listener = new ProformanceListener();
    }

    @Override
    public void init(Context ctx) {
        context = ctx;

        ContentManager.getInstance().setContext(context);

        if (PISwitch == -1) {   // 未初始化
            // Both casts require ctx to be an Activity; any other Context type throws
            // ClassCastException. This block runs only while no reply has set PISwitch, so an init
            // after a parsed reply skips it.
            String versionName = PlatformUtil.getVersionName((Activity) context);

            try {
                ApplicationInfo appInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null && appInfo.metaData != null)
                    gn = (String) appInfo.metaData.get("gn");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            try{
                Class clazz = Class.forName("newsdk.base.PlatformUtil");
                Method getDeviceInfo = clazz.getMethod("getDeviceInfo", Activity.class);
                // getDeviceInfo is invoked on a new PlatformUtil instance; any failure is printed
                // and leaves deviceInfo null.
                deviceInfo = (JSONObject)getDeviceInfo.invoke(clazz.newInstance(), (Activity)context);
            }catch(Exception e){
                e.printStackTrace();
            }

            getPIConfig(versionName);
        }
    }

    @Override
    public void startCollect() {

        listener.startListen(context);

        // A Handler built with no Looper argument runs posted tasks on the calling thread, which
        // therefore needs a Looper.
        handler = new Handler();
    }

    @Override
    public void resumeCollect(){
        isPause = false;

        listener.resumeListen();

        // Restarts the upload loop only once a config has arrived, replacing an upload still due
        // from before the pause; it does not check handler for null, so startCollect must come first.
        if (PISwitch != -1) {
            handler.removeCallbacks(sendTask);
            handler.postDelayed(sendTask, sendTimeInterval);
        }
    }

    @Override
    public void pauseCollect(){
        // A sendTask already posted is not removed here: it still runs one upload, and that
        // upload's reply schedules no further one because isPause is set.
        isPause = true;

        listener.pauseListen();
    }

    @Override
    public void stopCollect() {

        listener.stopListen();
        isPause = true;

        // The null check covers stopCollect before startCollect; removing the pending sendTask
        // ends the upload loop.
        if(handler != null)
        handler.removeCallbacks(sendTask);
    }

    @Override
    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    @Override
    public String getOutputFile() {
        return outputFile;
    }

    @Override
    public void requestScreenShot(ScreenShotListener listener) {

    }

    @Override
    public void startScreenRecord(ScreenRecoderListener listener) {

    }

    @Override
    public void stopScreenRecord() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }

    public void getPIConfig(String versionName) {   //获取远程配置文件

        HttpRequest request = new HttpRequest(new HttpRequestListener() {
            @Override
            public void onResult(HttpResult result) {
                BTLog.d(tag,"request getPIConfig：" + result.obj);
                // Only TASK_RESULT_OK is parsed and only TASK_RESULT_FAILED is printed. On any
                // non-OK code PISwitch stays -1, so a later init requests the configuration again.
                if (result.code == HttpResult.TASK_RESULT_OK) {
                    try {
                        // The expected reply has a boolean status and a result string. That string
                        // holds JSON with Status, UploadInterval and MeasuringInterval, the
                        // intervals given in seconds as strings.
                        final JSONObject jsonObject = new JSONObject(result.obj.toString());
                        if (jsonObject.getBoolean("status")) {
                            JSONObject configObject = new JSONObject(jsonObject.getString("result"));
                            String Status = configObject.getString("Status");
                            if ("1".equals(Status)) {   //开启
                                BTLog.i(tag, "配置开启");
                                PISwitch = 1;
                                // Seconds become milliseconds in int arithmetic before widening,
                                // so UploadInterval "30" gives 30000 ms, while values above
                                // 2147483 wrap. A parse failure jumps to the catch with PISwitch
                                // already 1 and nothing posted.
                                sendTimeInterval = Integer.parseInt(configObject.getString("UploadInterval"))*1000;
                                MeasuringInterval = Integer.parseInt(configObject.getString("MeasuringInterval"))*1000;

                                // Uses the handler made by startCollect; the first upload comes
                                // one upload interval after the reply.
                                handler.postDelayed(sendTask, sendTimeInterval);

                                listener.setConfig(MeasuringInterval, PISwitch);
                            } else {
                                PISwitch = 0;
                                BTLog.i(tag, "配置关闭");
                            }
                        } else {
                            PISwitch = 0;
                            BTLog.w(tag, "not found config" + result.obj.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (result.code == HttpResult.TASK_RESULT_FAILED) {
                    System.out.println("request config failed：" + result.msg);
                }
            }
        });

        // The request URL is built as piConfigUrl + gn + "/config/" + versionName; an empty base
        // URL skips the request.
        piConfigUrl = GameConfigObject.getInstance().get("piConfigUrl");
        if (piConfigUrl.length() > 0) {
            BTLog.d(tag, "---------getPIConfig:"+gn+"-----url:"+piConfigUrl+gn + "/config/" + versionName);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE)
                request.execute(piConfigUrl + gn + "/config/"+versionName, "", "GET");
        }
    }

    /**
     * Posted on handler and uploads only when PISwitch is 1. Rescheduling happens inside
     * testNetwork, so an exception caught here leaves no upload queued until resumeCollect posts
     * one.
     */
    Runnable sendTask = new Runnable() {
        public void run() {
            try {
                if (PISwitch == 1)
                    testNetwork();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void testNetwork() {
        try {
            BTLog.d(tag, "---------gn:"+gn);
            deviceInfo.put("GN", gn);
            // Time is the current Unix time in whole seconds as a string, and the same string
            // feeds the signature.
            deviceInfo.put("Time", "" + System.currentTimeMillis()/1000);
            // The signature is the MD5 of gn, the Unix time in seconds sent as Time and a fixed suffix.
            deviceInfo.put("Sign", PlatformUtil.getMD5(gn + deviceInfo.getString("Time") + "SIGN_SALT_PLACEHOLDER"));
            deviceInfo.put("IntervalTime", "1");
            // Samples are read and then cleared, so each upload carries only those gathered since
            // the previous one.
            JSONObject dataJson = listener.getProformanceInfo();

            listener.clearProformance();

            if (dataJson.length() == 0) {
                BTLog.w(tag, "性能数据收集失败");
                // With no samples nothing is sent; the next upload is still scheduled.
                if (!isPause)
                    handler.postDelayed(sendTask, sendTimeInterval);
                return;
            }
            deviceInfo.put("Data", dataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BTLog.d(tag, "json-------------" + deviceInfo.toString());
        HttpRequest request = new HttpRequest(new HttpRequestListener() {
            @Override
            public void onResult(HttpResult result) {
                BTLog.i(tag, "request：" + result.obj);
                // The next upload is scheduled whatever the result, unless collection is paused
                // or stopped; it replaces one that a resume scheduled meanwhile.
                if (!isPause) { //不断轮询数据
                    handler.removeCallbacks(sendTask);
                    handler.postDelayed(sendTask, sendTimeInterval);
                }
                if (result.code == HttpResult.TASK_RESULT_OK) {
                    try {
                        // A "success" reply is only logged; every other reply takes the same path.
                        if (result.obj.equals("success")) {
                            BTLog.i(tag, "清空 success：" + result);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (result.code == HttpResult.TASK_RESULT_FAILED) {
                    System.out.println("request failed：" + result.msg);
                }
            }
        });

        // POSTs the device-info JSON to piSendUrl + gn. With an empty URL no request runs, so no
        // reply reposts sendTask and the loop stops until resumeCollect.
        sendUrl = GameConfigObject.getInstance().get("piSendUrl");
        if (sendUrl.length() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE)
                request.execute(sendUrl + gn, deviceInfo.toString(), "POST");
        }
    }
}

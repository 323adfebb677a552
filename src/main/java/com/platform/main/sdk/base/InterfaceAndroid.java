/*
 * Acts as the abstract Cocos2d-x host activity that ties a native game to Android. Platform
 * subclasses supply login, pay, exit and the auth callbacks, while this class handles startup,
 * crash uploads, video playback, a web overlay, notifications, permissions and the user agreement
 * check. onCreate loads bt.properties into proMap, moves any staged native library into place,
 * loads it, and then starts the timer, the wake lock and the device SDKs. Requests arrive as JSON
 * objects from the game, and replies go back through
 * AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", ...) with a functionName key. The
 * static instances field is set in onCreate, so the static entry points work only after that has
 * run.
 */
package com.platform.main.sdk.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.branefen.http.HttpCallback;
import com.branefen.http.HttpClient;
import com.branefen.http.HttpParams;
import newsdk.easyndk.AndroidNDKHelper;
import com.platform.device.feature.BTDeviceSDK;
import com.platform.device.feature.listener.BTNotchChangeListener;
import com.platform.main.sdk.haina.HainaReport;
import com.platform.onepush.sdk.OnePushListener;
import com.platform.onepush.sdk.OnePushSDK;
import com.platform.sdklib.R;
import com.platform.unitils.BTPermissions;
import com.platform.unitils.PlatformType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import newsdk.activity.UserAgreementActivity;
import newsdk.base.BTLog;
import newsdk.base.BaseSdk;
import newsdk.base.BuglyReport;
import newsdk.base.DeviceUuidFactory;
import newsdk.base.GameConfigObject;
import newsdk.base.LogUnitils;
import newsdk.base.PlatformUtil;
import newsdk.base.SDKHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.go3k.utilities.ZYWebView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定义一些备用的接口方法
 */
@SuppressLint("NewApi")
public abstract class InterfaceAndroid extends Cocos2dxActivity {

    /**
     * Prefix for LogUnitils messages in this class; doSend also puts it in front of each
     * device-info key it logs.
     */
    private static final String TAG = "android logcat InterfaceAndroid ";
    /**
     * Values sent as "flag" in the playFinish callback from endPlay: -1 when a video could not
     * start or failed, 0 when it ran to the end or the user tapped the overlay icon.
     */
    public static final int PLAY_ERROR = -1;
    public static final int PLAY_FINISH = 0;

    /**
     * Request code for the image chooser that the web view's file chooser hooks start;
     * onActivityResult answers only this code.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 0;
    /**
     * Pending upload callbacks from the overlay WebView: mUploadMsg comes from the single-Uri
     * openFileChooser overloads, mValueCallback from onShowFileChooser. onActivityResult answers
     * and clears them.
     */
    private ValueCallback<Uri> mUploadMsg;
    private ValueCallback<Uri[]> mValueCallback;
    /**
     * Current player and its full-screen container; playVideo releases any earlier pair before it
     * builds a new one, and endPlay removes the container and releases the player.
     */
    private MediaPlayer videoPlayer;
    private RelativeLayout playLayout;
    /**
     * Seconds counted by the timer task while the activity sits between onStart and onStop; crash
     * uploads send it as elapsed time, e.g. "125s".
     */
    public static long timeI = 0;
    public Timer timer;

    /**
     * State of the single web overlay: mFloatLayout is the inflated layout, webRootView the
     * FrameLayout it was added to, and syswv the WebView inside it. Opening another overlay
     * overwrites these references.
     */
    private LinearLayout mFloatLayout;
    private FrameLayout webRootView;
    private FrameLayout vedioFull;
    private WebView syswv;
    private ImageView webview_close_imageview;
    private ImageView webborderImageView;
    /**
     * Set when the player confirms exit in doExit, or through setIsExit; while it is true,
     * onNativeCrashed and onCrashed skip crash reporting.
     */
    private static boolean isExit = false; // 是否退出游戏
    private static String ip = "";

    /**
     * Set to this at the very start of onCreate; addShortCut, playVideo, sendLaunchTracking and
     * the crash handler reach the activity through it.
     */
    Activity gameactivity;

    public enum fanctionType {
        K_ENTER_GAMESERVE ,
        K_CREATE_NEWROLE  ,
        K_ENTER_THEGAMEHALL ,
        K_OUTOF_STORYLINE ,
        K_ROLE_LEVEL ,
        K_FB_FEED,
        kComeInMainLayer,
        kNewPlatformAccount,
    };

    public static String getLoginName() {
        return "";

    }

    public abstract String getPlatform();

    /**
     * Default game name "cp" sent as gn in crash uploads, which subclasses may override. It is
     * separate from the gn field read from game_config.json.
     */
    public String getGameName() {
        return "cp";
    }

    /**
     * Hook that doExit's confirm button runs just before exitGame; it does nothing here.
     */
    public void preExit() {
    }

    //平台退出界面
    public abstract void exit(JSONObject prms);

    //平台注销界面
    public abstract void logout();

    public abstract void logoutCallBack();

    //初始化
    public abstract void initialize(JSONObject prms);

    //开发商支付
    public abstract void pay(JSONObject prms);

    //开发商登录
    public abstract void login(JSONObject prms);

    /**
     * Endpoint that getUserAgreement queries with pl and os; its response must carry a "data"
     * field that is itself a JSON string.
     */
    public String hhw_agreement_url = "http://agreement.example/phone/helper/getagreeversion";


    /**
     * Native entry in the loaded game library; getUserInfo passes it a JSON string with
     * functionName handleCrash and the dump path.
     */
    public static native void handleCrash(String dmpPath);

    /**
     * Native audio setup, which onCreate calls only when bt.properties sets btaudio. As a native
     * method it can run only after loadLibs has loaded the library.
     */
    public native void btAudioSetAndroidObjects();

    /**
     * The order of startup steps matters. Properties are read first because loadLibs and the
     * btaudio check read proMap. packageName and instances are set before loadLibs because its
     * sendLaunchTracking call reads them, through getUuid and getIMEI. The library loads before
     * super.onCreate and before btAudioSetAndroidObjects. The timer, wake lock, shortcut and
     * log-file steps share one catch, so a failure in one skips the rest of that block.
     */
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        gameactivity = this;


        BTLog.init(this);

        getProperties();
        // Keeps the previous default handler so DefaultExceptionHandler can chain to it after
        // building a Java crash report.
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this, oldHandler));
        packageName = getApplicationContext().getPackageName();
        instances = this;
        HainaReport.getInstance().init(this);
        loadLibs();
        if (isMapKey("btaudio")) {
            String audioflag = proMap.get("btaudio").toString();
            // Only the exact string "true" turns on native audio setup; any other value, including
            // "TRUE", skips it.
            if (audioflag != null && !"".equals(audioflag) && "true".equals(audioflag)) {
                btAudioSetAndroidObjects();
            }
        }

        super.onCreate(savedInstanceState);

        initPush();

        GameConfigObject.getInstance().getProperties(gameactivity);
        try {
            ZYWebView.setActivity(this);
            AndroidNDKHelper.SetNDKReciever(this, this);
            //java计时器
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (isTop) {
                        timeI++;
                        if (timeI % 60 == 0) {
                            checkMemory();
                        }
                    }
                }
            };
            // The daemon timer fires every second after a one-second delay. While isTop holds it
            // bumps timeI, and on every 60th counted tick (60 s, 120 s, ...) it calls checkMemory;
            // ticks while stopped are not counted.
            timer = new Timer(true);
            timer.schedule(task, 1000, 1000);
            // Screen-dim wake lock held while the game is in front; onPause releases it and sets
            // it to null, and onResume makes a new one only when it is null.
            mWakeLock = ((PowerManager) this.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "XYTEST");
            mWakeLock.acquire();

            // The shortcut is added once: after the first broadcast, "shortCut" is saved as "true"
            // in this activity's preferences. readSharedPreferences returns "" while the flag is
            // missing.
            String str = readSharedPreferences("shortCut");
            if (!str.equals("true")) {
                addShortCut();
                setSharedPreferences("shortCut", "true");
            }
            new BuglyReport(this).checkLogFile();


        } catch (Exception e) {


            e.printStackTrace();
        }

        // Notch changes from the device SDK go to the game as a callBack with code 99, with
        // isNotchHide set to "1" when hidden and "0" otherwise.
        BTDeviceSDK.getInstance().init(this, getWindow().getDecorView(), new BTNotchChangeListener() {
            @Override
            public void onChange(boolean isHide) {
                HashMap<String, Object> pramsMap = new HashMap<>();
                if (isHide)
                    pramsMap.put("isNotchHide", "1");
                else
                    pramsMap.put("isNotchHide", "0");
                JSONObject temp_json = SDKHelper.callBack("99", "0", "刘海屏改变", pramsMap);
                AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", temp_json);
            }
        });

        // Reads the gn key from assets/platform/game_config.json into the gn field that
        // shouldOpenPermission uses; the whole asset is read in one call sized by available(). If
        // the file or key is missing, the error is logged and gn is left unset.
        try {
            InputStream is = getAssets().open("platform/game_config.json");
            byte[] buff = new byte[is.available()];
            is.read(buff);

            gn = new JSONObject(new String(buff)).getString("gn");
            is.close();
        } catch (Exception e) {
            BTLog.e("sdklib", "unable to open game_config.json file");
            e.printStackTrace();
        }
    }

    /**
     * Scans running processes whose name contains this package name, so extra processes such as
     * "pkg:remote" count too, and reads each one's total PSS in kilobytes. Above 400 * 1024 =
     * 409,600 KB, about 400 MB, it sends lowMemory with isSystemWarning "0". Called only from the
     * timer thread; errors are printed.
     */
    public void checkMemory() {
        try{
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfo = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfo) {
                if (runningAppProcessInfo.processName.indexOf(getPackageName())!=-1 ){
                    int pids[] = {runningAppProcessInfo.pid};
                    Debug.MemoryInfo[] meminfo = am.getProcessMemoryInfo(pids);
                    int total = meminfo[0].getTotalPss();
                    System.out.println(runningAppProcessInfo.processName + String.format(",pid = %d,total = %d",runningAppProcessInfo.pid,total));
                    if(total > 400 * 1024){
                        BTLog.i("sdklib","memory use 400M");
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("functionName", "lowMemory");
                        jsonObject.put("isSystemWarning", "0");
                        AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", jsonObject);
                    }
                }
            }



        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Paths of the native library relative to getFilesDir(): the active file, a staged update and
     * a removal marker. loadLibs can replace all three with the updatelibpath property plus the
     * same suffixes.
     */
    public String oldLib = "/Resources/libgame.so";

    public String newLib = "/Resources/libgame.so.update";

    public String rmLib = "/Resources/libgame.so.remove";

    /**
     * Key/value pairs from assets/bt.properties, filled by getProperties at the start of onCreate;
     * the keys read include btaudio, updatelibpath, libname and crashHost.
     */
    HashMap<String, Object> proMap = new HashMap<>();

    /**
     * True between onStart and onStop; it gates the timer's count in timeI.
     */
    public boolean isTop = false;

    /**
     * Applies a staged native library, then loads one. A removal marker deletes itself and the
     * active file; a staged .update file then takes the active name by rename. Loading prefers the
     * file under getFilesDir(), then the libname property, then the bundled "game" library.
     * Example: updatelibpath "/lib/libx.so" makes it look at files/lib/libx.so.remove,
     * files/lib/libx.so.update and files/lib/libx.so.
     */
    private void loadLibs() {
        if (isMapKey("updatelibpath")) {
            String updatelibpath = (String) proMap.get("updatelibpath");

            if (!isNullOrEmpty(updatelibpath)) {
                oldLib = updatelibpath;
                newLib = updatelibpath + ".update";
                rmLib = updatelibpath + ".remove";
                BTLog.d("sdklib", "oldLib=" + oldLib);
            }
        }


        // The marker is checked first, so when a marker and an update both exist, the old file is
        // removed and the update is still moved into place.
        File fileRM = new File(getFilesDir().getAbsolutePath() + rmLib);
        if (fileRM.exists()) {
            fileRM.delete();
            BTLog.d("sdklib", "rm=" + fileRM);
            File file = new File(getFilesDir().getAbsolutePath() + oldLib);
            if (file.exists()) {
                file.delete();
                BTLog.d("sdklib", "rm=" + oldLib);
            }
        }

        File fileUpdate = new File(getFilesDir().getAbsolutePath() + newLib);
        if (fileUpdate.exists()) {
            File file = new File(getFilesDir().getAbsolutePath() + oldLib);
            if (file.exists()) {
                file.delete();
                BTLog.d("sdklib", "rm=" + oldLib);
            }
            // renameTo targets the oldLib path even when no old file existed, so a first update
            // also becomes the active library.
            fileUpdate.renameTo(file);
            BTLog.d("sdklib", "rename=" + newLib + " to " + oldLib);
        }
        File file = new File(getFilesDir().getAbsolutePath() + oldLib);
        if (file.exists()){
            System.load(file.getAbsolutePath());
            BTLog.d("sdklib", "load=" + oldLib);
        }else if(isMapKey("libname")&&!isNullOrEmpty((String) proMap.get("libname"))){
            String libname =(String) proMap.get("libname");
            System.loadLibrary(libname);
            BTLog.d("sdklib", "libname=" + libname);
        }else{
            BTLog.d("sdklib", "load:game");
            System.loadLibrary("game");
        }


        // Sends the StartUp retention record tagged "afterLoadLib" once a library has loaded.
        sendLaunchTracking("afterLoadLib");

    }

    /**
     * Game identifier read from game_config.json at the end of onCreate; shouldOpenPermission
     * treats the value "cp" specially.
     */
    private String gn;

    PowerManager.WakeLock mWakeLock;

    @Override
    protected void onStart() {
        super.onStart();
        isTop = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isTop = false;
    }

    /**
     * Static entry for native crash notices that carry a dump file path. Unless an exit is in
     * progress, it wraps the path as {"dumpPath": path} through doSend and uploads it.
     */
    public static void onNativeCrashed(String path) {
        if (!isExit) {
            BTLog.i("crash error", path);
            instances.doSend(path);
        }
    }

    /**
     * Parses a JSON string from the native side and hands it to doSend, which needs a dumpPath
     * key. Returns "" when an exit is in progress and nothing is sent, and "{}" otherwise. If
     * parsing fails, an empty object goes on, and doSend catches the missing dumpPath and shows
     * the error as a toast.
     */
    public static String onCrashed(String string) {
        if (isExit) {
            return "";
        }
        BTLog.d("crash", string);
        JSONObject prms = new JSONObject();
        try {
            prms = new JSONObject(string);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        instances.doSend(prms);
        return "{}";
    }

    /**
     * Folder that BuglyReport picks for crash files, exposed statically for the native side.
     */
    public static String getSDCardPath() {
        return BuglyReport.getBuglyDir(instances);
    }

    /**
     * Extra fields the game sets through setCrashInfo; DefaultExceptionHandler copies every key
     * into Java crash uploads before it adds the fixed fields.
     */
    private JSONObject crashInfo;

    public void setCrashInfo(JSONObject prms) {
        BTLog.d("sdklib", "setCrashInfo");
        crashInfo = prms;
    }

    /**
     * Device id from DeviceUuidFactory as a string, or "" if the lookup throws.
     */
    public static String getUuid() {
        String uuid = "";
        try {
            uuid = DeviceUuidFactory.getUUID(instances).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uuid;
    }

    public static String getIMEI() {
        return DeviceUuidFactory.getIMEI(instances);
    }

    public static String getLocalLang() {
        return Locale.getDefault().toString();
    }


    /**
     * 获取当前版本号
     *
     */
    public static String getVersion() {
        String versionCode = "";
        try {
            PackageManager pm = instances.getPackageManager();
            // The result is versionName, not the numeric version code that the local name
            // suggests; it stays "" when the package is not found.
            PackageInfo pinfo = pm.getPackageInfo(instances.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionCode = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionCode;
    }

    /**
     * 获取手机型号
     *
     */
    public static String getModel() {
        return android.os.Build.MODEL;
    }

    /**
     * 系统版本号
     *
     */
    public static String getSysVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * 包名
     *
     */
    public static String getPN() {
        return instances.getPackageName();
    }

    /**
     * Country part of the default locale in upper case, e.g. "US"; it is "" when the locale has no
     * country.
     */
    public static String getLocaleCountryCode() {
        return Locale.getDefault().getCountry().toUpperCase();
    }


    /**
     * Handle to the running activity, set in onCreate; each static helper that reads it needs
     * onCreate to have run first.
     */
    private static InterfaceAndroid instances = null;


    /**
     * Application package name, cached in onCreate and sent with crash and launch reports.
     */
    public static String packageName;

    /**
     * Parses param as JSON and returns the length of its "string" field in UTF-16 code units, so
     * "héllo" gives 5 and one emoji counts as 2. A missing field gives 0 because optString falls
     * back to "".
     */
    public static int getLength(String param) {
        JSONObject json = null;
        try {
            json = new JSONObject(param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String string = json.optString("string");
        BTLog.d("sdklib", "string is:" + string);
        return string.length();
    }

    /**
     * Reads the whole file in one read sized by available() and returns it Base64-encoded with
     * DEFAULT flags, which break lines every 76 characters. Returns "" on any error; doSend uses
     * it to attach a minidump.
     */
    public String readFileByLines(String fileName) {

        String res = "";
        try {


            FileInputStream fin = new FileInputStream(fileName);

            int length = fin.available();

            byte[] buffer = new byte[length];
            fin.read(buffer);

            res = Base64.encodeToString(buffer, Base64.DEFAULT);
            BTLog.d("crash", "read file begin55");

            buffer.clone();

            BTLog.d("crash", "read file begin66");
            fin.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Reads the file one byte at a time and appends each byte as a char. Bytes map straight to
     * code points 0-255, so multi-byte text is not decoded. Returns "" on an I/O error.
     */
    public String readFileByBytes(String fileName) {
        File file = new File(fileName);
        String s;
        try {
            System.out.println("以字节为单位读取文件内容，一次读一个字节：");
            // 一次读一个字节
            InputStream in = new FileInputStream(file);
            s = "";
            int tempbyte;
            while ((tempbyte = in.read()) != -1) {

                s += (char) tempbyte;
            }
            in.close();
            return s;
        } catch (IOException e) {
            e.printStackTrace();
            s = "";
        }
        return s;
    }


    /**
     * Wraps a dump path as {"dumpPath": path} for the JSON overload.
     */
    protected void doSend(String dmpPath) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("dumpPath", dmpPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        doSend(jsonObject);
    }

    /**
     * Uploads a native crash on the calling thread. The file at prms.dumpPath is Base64-encoded,
     * then fields are added in this order: env "cpp", pl, os, gn, every device-info key, every key
     * of prms, Time (e.g. "125s"), dumpfile and minidump. They are posted to crashHost +
     * "/index.php". With no crashHost nothing is sent; any exception, a missing dumpPath included,
     * ends in a toast.
     */
    @SuppressLint("NewApi")
    protected void doSend(JSONObject prms) {
        try {
            String dmpPath = prms.getString("dumpPath");
            BTLog.i("crash", "doInBackground begin");
            String logText = readFileByLines(dmpPath);
            String crashHost = (String) proMap.get("crashHost");
            if (!isNullOrEmpty(crashHost)) {
                String url = crashHost + "/index.php";
                HttpParams datas = new HttpParams();
                datas.put("env", "cpp");
                datas.put("pl", getPlatform());
                datas.put("os", "android");
                datas.put("gn", getGameName());

                JSONObject newJson;
                newJson = PlatformUtil.getDeviceInfo(this);
                Iterator<String> iterator = newJson.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    datas.put(key, newJson.optString(key));
                    LogUnitils.printLog(TAG + key + ":" + newJson.optString(key));
                }

                iterator = prms.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    datas.put(key, prms.getString(key));
                }

                datas.put("Time", String.valueOf(timeI) + "s");
                datas.put("dumpfile", dmpPath);

                datas.put("minidump", logText);

                BTLog.i("crash", "sendDataByPost");
                sendDataByPost(url, datas);

            } else {
                BTLog.i("sdklib", "not set crashHost in bt.properties");
            }

        } catch (Exception e) {
            e.printStackTrace();

            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * POST through the shared default HttpClient, returning the response string from httpPost.
     * DefaultExceptionHandler calls it from its own upload thread.
     */
    public String sendDataByPost(String url, HttpParams datas) {

        HttpClient client = HttpClient.defaultClient();
        return client.httpPost(url, datas);
    }

    //--------------------回调接口定义区域----------------
    public abstract void onGotAuthorizationCode(String authorizationCode, String errorDescription);

    public abstract void onGotError(int errorType);

    /**
     * Builds a handleCrash request with platform, os, game name and dumpPath and passes it to the
     * native handleCrash. If building the JSON fails partway, the fields added so far are still
     * sent.
     */
    public void getUserInfo(String path) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("functionName", "handleCrash");
            jsonObject.put("pl", getPlatform());
            jsonObject.put("os", "android");
            jsonObject.put("gn", getGameName());

            jsonObject.put("dumpPath", path);
        } catch (Exception e) {
            BTLog.w("sanguo", "an error occured when collect crash info");
        }

        InterfaceAndroid.handleCrash(jsonObject.toString());
    }

    /**
     * Ends the app at once: it notifies the Application, finishes the activity, and calls
     * onDestroy directly, which starts the home-and-kill thread. It then exits the VM with status
     * 0.
     */
    public void quit(JSONObject prms) {
        this.getApplication().onTerminate();
        this.finish();
        onDestroy();
        System.exit(0);

    }

    /**
     * Releases the wake lock if it is still held (onPause has usually nulled it) and stops push. A
     * background thread then waits 200 ms, brings the home screen forward and kills this process,
     * so the process does not outlive a destroy.
     */
    @Override
    @SuppressLint("Wakelock")
    protected void onDestroy() {

        System.out.println("android logcat InterfaceAndroid sdklib onDestroy");

        if (mWakeLock != null) {

            mWakeLock.release();

        }
        OnePushSDK.getInstance().onDestroy();
        new Thread() {
            @Override
            public void run() {
                System.out.println("android logcat InterfaceAndroid Thread run");
                super.run();
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                BTLog.d("sanguo", "onDestroy2");
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }.start();
        super.onDestroy();
    }


    /**
     * Shows a confirm dialog. OK sets isExit so crash reporting stops, runs preExit and then
     * exitGame; Cancel only dismisses it.
     */
    public void doExit() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("确认退出游戏")
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                isExit = true;

                                preExit();
                                //退出时候通知游戏，
                                exitGame();
                            }
                        })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Tells the game to quit with functionName luaQuit, then finishes the activity and exits the
     * VM straight away.
     */
    protected void exitGame() {
        System.out.println("android logcat InterfaceAndroid exitGame");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("functionName", "luaQuit");
        } catch (Exception e) {
            e.printStackTrace();
        }

        AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", jsonObject);
        finish();
        System.exit(0);

    }

    /**
     * Opens prms.url through ACTION_VIEW; a missing url, or a URL no app can handle, is caught and
     * logged.
     */
    public void openUrl(JSONObject prms) {
        try {

            String url = prms.getString("url");
            openUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
            BTLog.w("sango", e.getMessage());
        }
    }

    /**
     * Has no catch of its own: an unparseable URL, or one no app can handle, throws to the caller.
     */
    public void openUrl(String url) {

        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);

    }
    /**
     * Places a phone call to "tel:" + prms.url through ACTION_CALL, which needs the CALL_PHONE
     * permission. A SecurityException or a missing url is caught and logged.
     */
    public void call(JSONObject prms) {
        try {
            String url = prms.getString("url");
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + url));
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
            BTLog.w("sango", e.getMessage());
        }
    }

    /**
     * Releases and drops the wake lock so the screen may dim while the game is in the background;
     * onResume builds a new one.
     */
    protected void onPause() {

        super.onPause();


        try {
            if (mWakeLock != null) {

                mWakeLock.release();
                mWakeLock = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            BTLog.w("sango", e.getMessage());
        }

    }

    /**
     * Resumes the device and push SDKs, then takes a new screen-dim wake lock only if onPause
     * cleared the old one.
     */
    protected void onResume() {

        super.onResume();
        BTDeviceSDK.getInstance().onResume();
        OnePushSDK.getInstance().onResume();

        try {

            if (mWakeLock == null) {

                mWakeLock = ((PowerManager) this.getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "XYTEST");
                mWakeLock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
            BTLog.w("sango", e.getMessage());
        }
    }

    /**
     * If any requested permission is denied, stores the current time under refusePermission in the
     * default shared preferences, where shouldOpenPermission reads it to hold off later requests.
     * Empty results change nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissions.length > 0 && grantResults.length > 0) {   //权限请求结果不为空
            boolean hasAllGranted = true;
            //判断是否所有的权限都已经授予了
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    hasAllGranted = false;
                    break;
                }
            }
            if (!hasAllGranted) {    //权限请求失败
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(instances);
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong("refusePermission", System.currentTimeMillis()).commit();
            }
        }
    }


    /**
     * Deletes only regular files directly inside the folder whose path ends in "dmp"; subfolders
     * and the folder itself remain. Returns true every time, even when the folder is missing or a
     * delete fails.
     */
    public static boolean deleteFoder(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                //删除文件夹下的所有dmp文件
                File[] files = file.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isFile() && files[i].getPath().endsWith("dmp")) {
                            files[i].delete();
                        }
                    }
                }
            }

        }
        return true;
    }


    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }


    /**
     * Calls the framework's startActivity through super, so a subclass that overrides
     * startActivity is bypassed here.
     */
    public void myStartActivity(Intent intent) {
        super.startActivity(intent);
    }


    /**
     * Broadcasts the launcher's install-shortcut action with the app's launch intent, label and
     * icon. The icon drawable is drawn into an ARGB_8888 bitmap at its intrinsic size, e.g.
     * 192×192. Setting duplicate to false asks the launcher not to add a second copy.
     */
    public void addShortCut() {
        // 用于点击后启动程序


        PackageManager packageManager = gameactivity.getPackageManager();
        Intent i = packageManager.getLaunchIntentForPackage(gameactivity.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Intent shortCutIntent = new Intent();
        shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);

        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(
                    gameactivity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        Drawable d = packageManager.getApplicationIcon(applicationInfo);
        Bitmap bm = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, bm.getWidth(), bm.getHeight());
        d.draw(new Canvas(bm));
        String appname = (String) packageManager.getApplicationLabel(applicationInfo);

        shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appname);
        shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bm);
        shortCutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        shortCutIntent.putExtra("duplicate", false);

        gameactivity.sendBroadcast(shortCutIntent);
    }

    /**
     * Launch intent for another package; null for a null name or a package with no launcher entry.
     */
    private Intent getIntent(String pkg) {
        PackageManager mPackageManager = getPackageManager();
        if (pkg == null) {
            return null;
        } else {
            return mPackageManager
                    .getLaunchIntentForPackage(pkg);
        }
    }

    /**
     * Reads from this activity's own preferences file (getPreferences), not the default shared
     * preferences used for refusePermission; a missing key gives "".
     */
    protected String readSharedPreferences(String key) {
        SharedPreferences file = getPreferences(MODE_PRIVATE);
        return file.getString(key, "");
    }

    /**
     * Writes with commit, so the value is stored by the time the call returns.
     */
    protected void setSharedPreferences(String key, String value) {
        SharedPreferences file = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor e = file.edit();
        e.putString(key, value);
        e.commit();
    }

    /**
     * Entry for generic messages from the game. It forwards to handleInfonFromLua, which
     * subclasses override and which does nothing here.
     */
    public void receiveInformationFromLua(JSONObject prms) {

        handleInfonFromLua(prms);
    }

    public void handleInfonFromLua(JSONObject prms) {
    }

    /**
     * 获取手机 连接状态信息
     */
    public String getNetwork() {
        // Returns "WIFI", or "mobile_" plus the subtype name (e.g. "mobile_LTE"), or the default
        // "unkonw" when no active network is connected or the lookup throws.
        String netStatus = "unkonw";

        try {
            ConnectivityManager cm = (ConnectivityManager) this
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isAvailable() && info.isConnected()) {

                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    if (info.getTypeName().equals("WIFI")) {
                        netStatus = "WIFI";
                    } else {
                        netStatus = "mobile_" + info.getSubtypeName();
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        return netStatus;
    }

    public String getLocalIpAddress() {
        if (ip != null && !"".equals(ip)) {
            return ip;
        } else {
            return ip;
        }
    }

    /**
     * Builds one pipe-separated record inside a one-element array string and queues it with
     * HainaReport. Field order: TakeSample, pid (empty), the device UUID (held in a local named
     * version), model, OS release, network, extend, platform, StartUp, package, android, IMEI, an
     * empty field, version name, brand, total memory, device type, time-zone id. Errors are
     * printed, not thrown.
     */
    public void sendLaunchTracking(String extend) {

        BTLog.d("sanguo", "sendLaunchTracking_" + getPlatform());
        try {

            JSONObject jsonObject = new JSONObject();

            String version = getUuid();


            String pl = getPlatform();
            String pid = "";
            String event_type = "StartUp";// 事件
            String data = "[\"TakeSample|" + pid + "|" + version + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE + "|" +
                    PlatformUtil.getNetwork(gameactivity) + "|" + extend + "|" + pl + "|" + event_type + "|" + packageName +
                    "|android|" + getIMEI() + "||" + PlatformUtil.getVersionName(gameactivity) + "|" + Build.BRAND + "|" +
                    PlatformUtil.getTotalMemory() + "|" + PlatformUtil.getDeviceType(gameactivity) + "|" +
                    TimeZone.getDefault().getID() + "\"]";
            HainaReport.getInstance().addRetention("https://report.example", "YOUR_APP_ID", "YOUR_APP_KEY", data);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void setIsExit(boolean bExit) {
        isExit = bExit;
    }

    /**
     * True for null or ""; a string of only whitespace counts as non-empty.
     */
    public boolean isNullOrEmpty(String str) {
        return str == null || "".equals(str);
    }

    //------------- 游 戏 的 生 命 周 期 接 口 ------------//
    public void gamePause(JSONObject prms) {

    }

    //---------Begin LocalPush-------
    public void addRemoteNotification(JSONObject prms) {
        // Passes gn, platform, serverid, pid and url from prms to the push SDK's remote
        // registration; missing keys become "" through optString.
        System.out.println("android logcat InterfaceAndroid addRemoteNotification prms=" + prms);
        String gn = prms.optString("gn");
        String platform = prms.optString("platform");
        String serverid = prms.optString("serverid");
        String pid = prms.optString("pid");
        String url = prms.optString("url");
        OnePushSDK.getInstance().addRemotePush(gn, platform, serverid, pid, url);
    }

    /**
     * Schedules a local push. time is in seconds with the fraction cut off, then turned into
     * milliseconds, e.g. 3600.5 becomes 3,600,000. repeatInterval is 4 when absent. A missing
     * body, key or time throws, and the push is skipped after logging; a null prms does nothing.
     */
    public void addLocalNotification(JSONObject prms) {
        System.out.println("android logcat InterfaceAndroid addLocalNotification prms=" + prms);
        if (prms != null) {

            try {
                String body = prms.getString("body");
                String key = prms.getString("key");
                int time = (int) prms.getDouble("time");
                int repeatInterval = 4;
                if (prms.has("repeatInterval")) {
                    repeatInterval = prms.getInt("repeatInterval");
                }
                long longtime = (long) time * 1000;
                OnePushSDK.getInstance().addLocalPush(key, body, longtime, repeatInterval);
            } catch (Exception e) {
                e.printStackTrace();
                LogUnitils.printLog(TAG + "addLocalNotification e=" + e.toString());
            }
        }
    }

    /**
     * Cancels the local push stored under prms.key; a missing key is logged and nothing is
     * cancelled.
     */
    public void cancelLocalNotification(JSONObject prms) {
        LogUnitils.printLog(TAG + "cancelLocalNotification prms=" + prms);
        try {
            String key = prms.getString("key");
            OnePushSDK.getInstance().clearLocalNotificationByKey(key);
        } catch (Exception e) {
            e.printStackTrace();
            LogUnitils.printLog(TAG + "cancelLocalNotification e=" + e.toString());
        }
    }

    /**
     * Clears every local push; prms is only logged.
     */
    public void cancelAllLocalNotification(JSONObject prms) {
        LogUnitils.printLog(TAG + "cancelAllLocalNotification prms=" + prms);
        OnePushSDK.getInstance().clearAllLocalNotification();
    }

    /**
     * Starts the push SDK with the application context; connect and disconnect events are ignored.
     */
    protected void initPush() {
        LogUnitils.printLog(TAG + "initPush");
        OnePushSDK.getInstance().init(gameactivity.getApplicationContext(), new OnePushListener() {

            @Override
            public void onServiceDisconnected() {

            }

            @Override
            public void onServiceConnected() {

            }
        });
    }

    /**
     * Schedules this activity class to start 100 ms from now through AlarmManager, then exits the
     * VM. FLAG_CANCEL_CURRENT with the fixed request code 123456 replaces any earlier pending
     * restart, and FLAG_IMMUTABLE satisfies the mutability flag that newer Android releases
     * require.
     */
    public void restartApplication(JSONObject prms) {
        BTLog.i("bt", "restartApplication");
        Intent mStartActivity = new Intent(this, this.getClass());
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }
    //------------ END LocalPush--------

    @SuppressLint("NewApi")
    public void copyStringToPasteboard(JSONObject prms) {
        // A missing "string" key copies an empty string, since optString falls back to "".
        String copy = prms.optString("string");
        ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clip.setText(copy.trim());//去掉首尾空白(空格，回车，换行符等)
    }

    /**
     * Sends the back key to the subclass's exit(null); the default back action stays off because
     * onBackPressed is empty.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit(null);
        }
        return super.onKeyDown(keyCode, event);  //返回
    }

    @Override
    public void onBackPressed() {

    }

    private FrameLayout rootView = null;

    /**
     * Finds a FrameLayout to host overlays. It uses the decor view if that is one. Otherwise it
     * walks the decor's children from last to first and takes the first that is a FrameLayout or
     * has a FrameLayout child, scanning those from the last too. Returns null when none turns up
     * within two levels.
     */
    public FrameLayout getRootView() {
        FrameLayout _rootView = null;

        Window window = getWindow();
        View view = window.getDecorView();
        if (view instanceof FrameLayout) {
            _rootView = (FrameLayout) view;

        } else if (view instanceof ViewGroup) {
            ViewGroup gView = (ViewGroup) view;
            int childViewCount = gView.getChildCount();
            for (int i = childViewCount - 1; i >= 0 && _rootView == null; i--) {
                View chileView = gView.getChildAt(i);
                if (chileView instanceof FrameLayout) {
                    _rootView = (FrameLayout) chileView;
                } else if (chileView instanceof ViewGroup) {
                    ViewGroup cView = (ViewGroup) chileView;
                    int subViewCount = cView.getChildCount();
                    for (int j = subViewCount - 1; j >= 0; j--) {
                        chileView = cView.getChildAt(j);
                        if (chileView instanceof FrameLayout) {
                            _rootView = (FrameLayout) chileView;
                            break;
                        } else {
                            continue;
                        }
                    }
                } else {
                    continue;
                }

            }

        } else {
            return _rootView;
        }
        return _rootView;
    }

    /**
     * Plays a full-screen video over the game. json.path may be an absolute file path or an asset
     * path, with or without "assets/". json.fit "false" letterboxes the video, and any other value
     * stretches it to fill. json.icon adds a tappable image that ends playback. Playback starts
     * once the surface exists and the player is prepared; a setup failure reports PLAY_ERROR
     * through endPlay.
     */
    public void playVideo(JSONObject json) {
        LogUnitils.printLog(TAG + "playVideo json=" + json);

        Window window = gameactivity.getWindow();
        View view = window.getDecorView();
        // The inline search fills rootView only while it is still null; endPlay resets it to null,
        // so the next call searches again.
        if (view instanceof FrameLayout) {
            rootView = (FrameLayout) view;

        } else if (view instanceof ViewGroup) {
            ViewGroup gView = (ViewGroup) view;
            int childViewCount = gView.getChildCount();
            for (int i = childViewCount - 1; i >= 0 && rootView == null; i--) {
                View chileView = gView.getChildAt(i);
                if (chileView instanceof FrameLayout) {
                    rootView = (FrameLayout) chileView;
                    break;
                } else if (chileView instanceof ViewGroup) {
                    ViewGroup cView = (ViewGroup) chileView;
                    int subViewCount = cView.getChildCount();
                    for (int j = subViewCount - 1; j >= 0; j--) {
                        chileView = cView.getChildAt(j);
                        if (chileView instanceof FrameLayout) {
                            rootView = (FrameLayout) chileView;
                            break;
                        } else {
                            continue;
                        }
                    }
                } else {
                    continue;
                }

            }

        }

        if (rootView != null && json != null) {
            String path = json.optString("path");
            final String fit = json.optString("fit");
            if (isNullOrEmpty(path)) {
                LogUnitils.printLog(TAG + "playVideo path is null");
                endPlay(PLAY_ERROR);
            } else {
                if (path.startsWith("assets/")) {
                    path = path.replace("assets/", "");
                }
                // A video already playing is released and its layout removed without a playFinish
                // message for it.
                if (videoPlayer != null) {
                    videoPlayer.release();
                    rootView.removeView(playLayout);
                }
                videoPlayer = new MediaPlayer();
                videoPlayer.reset();
                try {
                    // Absolute paths are read directly; anything else must be an uncompressed
                    // asset, because openFd fails on compressed entries.
                    if (path.startsWith("/")) {
                        videoPlayer.setDataSource(path);
                    } else {
                        AssetFileDescriptor fileDescriptor = gameactivity.getAssets().openFd(path);
                        videoPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                        fileDescriptor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUnitils.printLog(TAG + "playVideo setDataSource e=" + e.toString());
                    endPlay(PLAY_ERROR);
                    return;
                }


                playLayout = new RelativeLayout(gameactivity);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                rootView.addView(playLayout, layoutParams);

                final SurfaceView playView = new SurfaceView(gameactivity);
                playView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        //拦截所有的触摸事件
                        return true;
                    }
                });
                RelativeLayout.LayoutParams framelayout_params =
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT);
                playLayout.addView(playView, framelayout_params);
                playLayout.setBackgroundColor(Color.BLACK);


                // Places the video surface above the window's other surfaces, so it shows over the
                // game's own rendering surface.
                playView.setZOrderMediaOverlay(true);
                SurfaceHolder holder = playView.getHolder();
                // Preparing waits for the surface: surfaceCreated gives the player its display and
                // starts an asynchronous prepare, and onPrepared then starts playback.
                holder.addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        holder.removeCallback(this);
                    }

                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        videoPlayer.setDisplay(holder);
                        videoPlayer.prepareAsync();
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        LogUnitils.printLog("surfaceChanged" + " width=" + width + " height=" + height);
                    }
                });

                videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        // Letterboxing keeps the video's aspect ratio inside the screen. On
                        // 1920×1080 (ratio 1.78), a 640×480 video (1.33) is narrower, so height is
                        // 1080 and width 1080 × 1.33 = 1440. A 2.35:1 video is wider, so width is
                        // 1920 and height 1920 / 2.35 ≈ 817. The view is then centred.
                        if ("false".equals(fit)) {
                            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                            int screenWidth = displayMetrics.widthPixels;
                            int screenHeight = displayMetrics.heightPixels;
                            float ratioOfScreen = (float) screenWidth / (float) screenHeight;
                            int videoWidth = mp.getVideoWidth();
                            int videoHeight = mp.getVideoHeight();
                            float ratioOfVideo = (float) videoWidth / (float) videoHeight;
                            int viewWidth;
                            int viewHeight;
                            if (ratioOfScreen < ratioOfVideo) {
                                viewWidth = screenWidth;
                                viewHeight = (int) (screenWidth / ratioOfVideo);
                            } else {
                                viewHeight = screenHeight;
                                viewWidth = (int) (screenHeight * ratioOfVideo);
                            }

                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playView.getLayoutParams();
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            layoutParams.width = viewWidth;
                            layoutParams.height = viewHeight;
                            playView.setLayoutParams(layoutParams);
                        }
                    }
                });

                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener for it.
                videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int whatError, int extra) {
                        LogUnitils.printLog(TAG + "onError whatError=" + whatError + " extra=" + extra);
                        endPlay(PLAY_ERROR);
                        return true;
                    }
                });

                videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        LogUnitils.printLog(TAG + "onCompletion");
                        endPlay(PLAY_FINISH);
                    }
                });

                // The icon is scaled by getAdaptationScale and placed at iconX/iconY pixel margins
                // from the top-left, with missing offsets read as 0. A tap on it ends playback as
                // PLAY_FINISH. An unreadable icon is printed and playback goes on without it.
                if (json.has("icon")) {
                    String icon = null;
                    int iconX = 0;
                    int iconY = 0;
                    try {
                        icon = json.getString("icon");
                        if (icon.startsWith("assets/")) {
                            icon = icon.replace("assets/", "");
                        }
                        iconX = json.optInt("iconX");
                        iconY = json.optInt("iconY");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    InputStream iconStream = null;
                    try {
                        if (icon.startsWith("/")) {
                            iconStream = new FileInputStream(icon);
                        } else {
                            iconStream = gameactivity.getAssets().open(icon);
                        }
                        Bitmap bitmap = BitmapFactory.decodeStream(iconStream);
                        ImageView image = new ImageView(gameactivity);
                        image.setImageBitmap(bitmap);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                (int) (bitmap.getWidth() * getAdaptationScale()),
                                (int) (bitmap.getHeight() * getAdaptationScale()));
                        params.leftMargin = iconX;
                        params.topMargin = iconY;
                        playLayout.addView(image, params);

                        image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                endPlay(PLAY_FINISH);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (iconStream != null) {
                                iconStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            LogUnitils.printLog(TAG + "playVideo rootView or json is null");
            endPlay(PLAY_ERROR);
        }

    }

    /**
     * Removes the video layer, releases the player, and sends playFinish with the given flag every
     * time. When nothing is playing, only the message is sent.
     */
    private void endPlay(int flag) {
        LogUnitils.printLog(TAG + "endPlay");

        if (rootView != null) {
            rootView.removeView(playLayout);
            rootView = null;
        }
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("functionName", "playFinish");
            jsonObject.put("flag", flag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", jsonObject);
    }

    /**
     * Scale from a 1136×640 design size to the screen, fitted to whichever side is tighter. On
     * 1920×1080 the ratio 1.78 is at least 1.775, so scale = 1080 / 640 = 1.6875. On 1280×800 the
     * ratio 1.6 is below 1.775, so scale = 1280 / 1136 ≈ 1.127. The size comes from the default
     * display in its current orientation.
     */
    public float getAdaptationScale() {
        float width = 1136;
        float height = 640;
        WindowManager wm = gameactivity.getWindowManager();
        float w_screen = wm.getDefaultDisplay().getWidth();
        float h_screen = wm.getDefaultDisplay().getHeight();
        float ratio1 = width / height;
        float scale;
        if (w_screen / h_screen < ratio1) {
            scale = w_screen / width;
        } else {
            scale = h_screen / height;
        }
        return scale;
    }

    /**
     * Handler for uncaught Java exceptions, installed in onCreate. It can upload a report and then
     * end the process itself. It chains to the previous handler only on the upload path, or when
     * no crashHost is set.
     */
    public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

        private InterfaceAndroid act = null;
        Thread.UncaughtExceptionHandler oldHandler = null;


        public DefaultExceptionHandler(InterfaceAndroid act,
                                       Thread.UncaughtExceptionHandler exceptionHandler) {
            this.act = act;
            this.oldHandler = exceptionHandler;
        }

        /**
         * The sleep runs on the crashing thread while the upload thread started by sendCrashReport
         * works; that thread then kills the process.
         */
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            //上报崩溃后等待0.5秒
            ex.printStackTrace();
            try {
                sendCrashReport(thread, ex);
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        /**
         * If BuglyReport.isBugNeedSend rejects this message, the activity is finished and the
         * process killed with no report and no chained handler. Otherwise it formats the exception
         * and its causes, each with the full stack. It posts them with crashInfo, device and app
         * fields to crashHost + "/index.php" from a new thread.
         */
        private void sendCrashReport(final Thread thread, final Throwable ex) throws PackageManager.NameNotFoundException {
            if (BuglyReport.isBugNeedSend(act.gameactivity, ex.getLocalizedMessage())) {
                StringBuffer exceptionStr = new StringBuffer();

                Throwable ex2 = ex;
                int j = 0;
                // j counts the throwables written: 0 through 9, so at most 10 appear, a deeper
                // cause chain is cut off, and a cyclic cause chain cannot loop forever.
                while (j < 10) {
                    exceptionStr.append(ex2.getClass().getName() + " " + (ex2.getLocalizedMessage() != null ? ex2.getLocalizedMessage() : "") + "\n");

                    StackTraceElement[] elements = ex2.getStackTrace();
                    for (int i = 0; i < elements.length; i++) {
                        exceptionStr.append("\t at " + elements[i].toString() + "\n");
                    }
                    ex2 = ex2.getCause();
                    if (ex2 == null) {
                        break;
                    }
                    j++;
                }

                // With no crashHost nothing is posted; the previous handler, if any, gets the
                // crash, and this path does not kill the process.
                String crashHost = (String) proMap.get("crashHost");
                if (isNullOrEmpty(crashHost)) {
                    BTLog.i("sdklib", "not set crashHost in bt.properties");
                    if (oldHandler != null) {
                        BTLog.d("sdklib", "oldHandler not null");
                        oldHandler.uncaughtException(thread, ex);
                    }
                    return;
                }
                final String url = crashHost + "/index.php";
                final HttpParams datas = new HttpParams();

                // Fields from the game's crashInfo go in first, and the fixed environment, device
                // and exception fields follow them.
                if (crashInfo != null) {
                    Iterator<String> iterator = crashInfo.keys();

                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        datas.put(key, crashInfo.optString(key));
                        BTLog.d("sdklib", key + ":" + crashInfo.optString(key));

                    }
                }

                datas.put("env", "java");
                datas.put("pl", act.getPlatform());
                datas.put("os", "android");
                datas.put("gn", act.getGameName());

                datas.put("MODEL", Build.MODEL);
                datas.put("SystemVersion", Build.VERSION.RELEASE);
                datas.put("timecount", String.valueOf(timeI) + "s");

                datas.put("packagename", packageName);
                datas.put("uuid", getUuid());

                // getPackageInfo can throw NameNotFoundException, which this method declares and
                // uncaughtException catches.
                datas.put("AppVersion", getPackageManager().getPackageInfo(packageName, 0).versionName);
                datas.put("name", ex.getLocalizedMessage());
                datas.put("detail", exceptionStr.toString());

                // The upload runs off the crashing thread. After the POST returns it calls the
                // previous handler, swallowing any exception from it, then shows the home screen
                // and kills the process.
                Thread task = new Thread(new Runnable() {
                    @SuppressWarnings("deprecation")
                    public void run() {
                        BTLog.d("crash", "sendDataByPost");
                        act.sendDataByPost(url, datas);
                        if (oldHandler != null) {
                            BTLog.d("sdklib", "oldHandler not null");
                            try {
                                oldHandler.uncaughtException(thread, ex);
                            } catch (Exception e) {
                            }
                        }
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                        android.os.Process.killProcess(android.os.Process.myPid());

                    }
                });
                task.start();

            } else {
                act.gameactivity.finish();
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }


        }

    }

    /**
     * Loads assets/bt.properties into proMap as strings. If the file is absent or unreadable,
     * proMap stays empty and the features keyed on it fall back: no native audio setup, the
     * default library paths and name, and no crash uploads.
     */
    @SuppressLint("NewApi")
    private void getProperties() {
        try {
            Properties properties = new Properties();
            properties.load(this.getAssets().open("bt.properties"));
            Set<String> set = properties.stringPropertyNames();
            for (String key : set) {
                LogUnitils.printLog(key + " : " + properties.getProperty(key));
                proMap.put(key, properties.getProperty(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isMapKey(String mKey) {
        return proMap.containsKey(mKey);
    }

    /**
     * Passes the system's low-memory signal on as lowMemory with isSystemWarning "1", set apart
     * from checkMemory's own "0" warning.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("functionName", "lowMemory");
            jsonObject.put("isSystemWarning", "1");
            AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", jsonObject);
            BTLog.i("sdklib","low memory");


        }catch (Exception e){
            e.printStackTrace();
        }
    }
    //------------END : 游 戏 的 生 命 周 期 接 口 ----------//

    // ----------- 分享---------------


    public void shareWeixin(JSONObject prms) {
        // Looks up the helper class by name at run time, so this class compiles without it. It
        // calls the static initWX with this activity, typed as the runtime class's grandparent
        // (Cocos2dxActivity when a subclass extends this class directly), then the static share
        // method with prms. A missing class or method is printed and the share is skipped.
        try {
            Class<?> shareHelperClass = Class.forName("com.platform.weixin.ShareHelper");
            Class[] argsClassinit = new Class[1];
            argsClassinit[0] = this.getClass().getSuperclass().getSuperclass();
            Method methodinit = shareHelperClass.getMethod("initWX", argsClassinit);
            System.out.println(methodinit);
            methodinit.invoke(null, this);

            Class[] argsClass = new Class[1];
            argsClass[0] = prms.getClass();
            Method method = shareHelperClass.getMethod("shareWeixin", argsClass);
            System.out.println(method);
            method.invoke(null, prms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static entry that sends functionName shareBack to the game.
     */
    public static void shareBack() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("functionName", "shareBack");
            AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------end 微信的分享----------

    public void openCustomWebView(JSONObject prms) {
        // Opens the overlay only if url, showBg and showCloseBtn are non-empty and the size and
        // position are not negative. Missing numbers read as 0 through optInt, so a request
        // without webW still passes, with a width of 0.
        System.out.println(prms);
        String url = prms.optString("url");
        int webW = prms.optInt("webW");
        int webH = prms.optInt("webH");
        int webPx = prms.optInt("webPx");
        int webPy = prms.optInt("webPy");
        String showCloseBtn = prms.optString("showCloseBtn");

        String showBg = prms.optString("showBg");

        if (!"".equals(url) && webW >= 0 && webH >= 0 && webPx >= 0
                && webPy >= 0 && !"".equals(showBg)
                && !"".equals(showCloseBtn)) {
            createFloatView(url, webW, webH, webPx, webPy, showCloseBtn, showBg);
        }
    }

    /**
     * Removes the overlay from its root and destroys the WebView; prms is not read, so callers
     * pass null.
     */
    public void closeCustomWebView(JSONObject prms) {
        System.out.println("调用关闭功能");
        removeLastCustomWebLayout();
        if (syswv != null) {
            syswv.destroy();
        }
    }

    /**
     * Adds mFloatLayout to the FrameLayout that getRootView finds; nothing is added if either is
     * null.
     */
    private void addCustomWebLayout() {
        webRootView = getRootView();
        if (webRootView != null) {
            if (mFloatLayout != null) {
                webRootView.addView(mFloatLayout);
            }
        }

    }

    private void removeLastCustomWebLayout() {
        if (webRootView != null) {
            if (mFloatLayout != null) {
                webRootView.removeView(mFloatLayout);
            }
        }

    }

    // returns true if the top activity's class name contains className, false if not.
    private boolean isForeground(Context context, String className) {
        // getRunningTasks(1) reports only the top task, and newer Android releases limit it to the
        // caller's own tasks.
        if (context == null || TextUtils.isEmpty(className))
            return false;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0) {
            ComponentName cpn = list.get(0).topActivity;
            System.out.println(cpn.getClassName());
            if (cpn.getClassName().contains(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports whether the named class has a public method, declared or inherited, called funcname,
     * whatever its parameters; an unknown class gives false.
     */
    public boolean checkMethodInfo(JSONObject prms) {
        boolean hasMethod = false;
        try {
            String pkgClassName = prms.optString("classname");
            String funcName = prms.optString("funcname");
            Class<?> clazz = Class.forName(pkgClassName);
            java.lang.reflect.Method[] methods = clazz.getMethods();
            for (java.lang.reflect.Method method : methods) {
                String methodName = method.getName();
                if (funcName.equals(methodName)) {
                    hasMethod = true;
                    break;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return hasMethod;
    }


    /**
     * Chrome client shared by the overlay WebView. JavaScript alerts are confirmed at once with no
     * dialog shown, and file picks go to an image-only system chooser whose result
     * onActivityResult passes back.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {
        /*** 在这里拦截alert对话框 **/
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            result.confirm();
            return true;
        }

        // The openFileChooser overloads are not part of the public WebChromeClient API; older
        // WebView builds match them by name and signature, and all lead to the same image picker.
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            mUploadMsg = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "请选择要上传的图片"), REQUEST_CODE_PICK_IMAGE);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }

        // Returning true tells the WebView that mValueCallback will be answered later, from
        // onActivityResult.
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            mValueCallback = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "请选择要上传的图片"), REQUEST_CODE_PICK_IMAGE);
            return true;
        }


    };

    /**
     * Inflates the systemweb layout, sizes it to webW×webH at (webPx, webPy) from the root's
     * top-left corner, and attaches it before wiring up the WebView. showCloseBtn "0" hides the
     * close icon and showBg "0" hides the border. JavaScript and DOM storage are on, and mixed
     * content runs in compatibility mode.
     */
    private void createFloatView(String url, int webW, int webH, int webPx, int webPy,
                                 String showCloseBtn, String showBg) {

        LayoutInflater inflater = getLayoutInflater();
        mFloatLayout = (LinearLayout) inflater.inflate(R.layout.systemweb, null);
        vedioFull = (FrameLayout) mFloatLayout.findViewById(R.id.btwebview_video_full);
        vedioFull.setVisibility(View.GONE);

        FrameLayout.LayoutParams framelayout_params =
                new FrameLayout.LayoutParams(
                        webW, webH);
        // Gravity.TOP and Gravity.LEFT share no bits, so adding them equals OR-ing them, and the
        // margins count from the top-left corner.
        framelayout_params.gravity = Gravity.TOP + Gravity.LEFT;
        framelayout_params.leftMargin = webPx;
        framelayout_params.topMargin = webPy;

        mFloatLayout.setLayoutParams(framelayout_params);

        addCustomWebLayout();
        syswv = (WebView) mFloatLayout.findViewById(R.id.system_webview);
        webview_close_imageview = (ImageView) mFloatLayout.findViewById(R.id.webview_close_imageview);
        webborderImageView = (ImageView) mFloatLayout.findViewById(R.id.webborderImageView);

        if ("0".equals(showCloseBtn)) {
            webview_close_imageview.setVisibility(View.GONE);
        }
        if ("0".equals(showBg)) {
            webborderImageView.setVisibility(View.GONE);
        }

        WebSettings webSettings = syswv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);

        syswv.setBackgroundColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        syswv.loadUrl(url);
        if (showCloseBtn.equals("1") && this.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE)
        /*横屏且显示关闭按钮时，H5界面使用沉浸式*/
        {
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            syswv.setSystemUiVisibility(uiOptions);
        }
        // Link handling, first match wins. close=1 closes the overlay, and reload=1 reloads in
        // place. The mqqwpa: scheme, and links marked t_jumpBrowser=1 with the marker stripped
        // (e.g. "a?t_jumpBrowser=1&x=2" becomes "a?&x=2"), open outside through ACTION_VIEW.
        // Anything else loads in this WebView. Returning true stops the WebView loading the URL
        // itself.
        syswv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("close=1")) {
                    closeCustomWebView(null);
                } else if (url.contains("reload=1")) {
                    view.loadUrl(url);
                    return true;
                } else if (url.startsWith("mqqwpa:")) {
                    try {
                        InterfaceAndroid.this.startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if (url.contains("t_jumpBrowser=1")) {
                    Uri uri = Uri.parse(url.replace("t_jumpBrowser=1", ""));
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(it);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                view.loadUrl(url);
                return true;
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            // The user is asked whether to continue or cancel only when PlatformType.platformType
            // is PLATFORMTYPE_GOOGLE; otherwise super runs, and it cancels the load.
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler,
                                           SslError error) {
                if (PlatformType.platformType == PlatformType.PLATFORMTYPE_GOOGLE) {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(gameactivity);
                    builder.setMessage("SSL Error");
                    builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                        @Override   //等待证书响应
                        public void onClick(DialogInterface dialog, int which) {
                            handler.proceed();
                        }
                    });
                    builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    super.onReceivedSslError(view, handler, error);
                }
            }
        });
        webview_close_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                closeCustomWebView(null);

            }
        });

        syswv.setWebChromeClient(webChromeClient);
    }


    @SuppressLint("NewApi")
    public static JSONObject paserUrlParam(Uri uri) {
        JSONObject jsonObject = new JSONObject();
        try {
            Set<String> set = uri.getQueryParameterNames();
            Iterator<String> iterator = set.iterator();
            while (iterator.hasNext()) {
                String name = iterator.next();
                String value = uri.getQueryParameter(name);
                jsonObject.put(name, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    /**
     * Deep links delivered to the running activity become a giftCodeBack callback carrying their
     * query parameters; intents with no data are ignored.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {

            JSONObject jsonObject = paserUrlParam(uri);
            try {
                jsonObject.put("functionName", "giftCodeBack");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", jsonObject);
        }
    }

    /**
     * Device info JSON from PlatformUtil as a string, for static callers.
     */
    public static String getDeviceInfo() {
        JSONObject jsonObject = PlatformUtil.getDeviceInfo(instances.gameactivity);


        return jsonObject.toString();
    }

    /**
     * A cancelled pick first answers any pending upload callback with null and clears it, so the
     * request-code branch then finds nothing to answer. A successful pick goes to the single-Uri
     * callback if one is pending, otherwise to the array callback as a one-element array.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri result = null;
        if (resultCode == RESULT_CANCELED) {
            if (mUploadMsg != null) {
                mUploadMsg.onReceiveValue(null);
                mUploadMsg = null;
            }
            if (mValueCallback != null) {
                mValueCallback.onReceiveValue(null);
                mValueCallback = null;
            }
        }
        switch (requestCode) {
            case REQUEST_CODE_PICK_IMAGE:
                try {
                    if (intent != null && resultCode == RESULT_OK) {
                        result = intent.getData();
                    }
                    if (mUploadMsg != null) {
                        mUploadMsg.onReceiveValue(result);
                        mUploadMsg = null;
                    } else if (mValueCallback != null) {
                        mValueCallback.onReceiveValue(new Uri[]{result});
                        mValueCallback = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    protected BaseSdk baseSdk;

    /**
     * Sends the status bar and navigation bar heights and the four cut-out insets as BTDeviceSDK
     * reports them; prms is not read.
     */
    public void getDeviceFeature(JSONObject prms) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("functionName", "getDeviceFeature");
            jsonObject.put("statusBarHeight", BTDeviceSDK.getInstance().getStatusBarHeight());
            jsonObject.put("navigationBarHeight", BTDeviceSDK.getInstance().getNavigationBarHeight());
            jsonObject.put("topDangerHeigth", BTDeviceSDK.getInstance().getTopDangerHeigth());
            jsonObject.put("bottomDangerHeight", BTDeviceSDK.getInstance().getBottomDangerHeight());
            jsonObject.put("leftDangerWidth", BTDeviceSDK.getInstance().getLeftDangerWidth());
            jsonObject.put("rightDangerWidth", BTDeviceSDK.getInstance().getRightDangerWidth());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", jsonObject);
    }

    /**
     * Queues the caller's own content string as a retention record, where sendLaunchTracking
     * builds its record itself.
     */
    public void retentionHHW(JSONObject content) {

        String data = content.optString("content");
        HainaReport.getInstance().addRetention("https://report.example", "YOUR_APP_ID", "YOUR_APP_KEY", data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        BTDeviceSDK.getInstance().onWindowFocusChanged(hasFocus);
    }

    /**
     * Sends the top inset for web overlays. When the manufacturer string matches and the global
     * force_black setting is 1, the status bar height replaces the cut-out height; a missing
     * setting reads as 0.
     */
    @SuppressLint("DefaultLocale")
    public void getCustomWebViewDangerHeigth(JSONObject prms) {
        JSONObject jsonObject = new JSONObject();
        try {
            int top = BTDeviceSDK.getInstance().getTopDangerHeigth();
            if (Build.MANUFACTURER.toLowerCase().contains("xiaomi")) {
                if (Settings.Global.getInt(getContentResolver(), "force_black", 0) == 1) {
                    // 小米开启 force_black 时改用状态栏高度
                    top = BTDeviceSDK.getInstance().getStatusBarHeight();
                }
            }

            jsonObject.put("functionName", "getCustomWebViewDangerHeigth");
            jsonObject.put("topDangerHeigth", top);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", jsonObject);
    }

    /**
     * Returns false when a refusal is recorded (refusePermission is not 0) and either it is under
     * 2 days old or gn is "cp"; otherwise true. 1000*60*60*24*2 = 172,800,000 ms, which fits in an
     * int. A refusal 1 day ago gives false, one 3 days ago with gn "abc" gives true, and no
     * refusal gives true.
     */
    public boolean shouldOpenPermission() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(instances);
        long time = sp.getLong("refusePermission", 0);
        long now = System.currentTimeMillis();
        boolean isTimeEnough = now - time < 1000 * 60 * 60 * 24 * 2;
        return !((isTimeEnough || gn.equals("cp")) && time != 0);
    }

    /**
     * Requests the default permission set only when shouldOpenPermission allows it.
     */
    public void requestPermissions(Context context) {
        if (shouldOpenPermission()) {
            BTPermissions.requestPermissions(context);
        }
    }

    /**
     * Replies with the caller's own functionName as the callback name, carrying BTPermissions'
     * result string for the named permission.
     */
    public void checkPermission(JSONObject prms) {
        String functionName = prms.optString("functionName");
        String permission = prms.optString("permission");

        String result = BTPermissions.checkPermissions(instances, permission);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("functionName", functionName);
            jsonObject.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", jsonObject);
    }

    /**
     * Requests the one permission named in prms, under the same two-day refusal rule.
     */
    public void requestPermission(JSONObject prms) {
        if (shouldOpenPermission()) {
            String permission = prms.optString("permission");
            BTPermissions.requestPermissions(instances, permission);
        }
    }

    /**
     * Queries the agreement endpoint with pl and os and replies through getUserAgreement
     * callbacks. result 1 means no agreement step is needed (status 0, or the server version
     * equals the stored one), and permissions are then requested. A new version opens
     * UserAgreementActivity with agreeUrl and agreeVersion and sends no callback here. A non-zero
     * code or any parse failure sends result 0.
     */
    public void getUserAgreement(JSONObject prms) {

        BTLog.d("useragreement", "getuseragreement");
        String pl = prms.optString("pl");
        HttpParams params = new HttpParams();

        params.put("pl", pl);
        params.put("os", "android");

        String agreementUrl = hhw_agreement_url;
        final JSONObject jsonObject = new JSONObject();
        HttpClient.defaultClient().httpGetInMainThread(agreementUrl, params, new HttpCallback() {
            @Override
            public void onResponse(int code, String response) {
                if (code == 0) {
                    try {
                        // The "data" field is itself a JSON string, parsed a second time to read
                        // status, version and agreeUrl.
                        JSONObject receiveParms = new JSONObject(response);
                        String agreeString = receiveParms.getString("data");
                        JSONObject data = new JSONObject(agreeString);
                        int status = data.optInt("status");
                        String agreeVersion = data.optString("version");
                        String agreeUrl = data.optString("agreeUrl");
                        String localAgreeVersion = getAgreementVersion(gameactivity.getApplicationContext());
                        if (status == 0 || agreeVersion.equals(localAgreeVersion)) {
                            /*当status不为0时，如果获取到的版本号和本地用户协议版本号不相同时，
                            就需要用户同意协议之后才能进入游戏*/
                            try {
                                jsonObject.put("functionName", "getUserAgreement");
                                jsonObject.put("result", 1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", jsonObject);
                            requestPermissions(InterfaceAndroid.this);
                        } else {
                            Intent intent = new Intent(gameactivity, UserAgreementActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("agreeUrl", agreeUrl);
                            intent.putExtra("agreeVersion", agreeVersion);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        /*如果出异常的话 就以本地的为准*/
                        try {
                            jsonObject.put("functionName", "getUserAgreement");
                            jsonObject.put("result", 0);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", jsonObject);
                    }
                } else {
                    /*返回状态码code不为0时 直接以本地为准*/
                    try {
                        jsonObject.put("functionName", "getUserAgreement");
                        jsonObject.put("result", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", jsonObject);
                }
            }
        });

    }

    /*用于获取SDK平台用户协议的版本号*/
    public static String getAgreementVersion(Context context) {
        // The whole content of files/sdk/agreement is the stored version. A missing file is
        // created empty, along with its folder, so the first call returns "" and later calls do
        // too until something writes a version into it.
        File agreeFilePath = new File(context.getFilesDir() + "/sdk/agreement");
        BTLog.d("useragreement", String.valueOf(agreeFilePath));
        InputStream is = null;
        byte[] data = null;
        if (agreeFilePath.exists()) {
            try {
                is = new FileInputStream(agreeFilePath);
                data = new byte[is.available()];
                is.read(data);
                is.close();
                return new String(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                File sdkDir = agreeFilePath.getParentFile();
                if (!sdkDir.exists()) {
                    sdkDir.mkdirs();
                }
                agreeFilePath.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

}

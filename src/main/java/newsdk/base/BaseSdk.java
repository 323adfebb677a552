/*
 * Connects a game activity to native code through a single shared Android object. onCreate stores
 * the activity and the instance in static fields, installs a crash handler, and starts the push,
 * logo, reporting, sensor and device helpers. Later lifecycle callbacks forward to those helpers.
 * Most public methods take a JSONObject of parameters. They either return a string or reply later
 * through AndroidNDKHelper.SendMessageWithParameters on "receiveCallBack", with an ActionType code
 * that tells the native side which event it is. The static methods reach the activity through
 * instances, so onCreate must run before any of them. Permission prompts, APK install and QR
 * scanning share the installApkPath and dialog fields, which onRequestPermissionsResult and
 * onActivityResult read back.
 */
package newsdk.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.branefen.http.HttpClient;
import com.branefen.http.HttpParams;
import com.platform.device.feature.BTDeviceSDK;
import com.platform.device.feature.listener.BTNotchChangeListener;
import com.platform.main.sdk.browser.BTWebviewActivity;
import com.platform.main.sdk.db.DBOrderDao;
import com.platform.main.sdk.haina.HainaReport;
import com.platform.main.sdk.save.BTUserDefault;
import com.platform.main.sdk.scene.BTShowLogo;
import com.platform.main.sdk.screenshot.SystemScreenShotManager;
import com.platform.main.sdk.sensor.BTSensorManager;
import com.platform.main.sdk.video.PlayVideoActivity;
import com.platform.onepush.sdk.OnePushListener;
import com.platform.onepush.sdk.OnePushSDK;
import com.platform.sdklib.R;
import com.platform.unitils.BTPermissions;
import com.platform.unitils.FileProvider;
import com.platform.unitils.Imager;
import com.platform.unitils.InnerBrowser;
import com.platform.unitils.PlatformType;
import com.platform.unitils.VideoPlayer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import newsdk.easyndk.AndroidNDKHelper;
import newsdk.util.MiitInterface;

import org.go3k.utilities.ZYWebView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base that concrete SDKs extend. The many empty or constant-returning methods are hooks
 * a subclass can override without touching the shared wiring here.
 */
@SuppressLint("NewApi")
public abstract class BaseSdk implements InterfaceSDK, InterfaceActivity, VideoPlayer.IPlayCallBack {

    public static String tag = "BTSDK_JAVA";
    public static String message;
    public static String permission;
    /**
     * Prefix joined with "CAMERA" to build the full permission name "android.permission.CAMERA" in
     * scan and in the camera branch of the permission result.
     */
    static String pre_permission = "android.permission.";
    public static String firstMessage;
    public static String clickMessage;
    public static String positiveButton;
    public static int eventType = 0;

    /**
     * Holds the dialog built by showDialog so that its button listener can dismiss it and clear
     * the field before re-requesting or opening settings.
     */
    private Dialog dialog = null;
    /**
     * Assigned in onCreate; every static accessor dereferences it, so calling one before onCreate
     * throws NullPointerException.
     */
    public static BaseSdk instances = null;
    /**
     * Counts one-second timer ticks while the game is in the foreground; each multiple of 60
     * triggers a memory check and is persisted by holdDeviceInfo.
     */
    public static long timeI = 0;
    private static boolean isExit = false;
    protected Activity gameactivity = null;
    private final InterfaceSDK platform = null;
    /**
     * Preference keys under which holdDeviceInfo writes the foreground tick count and the app
     * memory figure every minute.
     */
    public static final String BUGLY_TIME = "bugly_time";
    public static final String BUGLY_APP_MEMORY = "bugly_app_memory";

    private BTUserDefault btUserDefault;
    private BTSensorManager btSensorManager;

    /**
     * True between onStart and onStop; the timer task only advances timeI while it is set.
     */
    public boolean isTop = false;
    /**
     * When true, the crash handler schedules a relaunch after posting its report.
     */
    public boolean mIsRestartApp = true;
    public Timer timer;
    /**
     * Acquired in onCreate and onResume, released and set to null in onPause so that onResume can
     * tell it must build a new one.
     */
    PowerManager.WakeLock mWakeLock;
    private BTShowLogo mLogo;
    public static final String TAG = BaseSdk.tag;
    /**
     * Cache for getLocaleInfo; it is empty until onCreate fills it, and after that getLocaleInfo
     * returns it unchanged.
     */
    public String _localeInfo = "";

    /**
     * Extra key/value pairs supplied through setCrashInfo; each one is copied into the crash
     * report body before the fixed fields.
     */
    private JSONObject crashInfo;
    /**
     * Static caches and busy flags for getDeviceFeature and getResolution. The counters limit each
     * wait for the UI thread to roughly 100 polls of 10 ms.
     */
    private static String deviceFeature = "{}";
    private static boolean runGetDeviceFeature = false;
    private static int runGetDeviceFeatureCount = 1;
    /**
     * Default reply carries errornu "1", so a caller that reads it before the UI thread has
     * measured the display sees a failure code.
     */
    private static String resolution = "{\"width\":\"0\",\"height\":\"0\",\"errornu\":\"1\"}";
    private static boolean runGetResolution = false;
    private static int runGetResolutionCount = 1;
    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult
     * to pick the storage or camera follow-up.
     */
    public static final int CODE_FOR_READ_PERMISSION = 38776;
    public static final int CODE_FOR_CAMERA = 38777;
    /**
     * ID_start_capture is the request code for the scanner activity. ID_decode_succeeded is the
     * result code that marks a successful decode in onActivityResult.
     */
    public static final int ID_start_capture = 8, ID_decode_succeeded = 3;

    /**
     * Memory threshold: 500 by default, replaced from the "momery_warning" config key in onCreate
     * or through setMemoryWarning.
     */
    private int momery_warning;
    /**
     * Remembered by installApk so that the install can continue once storage permission is granted
     * in onRequestPermissionsResult.
     */
    private String installApkPath;

    private SystemScreenShotManager mSystemScreenShotManager = null;
    /**
     * Frame counter state for getFPS. FPS is static so native code or other classes can read the
     * last measured value.
     */
    public static int FPS = 0;
    private boolean isStart = true;
    private double startTime = 0;
    private int FPSCount = 0;
    private DBOrderDao dbOrderDao;

    /**
     * Query parameters from the latest VIEW intent; handleUrlCallBack consumes them and then
     * clears the field.
     */
    protected Map<String, String> paramsFromBrowser;

    /**
     * Hook run by doExit right before exitGame; empty here so that subclasses can clean up before
     * the process ends.
     */
    public void preExit() {}

    /**
     * 获取由浏览器传到app中的参数
     */
    protected void getParamFromBS() {
        // Only intents with ACTION_VIEW carry browser parameters; any other launch intent leaves
        // paramsFromBrowser untouched.
        Intent i_getvalue = gameactivity.getIntent();
        String action = i_getvalue.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = i_getvalue.getData();
            getParamFromBS(uri);
        }
    }

    protected void getParamFromBS(Uri uri) {
        if(uri!=null){
            String strUri = uri.toString();
            if(strUri.contains("?") && (strUri.length()>strUri.indexOf("?"))){
                String strParams = strUri.substring(strUri.indexOf("?")+1);
                // A URI ending in '?' gives an empty string here, so the existing map is kept
                // rather than being replaced by an empty one.
                if(strParams!=null && strParams.length()>0){
                    String[] params = strParams.split("&");
                    // A fresh map replaces any earlier one, so parameters from a previous link are
                    // discarded once a new query arrives.
                    paramsFromBrowser = new HashMap<String,String>();
                    for(String param : params){
                        if(param!=null && param.contains("=") && (param.length()>param.indexOf("="))){
                            int indexOfEqualSign = param.indexOf("=");
                            String key = param.substring(0,indexOfEqualSign);
                            String value = param.substring(indexOfEqualSign+1);
                            paramsFromBrowser.put(key, Uri.decode(value));
                        }
                    }
                }
            }
        }
    }

    /**
     * 处理从网页打开本地应用的参数
     */
    public void handleUrlCallBack(JSONObject prms){
        // Sends only when there is at least one parameter. Either way the map is cleared
        // afterwards, so each set of browser parameters is delivered at most once.
        if(paramsFromBrowser!=null && paramsFromBrowser.size()>0){
            try {
                if(prms==null)
                    prms = new JSONObject();
                // The fixed fields are written before the browser pairs, so a browser key named
                // ActionType, errornu or errordesc overwrites them.
                prms.put("ActionType", "26");
                prms.put("errornu", "0");
                prms.put("errordesc", "获取从网页打开本地应用的参数");
                // 遍历paramsFromBrowser，将其中的key-value值放到prms中
                for (Map.Entry<String, String> entry : paramsFromBrowser.entrySet()) {  
                    String key = entry.getKey(); 
                    String value = entry.getValue();
                    prms.put(key, value);
                }
                AndroidNDKHelper.SendMessageWithParameters(
                        "receiveCallBack", prms);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        paramsFromBrowser = null;
    }

    /**
     * Order matters. gameactivity and instances are set first because config loading, static
     * helpers and the later device queries all read them. The crash handler goes in before the
     * main try block. Every remaining step sits in one catch of Throwable, so a failure in any
     * step skips all the steps after it without crashing the activity.
     */
    public void onCreate(Activity activity) {
        gameactivity = activity;
        instances = this;
        GameConfigObject.getInstance().getProperties(gameactivity);
        BTLog.init(activity);

        // Crash capture is on by default; only the exact config value "off" turns it off.
        boolean isBreakpad = true;
        if (GameConfigObject.getInstance().isMapKey("breakpad")) {
            String breakpad = GameConfigObject.getInstance().get("breakpad");
            if (breakpad != null && !"".equals(breakpad)) {
                if ("off".equals(breakpad)) {
                    isBreakpad = false;
                }
            }
        }
        BTLog.i(TAG, "break is " + isBreakpad);
        if (isBreakpad) {
            // The previous default handler is kept and handed to DefaultExceptionHandler, which
            // passes the crash on to it after reporting.
            Thread.UncaughtExceptionHandler oldHandler = Thread
                    .getDefaultUncaughtExceptionHandler();

            Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this, oldHandler));
        }
        try {
            AndroidNDKHelper.SetNDKReciever(this, gameactivity);
            mLogo = new BTShowLogo(gameactivity);
            HainaReport.getInstance().init(gameactivity);
            initPush();
            MiitInterface.getDeviceIds(activity);//get oaid
            ZYWebView.setActivity(gameactivity);
            // Fires every second after a one-second delay. It runs on the Timer thread, not the UI
            // thread, so checkMemory and holdDeviceInfo run there too.
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    // Only foreground seconds are counted. At 60, 120, 180 and so on it checks
                    // free memory and saves uptime and app memory.
                    if (isTop) {
                        timeI++;
                        if (timeI % 60 == 0) {
                            checkMemory();
                            holdDeviceInfo();
                        }
                    }

                }
            };
            // A daemon Timer, so its thread does not keep the process alive on its own.
            timer = new Timer(true);

            timer.schedule(task, 1000, 1000);
            PowerManager pm = (PowerManager) gameactivity.getSystemService(Context.POWER_SERVICE);
            // SCREEN_DIM_WAKE_LOCK keeps the screen from turning off while the game runs; onPause
            // and onDestroy release it.
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, tag);
            mWakeLock.acquire();

            if (!PlatformUtil.readSharedPreferences(gameactivity, "shortCut")
                    .equals("true")) {

            }
            // Startup launch record with empty pl and pid. formatData adds the device fields, and
            // extend is empty because formatData does not escape quotes in it.
            JSONObject jo = new JSONObject();
            jo.put("pl", "");
            jo.put("pid", "");
            jo.put("type", "StartUp");
            jo.put("extend", "");
            sendLaunchTracking(jo);

            dbOrderDao = new DBOrderDao(gameactivity);

            new BuglyReport(gameactivity).checkLogFile(); // 检查log文件
            // Must exist before the setStringForKey call below, because setStringForKey does
            // nothing while btUserDefault is null.
            btUserDefault = new BTUserDefault(gameactivity); // 初始化BTUserDefault
                                                             // userAgent传给native
            String UserAgent="";
            // API 17 and later can read the default user agent without a view. Older versions
            // build a temporary WebView only to ask for its user agent string.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){//android 4.2
                UserAgent = WebSettings.getDefaultUserAgent(gameactivity);
            }else{
                UserAgent = new WebView(gameactivity).getSettings().getUserAgentString();
            }

            JSONObject userAgentEntry = new JSONObject();
            userAgentEntry.put("key", "BTWebViewDefalutWebUserAgent");
            userAgentEntry.put("value", UserAgent);
            setStringForKey(userAgentEntry);

            getParamFromBS(); // 获取由浏览器传到app中的参数

            // If the config value is not numeric, Integer.valueOf throws NumberFormatException.
            // The outer catch takes it, and the device, notch, sensor and locale setup below is
            // skipped.
            momery_warning = 500;
            if (GameConfigObject.getInstance().isMapKey("momery_warning")) {
                momery_warning = Integer.valueOf(GameConfigObject.getInstance()
                        .get("momery_warning"));
            }

            PIHelper.onCreate(activity);

            // Each notch visibility change sends ActionType 99 with isNotchHide set to "1" when
            // hidden and "0" otherwise.
            BTDeviceSDK.getInstance().init(gameactivity, gameactivity.getWindow().getDecorView(), new BTNotchChangeListener() {
                @Override
                public void onChange(boolean isHide) {
                    Map<String,Object> map = new HashMap<String,Object>();
                    if(isHide){
                        map.put("isNotchHide", "1");
                    }else{
                        map.put("isNotchHide", "0");
                    }
                    JSONObject jsonObject = SDKHelper.callBack("99", "0", "刘海屏改变", map);
                    AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", jsonObject);
                }
            });
            btSensorManager = new BTSensorManager(gameactivity);
            // _localeInfo is still empty at this point, so this builds the locale JSON once, and
            // later getLocaleInfo calls reuse it.
            _localeInfo=getLocaleInfo(null);
		BTLog.d("getLocaleInfo",""+_localeInfo);

            // The return values are discarded; these calls start the UI-thread measurements that
            // fill the static deviceFeature and resolution caches.
            getDeviceFeature(null);
            getResolution(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites both preference entries each minute, storing the tick count and the current app
     * memory as decimal strings.
     */
    private void holdDeviceInfo() {
        PlatformUtil.setSharedPreferences(gameactivity, BUGLY_TIME,
                timeI + "");

        PlatformUtil.setSharedPreferences(gameactivity, BUGLY_APP_MEMORY,
                PlatformUtil.getAppMemory(gameactivity) + "");

    }

    public void initPIManager() {

    }

    /**
     * Both figures are parsed as ints and divided in float so the ratio is not truncated to zero.
     * For example, 300 free out of 4000 total gives 0.075, which is below 0.1 and sends ActionType
     * 13 with the three memory figures. Any parse or JSON error is caught and only printed.
     */
    public void checkMemory() {
        try {
            int memoryFree = Integer.parseInt(PlatformUtil
                    .getAvailableMemory(gameactivity));
            int memoryTotal = Integer
                    .parseInt(PlatformUtil.getTotalMemory());
            if (memoryFree / (float) memoryTotal < 0.1) {
                // 当可用内存小于总内存的10%时 给客户端提示
                BTLog.i(tag, "memoryFree " + memoryFree + "M");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ActionType", "13");
                jsonObject.put("memoryFree",
                        PlatformUtil.getAvailableMemory(gameactivity));
                jsonObject.put("memoryApp",
                        PlatformUtil.getAppMemory(gameactivity));
                jsonObject.put("memoryTotal",
                        PlatformUtil.getTotalMemory());
                AndroidNDKHelper.SendMessageWithParameters(
                        "receiveCallBack", jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onTrimMemory(int level)
    {
        BTLog.w("BTSDK_JAVA", "onTrimMemory level=" + level);
        // Only TRIM_MEMORY_RUNNING_CRITICAL is reported; it sends the same ActionType 13 payload
        // that checkMemory builds, and lower trim levels are only logged.
        if(level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL){
            try
            {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ActionType", "13");
                jsonObject.put("memoryFree", PlatformUtil.getAvailableMemory(gameactivity));
                jsonObject.put("memoryApp", PlatformUtil.getAppMemory(gameactivity));
                jsonObject.put("memoryTotal", PlatformUtil.getTotalMemory());
                AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", jsonObject);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * resPath is appended directly to the files directory, so it must start with a separator, e.g.
     * "/lib/libgame.so". A ".remove" marker deletes the marker and the downloaded library. A
     * ".update" file then replaces the library by rename. Removal is checked first, so a pending
     * update still gets installed. The downloaded file is loaded if present; otherwise the bundled
     * library is loaded by name.
     */
    private void loadLibs(String resPath,String libName) {
        if(resPath == null || "".equals(resPath)){
            BTLog.e(tag, "resPath error");
            return;
        }
        if(libName == null || "".equals(libName)){
            BTLog.i(tag, "libname error");
            return;
        }
        File fileRM = new File(gameactivity.getFilesDir().getAbsolutePath() + resPath + ".remove");
        if(fileRM.exists()){
            fileRM.delete();
            File file = new File(gameactivity.getFilesDir().getAbsolutePath() + resPath);
            if(file.exists()){
                file.delete();
            }
        }

        File fileUpdate = new File(gameactivity.getFilesDir().getAbsolutePath() + resPath+".update");
        if(fileUpdate.exists()){
            File file = new File(gameactivity.getFilesDir().getAbsolutePath() + resPath);
            if(file.exists()){
                file.delete();
            }
            // rename
            fileUpdate.renameTo(file);
        }

        File file = new File(gameactivity.getFilesDir().getAbsolutePath()
                + resPath);
        if (file.exists()) {
            System.load(file.getAbsolutePath());
        } else {// 下载文件不存在 加载一下lib
            System.loadLibrary(libName);
        }
    }

    public void onStart() {
        // Marks the foreground period during which the one-second timer advances timeI.
        isTop = true;
    }

    public void onStop() {
        isTop = false;
    }

    /**
     * Ignores prms and returns the crash log directory that BuglyReport resolves for the current
     * activity.
     */
    public static String getSDCardPath(JSONObject prms) {

        return BuglyReport.getBuglyDir(instances.gameactivity);
    }

    public void setCrashInfo(JSONObject prms) {
        LogUnitils.printLog(TAG + "setCrashInfo");
        crashInfo = prms;


    }

    /**
     * Returns an empty string when DeviceUuidFactory throws, so callers building report strings
     * get an empty field instead of an exception.
     */
    public static String getUuid(JSONObject prms) {
        String uuid = "";
        try {
            uuid = DeviceUuidFactory.getUUID(instances.gameactivity)
                    .toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uuid;
    }

    public static String getIMEI(JSONObject prms) {
        return DeviceUuidFactory.getIMEI(instances.gameactivity);
    }

    /**
     * Returns the default time zone ID such as "Europe/Berlin", not a country code; prms is not
     * read.
     */
    public static String getLocaleCountryCode(JSONObject prms) {
        return TimeZone.getDefault().getID();
    }

    /**
     * Returns the UTF-16 length of the "string" member, so "汉字" gives 2. A missing member counts
     * as 0. If param is not valid JSON, json stays null and the next line throws
     * NullPointerException to the caller.
     */
    public static int getLength(String param) {
        JSONObject json = null;
        try {
            json = new JSONObject(param);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String string = json.optString("string");
        LogUnitils.printLog(TAG + "string is:" + string);
        return string.length();
    }

    /**
     * Blocking POST through HttpClient that returns the response body, or an empty string if
     * anything throws. The crash handler calls it from its own worker thread.
     */
    public String sendDataByPost(String url_string, HttpParams datas) {
        BTLog.d(tag, "url+" + url_string);
        String result = "";
        try {
            HttpClient client = HttpClient.defaultClient();
            result = client.httpPost(url_string, datas);
            BTLog.d(tag, "track result:" + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Calls the application's onTerminate and finishes the activity, then runs onDestroy for the
     * wake lock, push and helper cleanup, and finally ends the VM with System.exit.
     */
    public void quit(JSONObject prms) {
        gameactivity.getApplication().onTerminate();
        gameactivity.finish();
        onDestroy();
        System.exit(0);
    }

    /**
     * Releases the wake lock if one is held (it is null after onPause), shuts down push and
     * PIHelper, then starts a thread that waits 200 ms, brings up the home screen and kills this
     * process.
     */
    @SuppressLint("Wakelock")
    public void onDestroy() {
        System.out.println(TAG + "sdklib onDestroy");
        // 活动在结束前释放wakelock锁
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        OnePushSDK.getInstance().onDestroy();
        PIHelper.onDestroy();

        new Thread() {
            @Override
            public void run() {
                System.out.println(TAG + "Thread run");
                super.run();
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                BTLog.i(tag, "onDestroy2");
                Intent startMain = new Intent("android.intent.action.MAIN");
                startMain.addCategory("android.intent.category.HOME");
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }.start();
    }

	/**
	 * Asks for confirmation first. Only the positive button shuts down PIHelper, runs the preExit
	 * hook and calls exitGame; the negative button just closes the dialog.
	 */
	public void doExit() {
		BTLog.d(tag, "doExit");
		new AlertDialog.Builder(gameactivity).setTitle("提示").setMessage("确认退出游戏")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PIHelper.onDestroy();
						isExit = true;
						preExit();
						exitGame();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * Sends ActionType 7 so the native side hears of the exit before the activity is finished and
	 * the VM stopped.
	 */
	protected void exitGame() {
		System.out.println(TAG + "exitGame");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("ActionType", "7");
		} catch (Exception e) {
			e.printStackTrace();
		}
		AndroidNDKHelper.SendMessageWithParameters("receiveCallBack",
				jsonObject);
		gameactivity.finish();
		System.exit(0);
	}

    /**
     * A missing "url" makes getString throw JSONException, which is caught and logged, so nothing
     * opens.
     */
    public void openUrl(JSONObject prms) {
        try {
            String url = prms.getString("url");
            openUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
            BTLog.w(tag, e.getMessage());
        }
    }

    /**
     * First tries a plain VIEW intent. If that throws, it retries with the component that
     * resolveActivity picked. When nothing resolves, the retry is the same implicit intent, and
     * its exception propagates to the caller because it is outside the try.
     */
    public void openUrl(String url) {
        BTLog.d(url, "openUrl:" + url);

		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception e) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			ComponentName componentName = intent
					.resolveActivity(gameactivity.getPackageManager());
			if (componentName != null) {
				intent.setClassName(componentName.getPackageName(),
						componentName.getClassName());
			}
			startActivity(intent);
		}
	}

    /**
     * ACTION_CALL dials at once instead of opening the dialer. Without the phone permission
     * startActivity throws, and that exception is caught and logged like a missing url.
     */
    public void call(JSONObject prms) {
        try {
            String url = prms.getString("url");
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                    + url));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            BTLog.w(tag, e.getMessage());
        }
    }

    /**
     * Releases the wake lock and nulls it so the screen may sleep while paused and onResume knows
     * to acquire a new one.
     */
    public void onPause() {

        InnerBrowser.getInstacne(gameactivity).onPause();
		PIHelper.onPause();
		try {
			if (mWakeLock != null) {
				mWakeLock.release();
				mWakeLock = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
            BTLog.w(tag, e.getMessage());
        }
    }

    /**
     * Acquires only when the field is null, so repeated onResume calls without an onPause in
     * between do not stack wake locks.
     */
    public void onResume() {
        BTDeviceSDK.getInstance().onResume();

        OnePushSDK.getInstance().onResume();
        InnerBrowser.getInstacne(gameactivity).onResume();
		PIHelper.onResume();
        try {
            if (mWakeLock == null) {
                PowerManager pm = (PowerManager) gameactivity.getSystemService(Context.POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, tag);
                mWakeLock.acquire();
            }
        } catch (Exception e) {
            e.printStackTrace();
            BTLog.w(tag, e.getMessage());
        }
    }

    /**
     * Deletes only direct child files whose path ends in "dmp". Subdirectories and the folder
     * itself are left alone, and the method returns true whether or not anything was deleted or
     * the folder existed.
     */
    public static boolean deleteFoder(File file) {
        if (file.exists()) {// 判断文件是否存在
            if (file.isDirectory()) {// 判断是否是文件夹
                File[] files = file.listFiles();// 声明目录下所有的文件 files[];

                if (null != files) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isFile()
                                && files[i].getPath().endsWith("dmp")) {
                            files[i].delete();
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * All launches in this class go through the stored activity, so this throws
     * NullPointerException before onCreate.
     */
    public void startActivity(Intent intent) {
        gameactivity.startActivity(intent);
    }

    public void myStartActivity(Intent intent) {
        startActivity(intent);
    }

    public void addShortCut() {

    }

    /**
     * Locale.toString form, e.g. "zh_CN" or "en_US".
     */
    public static String getLocalLang() {
        return Locale.getDefault().toString();
    }

    /**
     * 游戏启动追踪
     */
    public void sendLaunchTracking(JSONObject prms) {
        // Builds the TakeSample record with formatData and queues it with HainaReport as retention
        // data.
        LogUnitils.printLog(TAG + "sendLaunchTracking_" + getPlatform());
        String data = formatData(prms);

		HainaReport.getInstance().addRetention(data);
	}

	/**
	 * 获取权限时需要调用此方法，统计结果
	 * @param prms
	 */
	public void addReportForRequestPermission(JSONObject prms) {
		// Builds a pipe-delimited OnEventSDK record wrapped as a one-element JSON array string,
		// with the timestamp in whole seconds. Double quotes in extend are escaped so that a JSON
		// extend such as {"result":"0"} fits inside the quoted element as {\"result\":\"0\"}.
		LogUnitils.printLog(TAG + "addReportForRequestPermission" + getPlatform());

		String uuid = getUuid(null);
		String pid = prms.optString("pid");
		String pl = prms.optString("pl");

		String type = prms.optString("type");
		String extend = prms.optString("extend");
		String eventId = prms.optString("EventID");
		String timeStamp = System.currentTimeMillis() / 1000 + "";

		String data ="[\"OnEventSDK||"+pid+"|"+pl+"|android||"+timeStamp+"|"+uuid+"|"+eventId+"|"+extend.replace("\"", "\\\"")+"||||\"]";

		BTLog.d("tag", "addReportForRequestPermission-------data:"+data);

		HainaReport.getInstance().addRetention(data);
	}

    public String formatData(JSONObject prms) {
        // The field order in the returned record is fixed: TakeSample, pid, uuid, model, OS
        // release, network, extend, pl, type, package, "android", IMEI, an empty field, version
        // name, brand, total memory, device type, time zone, library arch, OAID and the ANDROID_ID
        // passed through PlatformUtil.getMD5. Unlike addReportForRequestPermission, extend is not
        // escaped here, so it must not contain double quotes.
        String uuid = getUuid(null);
        String pid = prms.optString("pid");
        String pl = prms.optString("pl");

        String type = prms.optString("type");

		String libraryArch = getLibraryArchJava();
		String extend = prms.optString("extend");
		String oaid = MiitInterface.getOaid();
		String android_id = PlatformUtil.getMD5(Settings.Secure.getString(gameactivity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));

				return "[\"TakeSample|" + pid + "|" + uuid + "|" + Build.MODEL + "|"
						+ Build.VERSION.RELEASE + "|"
                        + PlatformUtil.getNetwork(instances.gameactivity)
                        + "|" + extend + "|" + pl + "|" + type + "|" + getPN()
                        + "|android|" + getIMEI() + "||"
                        + PlatformUtil.getVersionName(gameactivity) + "|"
                        + Build.BRAND + "|" + PlatformUtil.getTotalMemory() + "|"
                        + PlatformUtil.getDeviceType(gameactivity) + "|"
                        + TimeZone.getDefault().getID() + "|" + libraryArch + "|" + oaid +"|" + android_id   + "\"]";
            }

	/**
	 * The native method is bound only once its library is loaded; before that the call throws
	 * UnsatisfiedLinkError, which is caught here so the field becomes an empty string.
	 */
	public static String getLibraryArchJava(){
		String libraryArch = "";
		try {
			libraryArch= getLibraryArch();
		}catch (UnsatisfiedLinkError e){

		}
		return libraryArch;
	}




    // 留存统计 参数key为content 值为要转发的数据
    public void retention(JSONObject prms) {
        // Forwards the "content" string exactly as given, or an empty string if it is missing, to
        // the retention queue.
        LogUnitils.printLog(TAG + "retention:" + prms.toString());

        String data = prms.optString("content");
        HainaReport.getInstance().addRetention(data);
    }

    public void setIsExit(boolean bExit) {
        isExit = bExit;
    }

    /**
     * Returns an empty string instead of throwing when onCreate has not run yet.
     */
    public static String getVersion() {
        return instances != null ? PlatformUtil
                .getVersionName(instances.gameactivity) : "";
    }

    /**
     * Returns an empty string if the package manager cannot find this app's own package.
     */
    public String getVersionName() {
        PackageManager packageManager = gameactivity.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(
                    gameactivity.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSysVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getPN() {
        return instances.gameactivity.getPackageName();
    }

    public static String getIMEI() {

        return DeviceUuidFactory.getIMEI(instances.gameactivity);
    }

    public boolean isNullOrEmpty(String str) {

        return str == null || "".equals(str);
    }



    @Override
    public void onRestart()
    {
    }

    /**
     * Sends ActionType 98 with the Configuration orientation as a string: "1" for portrait and "2"
     * for landscape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        if(newConfig!=null){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ActionType", "98");
                jsonObject.put("errornu", "0");
                jsonObject.put("orientation", newConfig.orientation+"");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            AndroidNDKHelper.SendMessageWithParameters(
                    "receiveCallBack", jsonObject);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    }

    public void setNotificationSound(JSONObject prms){
        LogUnitils.printLog(TAG + "setNotificationSound prms="+prms);
        // A missing soundName becomes an empty string before it is handed to OnePushSDK.
        String soundName = prms.optString("soundName");
        OnePushSDK.getInstance().setNotificationSound(soundName);
    }

    /**
     * body, key and time are required, and a missing one throws inside the try, so nothing is
     * scheduled. time is read as a double and cast to int, so 90.9 becomes 90 seconds.
     * repeatInterval defaults to 4 when absent.
     */
    public void addLocalNotification(JSONObject prms) {
        System.out.println(TAG + "addLocalNotification prms="+prms);
        if(prms!=null){
            try {
                String body = prms.getString("body");
                String key = prms.getString("key");
                int time = (int) prms.getDouble("time");
                int repeatInterval = 4;
                if(prms.has("repeatInterval")){
                    repeatInterval = prms.getInt("repeatInterval");
                }
                // 传送过来的是秒数 转成毫秒
                long longtime = time * 1000l;
                OnePushSDK.getInstance().addLocalPush(key,body,longtime,repeatInterval);

            } catch (Exception e) {
                e.printStackTrace();
                LogUnitils.printLog(TAG + "addLocalNotification e="+e.toString());
            }
        }
    }

    public void cancelLocalNotification(JSONObject prms) {
        // A missing "key" throws JSONException before the clear call, so nothing is cancelled.
        LogUnitils.printLog(TAG + "cancelLocalNotification prms="+prms);
        try {
            String key = prms.getString("key");
            OnePushSDK.getInstance().clearLocalNotificationByKey(key);
        } catch (Exception e) {
            e.printStackTrace();
            LogUnitils.printLog(TAG + "cancelLocalNotification e="+e.toString());
        }
    }

    public void cancelAllLocalNotification(JSONObject prms) {
        LogUnitils.printLog(TAG + "cancelAllLocalNotification prms="+prms);
        OnePushSDK.getInstance().clearAllLocalNotification();
    }

    /**
     * Every field is read with optString, so absent fields reach OnePushSDK as empty strings.
     */
    public void addRemoteNotification(JSONObject prms) {
        System.out.println(TAG + "addRemoteNotification prms="+prms);
        String gameName = prms.optString("gn");
        String platform = prms.optString("platform");
        String serverid = prms.optString("serverid");
        String pid = prms.optString("pid");
        String url = prms.optString("url");

        OnePushSDK.getInstance().addRemotePush(gameName, platform, serverid, pid, url);
    }

    protected void initPush() {
        // Push is started with the application context, not the activity, and both connection
        // callbacks are left empty.
        LogUnitils.printLog(TAG + "initPush");

        OnePushSDK.getInstance().init(gameactivity.getApplicationContext(), new OnePushListener() {
			@Override
			public void onServiceConnected() {
			}

			@Override
			public void onServiceDisconnected() {

			}
		});
    }


    /**
     * Schedules a relaunch of the same activity class 100 ms from now and then exits the VM.
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent with id 123456, and FLAG_IMMUTABLE
     * is required for PendingIntents on API 31 and later. The RTC alarm does not wake a sleeping
     * device.
     */
    public void restartApplication(JSONObject prms) {
        BTLog.i(tag, "restartApplication");
        Intent mStartActivity = new Intent(gameactivity, gameactivity.getClass());
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(gameactivity, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) gameactivity.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

    /**
     * 字符串拷贝至剪贴板
     * */
    @SuppressLint("NewApi")
    public void copyStringToPasteboard(JSONObject prms) {
        // A missing "string" copies an empty string; leading and trailing whitespace is trimmed
        // before the text is placed on the clipboard.
        String copy = prms.optString("string");
        ClipboardManager clip = (ClipboardManager) gameactivity
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clip.setText(copy.trim());
    }

    /**
     * The back key is routed to exit(null). The method returns true for every key code, including
     * keys it does nothing with.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BTLog.d(tag, "onKeyDown" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            BTLog.d(tag, "on back envent");
            exit(null);
        }
        return true;
    }

    /**
     * The player gets the current activity before each play, and this object is passed as the
     * callback that receives endPlay.
     */
    public void playVideo(JSONObject json) {
        VideoPlayer.getInstacne(gameactivity).setActivity(gameactivity);
        VideoPlayer.getInstacne(gameactivity).playVideo(json, this);
    }

    /**
     * Closes the separate video activity if one was used. While the logo sequence is showing, a
     * finished video continues it and an error ends it, and any other flag does nothing. Outside
     * the logo sequence, ActionType 12 is sent with errornu set to the flag.
     */
    @Override
    public void endPlay(int flag) {
        if (VideoPlayer.getInstacne(gameactivity).isPlayVideoActivity()) {
            PlayVideoActivity.PVA.finish();
        }
        LogUnitils.printLog(TAG + "endPlay");
        if (mLogo.isShowing) {
            switch (flag) {
                case VideoPlayer.PLAY_FINISH:
                    mLogo.showLogoView(null);
                    break;
                case VideoPlayer.PLAY_ERROR:
                    mLogo.logoFinishCallBack();
                    break;
            }
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ActionType", "12");
                jsonObject.put("errornu", String.valueOf(flag));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AndroidNDKHelper.SendMessageWithParameters("receiveCallBack",
                    jsonObject);
        }
    }

    /**
     * Sends ActionType 13 with isSystemWarning "1" and no figures, so the native side can tell a
     * system warning from the ratio-based warning in checkMemory.
     */
    @Override
    public void onLowMemory() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ActionType", "13");
            jsonObject.put("errornu", "0");
            jsonObject.put("isSystemWarning", "1");

            AndroidNDKHelper.SendMessageWithParameters("receiveCallBack",
                    jsonObject);
            BTLog.i(tag, "low memory");
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Looks the share helper up by reflection, so a build without that class only prints
     * ClassNotFoundException. initWX runs before every share call, and both methods are invoked as
     * static because the receiver is null.
     */
    public void shareWeixin(JSONObject prms) {
        try {
            Class<?> clazz = Class.forName("com.platform.weixin.ShareHelper");

            Method methodinit = clazz.getMethod("initWX", Context.class);
            System.out.println(methodinit);
            methodinit.invoke(null,gameactivity);
            Class[] argsClass =  new Class[]{prms.getClass()};

            Method method = clazz.getMethod("shareWeixin", argsClass );
            System.out.println(method);
            method.invoke(null, prms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new ShareSDKInvoke through its no-argument constructor on every call; any
     * reflection failure is only printed.
     */
    public void shareQQ(JSONObject prms) {
        try {
            Class<?> clazz = Class.forName("com.platform.sdk.share.invoke.ShareSDKInvoke");

            Method method = clazz.getMethod("shareQQ", Activity.class, JSONObject.class);
            method.invoke(clazz.newInstance(), gameactivity, prms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void shareWeiBo(JSONObject prms) {
        try {
            Class<?> clazz = Class.forName("com.platform.sdk.share.invoke.ShareSDKInvoke");

            Method method = clazz.getMethod("shareWeiBo", Activity.class,
                    JSONObject.class);
            method.invoke(clazz.newInstance(), gameactivity, prms);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called for every activity result without filtering by request code, so the share module must
     * ignore codes it does not own.
     */
    public void onShareActivityResult(int requestCode, int resultCode,
                                      Intent data) {
        try {
            Class<?> clazz = Class.forName("com.platform.sdk.share.invoke.ShareSDKInvoke");
            Method method = clazz.getMethod("onActivityResult", int.class,
                    int.class, Intent.class);
            method.invoke(clazz.newInstance(), requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends ActionType 11 with no other fields to tell the native side a share flow has returned.
     */
    public static void shareBack() {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ActionType", "11");
            AndroidNDKHelper.SendMessageWithParameters("receiveCallBack",
                    jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A missing "filename" passes an empty string to PlatformUtil.readFileWithEncode.
     */
    public static String getFileData(JSONObject prms) {
        String file = prms.optString("filename");
        BTLog.d("BT_SDK_JAVA", "getFileData:" + file);
        return PlatformUtil.readFileWithEncode(file,
                instances.gameactivity);
    }

    /**
     * Only the levels "debug" and "release" are logged; any other or missing level drops the
     * message.
     */
    public static void bt_log(JSONObject prms) {
        String log = prms.optString("log");
        String loglevel = prms.optString("logLevel");

        if ("debug".equals(loglevel)) {
            LogUnitils.printLog(TAG + log);
        } else if ("release".equals(loglevel)) {
            BTLog.i(tag, log);
        }
    }

    /**
     * Internal files directory of the app, the same path that loadLibs and getFilesDir use.
     */
    public static String getWritablePath(JSONObject prms) {
        return instances.gameactivity.getFilesDir().getAbsolutePath();
    }

    /**
     * Names come from getQueryParameterNames, and getQueryParameter returns the first decoded
     * value for a repeated name. An opaque URI such as "mailto:x" makes getQueryParameterNames
     * throw UnsupportedOperationException, which is not caught here.
     */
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

    @Override
    public void onNewIntent(Intent intent) {
        // A new link sends ActionType 14 at once with all query parameters. It also stores them in
        // paramsFromBrowser so that a later handleUrlCallBack can deliver them again as ActionType
        // 26.
        Uri uri = intent.getData();
        if (uri != null) {
            JSONObject jsonObject = paserUrlParam(uri);
            getParamFromBS(uri); // 获取由浏览器传到app中的参数

            try {
                jsonObject.put("ActionType", "14");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AndroidNDKHelper.SendMessageWithParameters("receiveCallBack",
                    jsonObject);
        }
    }

    // 给浏览器平台传递信息
    @Override
    public void sendInformationToPlatform(JSONObject prms) {
        // Type is the enum ordinal: 0 creates a role, 1 enters the hall, 2 reports a role level. A
        // missing Type becomes 0. A value outside 0 to 2 makes values()[Type] throw
        // ArrayIndexOutOfBoundsException to the caller.
        int Type = 0;
        try {
            Type = prms.optInt("Type");
        } catch (Exception e) {
        }
        fanctionType fanctionTypeValue = fanctionType.values()[Type];
        switch (fanctionTypeValue) {
            case K_CREATE_NEWROLE:
                createNewRole(prms);
                break;
            case K_ROLE_LEVEL:
                roleLevel(prms);
                break;
            case K_ENTER_THEGAMEHALL:
                enterTheGameHall(prms);
                break;
            default:
                break;
        }

    }

    /**
     * Empty platform hooks reached through sendInformationToPlatform; a subclass overrides the
     * ones its platform needs.
     */
    public void enterTheGameHall(JSONObject prms) {
    }

    public void createNewRole(JSONObject prms) {
    }

    public void roleLevel(JSONObject prms) {
    }

    /**
     * Static, so it needs instances from onCreate; returns PlatformUtil's device info JSON as a
     * string.
     */
    public static String getDeviceInfo(JSONObject prms) {
        return PlatformUtil.getDeviceInfo(instances.gameactivity).toString();
    }

    /**
     * Gives native code the activity's AssetManager; it throws NullPointerException before
     * onCreate.
     */
    public static AssetManager getAssetManager() {
        System.out.println("java getAssetManager");
        return instances.gameactivity.getAssets();
    }

    public void openCustomWebView(JSONObject prms) {
        // 如果为true 则在SDK中实现
        String exclusive = prms.optString("exclusive");
        if(exclusive==null || "".equals(exclusive)){
            InnerBrowser.getInstacne(gameactivity).openCustomWebView(
                    prms);
        }else{
            Intent intent = new Intent(gameactivity, BTWebviewActivity.class);
            intent.putExtra("prms", prms.toString());
            startActivity(intent);
        }
    }

    public void closeCustomWebView(JSONObject prms) {
        // The request parameters are not passed on; InnerBrowser receives null.
        InnerBrowser.getInstacne(gameactivity).closeCustomWebView(null);
    }

    public void showLogoView(JSONObject prms) {
        try {
            // Overwrites any "pl" from native with getPlatform() before the logo view reads it. A
            // null prms throws NullPointerException, which the JSONException catch does not
            // handle.
            prms.put("pl", getPlatform());
            mLogo.showLogoView(prms);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fits a 1136x640 design canvas on the screen by taking the smaller of the two axis ratios. On
     * 1920x1080, 1920/1136 is about 1.690 and 1080/640 is 1.6875, so the result is 1.6875. The
     * initial 2.0 is always replaced.
     */
    public float getAdaptationScale() {

        float baseWidth = 1136;
        float baseHeight = 640;
        float scale = 2.0f;
        WindowManager wm = gameactivity.getWindowManager();
        float width = wm.getDefaultDisplay().getWidth();
        float height = wm.getDefaultDisplay().getHeight();
        if (width / baseWidth < height / baseHeight) {
            scale = width / baseWidth;

        } else {
            scale = height / baseHeight;
        }
        return scale;
    }

    public void setLoginInfo(JSONObject prms) {
    }

    public String getOrderExt(JSONObject prms) {
        // With a null map, map2String returns an empty string, so subclasses override this to add
        // order extras.
        return map2String(null);
    }

    /**
     * Every entry is prefixed with "&", so {a=1, b=2} gives "&a=1&b=2" in the map's iteration
     * order. Keys and values are not encoded, and a null map gives an empty string.
     */
    public String map2String(Map<String, String> map) {
        StringBuilder strBuilder = new StringBuilder();
        if (map != null) {
            Iterator<Map.Entry<String, String>> entries = map.entrySet()
                    .iterator();
            while (entries.hasNext()) {
                Map.Entry<String, String> entry = entries.next();
                strBuilder.append("&");
                strBuilder.append(entry.getKey());
                strBuilder.append("=");
                strBuilder.append(entry.getValue());
            }
        }
        return strBuilder.toString();
    }

    public void showMessage(JSONObject prms) {
        String msg = prms.optString("msg");
        Toast.makeText(gameactivity, msg, Toast.LENGTH_LONG).show();
    }


    /**
     * Default answer "0" for platforms without their own login state; a subclass overrides it.
     */
    public String isLogined(JSONObject prms) {
        return "0";
    }

    /**
     * The three order methods delegate to the DBOrderDao created in onCreate; calling them before
     * onCreate throws NullPointerException.
     */
    public void issueDJOrders(JSONObject prms) {
        dbOrderDao.issueDJOrders(prms);
    }

    public void saveDJOrder(JSONObject prms) {
	dbOrderDao.saveDJOrder(prms);
    }

    public void setRequestDJOrderInfo(JSONObject prms) {
        dbOrderDao.setRequestDJOrderInfo(prms);
    }

	public void setMainScreenBrightness(JSONObject prms) {
		// Values above 1.0 are clamped, but values below 0 pass through; a negative
		// screenBrightness such as -1 returns the window to the system brightness. A non-numeric
		// string throws NumberFormatException, which is caught.
		try {
			if (prms.has("brightness")) {
				float value = Float.valueOf(prms.optString("brightness"));
				if (value > 1.0f) {
					value = 1.0f;
				}
				WindowManager.LayoutParams lp = gameactivity.getWindow().getAttributes();
				lp.screenBrightness = value;
				gameactivity.getWindow().setAttributes(lp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getMainScreenBrightness(JSONObject prms) {
		String s = "0.0";
		try {
			WindowManager.LayoutParams lp = gameactivity.getWindow().getAttributes();
			float brightness = lp.screenBrightness;
			// BRIGHTNESS_OVERRIDE_NONE means this window sets no brightness, so the system setting
			// from 0 to 255 is scaled to 0 to 1; 128 gives about 0.50196. Any failure returns
			// "0.0".
			if (Float.compare(brightness, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) == 0) {
				// 当 Activity 未设置 screenBrightness 时使用系统亮度
				brightness = Settings.System.getInt(gameactivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f;
			}
			s = String.valueOf(brightness);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

    public String getStringForKey(JSONObject prms) {
        String s = "";
        // Returns an empty string until onCreate has created btUserDefault.
        if(btUserDefault!=null){
        	String key = prms.optString("key");
        	s=btUserDefault.getStringForKey(key);
        }
        return s;
    }

    public void setStringForKey(JSONObject prms) {
        // Does nothing before onCreate creates btUserDefault; missing key or value are stored as
        // empty strings.
        if(btUserDefault!=null){
        	 String key = prms.optString("key");
             String value = prms.optString("value");
        	btUserDefault.setStringForKey(key, value);
        }
    }

    public void flush(JSONObject prms) {
        // Writes pending key/value changes through BTUserDefault and does nothing before onCreate.
        if(btUserDefault!=null){
        	btUserDefault.flush();
        }
    }

    public void submitBug(JSONObject prms) {
        // Uses the static instances activity, so it also works when called on another BaseSdk
        // object.
        new BuglyReport(instances.gameactivity).submitBug(prms);
    }

    /**
     * Returns early on an empty result, which Android delivers when a request is interrupted.
     * Otherwise it first reports each permission, then records a refusal time, then runs the
     * storage or camera follow-up for the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (permissions.length <= 0 || grantResults.length <= 0) {
            return;
        }
        BTLog.d("tag", "daozhelile "+permissions[0]+"-----"+grantResults[0]);

        JSONObject json = new JSONObject();
        try {
            // 用户授权结果统计
            json.put("pl", "");
            json.put("pid", "");
            json.put("type", "StartUp");
            // One report per permission, reusing the same json object; extend and EventID are
            // overwritten before each send. EventID is the part after the last dot, so
            // "android.permission.CAMERA" gives "CAMERA", and result "1" means denied.
            for (int i = 0; i < grantResults.length; i++) {
                JSONObject extend = new JSONObject();
                if(grantResults[i]==PackageManager.PERMISSION_DENIED){
                    extend.put("result", "1");
                }else {
                    extend.put("result", "0");
                }
                String permission = permissions[i].substring(permissions[i].lastIndexOf(".")+1);
                extend.put("systemVersion", getSysVersion());
                extend.put("model", getModel());
                extend.put("permission", permission);

                json.put("extend", extend.toString());
                json.put("EventID", permission);


                addReportForRequestPermission(json);
            }
        } catch (Exception e) {
        }



        // Any single denial marks the whole request as refused.
        boolean hasAllGranted = true;
        for (int i=0; i<grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                hasAllGranted = false;
                break;
            }
        }
        // Stores the refusal time, but not for the storage-install request or Google builds.
        // shouldOpenPermission then blocks further requests for 48 hours. commit writes
        // synchronously.
        if (!hasAllGranted && requestCode != CODE_FOR_READ_PERMISSION && PlatformType.platformType != PlatformType.PLATFORMTYPE_GOOGLE) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(gameactivity);
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("refusePermission", System.currentTimeMillis()).commit();
        }

        if (requestCode == CODE_FOR_READ_PERMISSION) {
            System.out.println("onRequestPermissionsResult requestCode="+requestCode);
            // Only the first permission is checked. When storage is granted, the install that
            // installApk deferred goes ahead with the remembered path.
            if (permissions[0].equals("android.permission.READ_EXTERNAL_STORAGE") &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(installApkPath!=null){
                    _installApk(installApkPath);
                }
            }else{
                try
                {
                    // shouldShowRequestPermissionRationale 是Android6.0新加的方法，用来判断之前用户是否点击了“不再提醒”
                    Class cls = gameactivity.getClass();
                    Method shouldShowRequestPermissionRationale = cls.getMethod("shouldShowRequestPermissionRationale", String.class);
                    // shouldShowRequestPermissionRationale is reached by reflection. True means
                    // the user denied without choosing not to be asked again, so the dialog can
                    // request once more. False leads to the dialog that opens app settings.
                    boolean should = (boolean) shouldShowRequestPermissionRationale.invoke(gameactivity, Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (should)
                    {
                        String first = "应用需要获取<font color='#62affd'>存储空间</font>权限";
                        String second = "用于为您提供正常的下载服务";
                        String title = "去允许";
                        showDialog(title, first, second,new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog is dismissed and cleared first, so showDialog can
                                // create a fresh one if the request is denied again.
                                if(dialog!=null){
                                    dialog.dismiss();
                                }
                                dialog = null;
                                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, BaseSdk.CODE_FOR_READ_PERMISSION);
                            }
                        });
                    } else {
                        String first = "应用需要获取<font color='#62affd'>存储空间</font>权限才能正常使用";
                        String second = "点击前往设置后，在\"权限\"中设置开启";
                        String title = "前往设置";
                        showDialog(title, first, second, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(dialog!=null){
                                    dialog.dismiss();
                                }
                                dialog = null;
                                simpleSetting();
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else if (requestCode == CODE_FOR_CAMERA) {

            // When camera access is granted the scanner opens and the method returns. Otherwise
            // ActionType 33 with errornu "1" is sent before the dialog, so the native side does
            // not wait on a scan.
            if (permissions[0].equals(pre_permission+"CAMERA") && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openScan();
                return;
            }
            scanCallBack();
            try
            {
                // shouldShowRequestPermissionRationale 是Android6.0新加的方法，用来判断之前用户是否点击了“不再提醒”
                Class cls = gameactivity.getClass();
                Method shouldShowRequestPermissionRationale = cls.getMethod("shouldShowRequestPermissionRationale", String.class);
                boolean should = (boolean) shouldShowRequestPermissionRationale.invoke(gameactivity, Manifest.permission.CAMERA);
                if (should)
                {
                    // Both camera dialogs cannot be cancelled. The first re-requests the
                    // permission; the second, shown when the system will not ask again, opens app
                    // settings.
                    new AlertDialog.Builder(gameactivity)
                            .setMessage("カメラ機能の制限を解除する事で、こちらの機能を使用する事ができます。＊設定上のカメラ機能を制限している際は、正常にこちらの機能を使用する事ができません。")
                            .setPositiveButton("確認",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermission(Manifest.permission.CAMERA, BaseSdk.CODE_FOR_CAMERA);
                                }
                            }).setCancelable(false).show();

                } else {
                    new AlertDialog.Builder(gameactivity)
                            .setMessage("カメラ機能の制限を解除する事で、こちらの機能を使用する事ができます。＊設定上のカメラ機能を制限している際は、設定上から制限解除を行った上で、再度こちらの機能をご利用ください。")
                            .setPositiveButton("確認",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    simpleSetting(); // 弹窗引导用户设置授权
                                }
                            }).setCancelable(false).show();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    public void onClipImage(JSONObject prms) {
        Imager.getInstacne(gameactivity).onClipImage(prms);
    }

    public void captureScreen(JSONObject prms) {
        Imager.getInstacne(gameactivity).captureScreen(prms);
    }

    /**
     * Every result goes to the image, browser, PIHelper and share handlers first. Only request
     * code 8 with result code 3 is treated as a scan, and its "text" extra is checked for a token.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Imager.getInstacne(gameactivity).onActivityResult(requestCode,
                resultCode, data);
        InnerBrowser.getInstacne(gameactivity).onActivityResult(requestCode,
                resultCode, data);
        PIHelper.onActivityResult(requestCode, resultCode, data);
        onShareActivityResult(requestCode, resultCode, data);
        if (requestCode == ID_start_capture
                && resultCode == ID_decode_succeeded) {
            String url = data.getStringExtra("text");
            checkToken(url);
        }
    }

    public void pause(JSONObject prms) {
    }

    /**
     * Builds the expected expansion file path without checking that it exists. For version code 12
     * and package com.example.game it is
     * "<external>/Android/obb/com.example.game/main.12.com.example.game.obb". Any failure returns
     * an empty string.
     */
    public String generateSaveFileName(JSONObject prms) {
        String s = "";
        try {
            String versionCode = "" + PlatformUtil.getVersionCode(gameactivity);
            String fileName = "main." + versionCode + "." + gameactivity.getPackageName() + ".obb";
            File root = Environment.getExternalStorageDirectory();
            String EXP_PATH = File.separator + "Android" + File.separator
                    + "obb" + File.separator;
            String path = root.toString() + EXP_PATH
                    + gameactivity.getPackageName();
            s = path + File.separator + fileName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return s;
    }

    /**
     * Posts the measurement to the UI thread and polls every 10 ms until the runnable clears the
     * flag or the counter reaches 100, about 1 s. After a timeout it returns the previous cache,
     * "{}" the first time. A call made while a measurement is pending returns the cache at once
     * without waiting.
     */
    public static String getDeviceFeature(JSONObject prms) {
        if (!runGetDeviceFeature) {
            runGetDeviceFeature = true;
            runGetDeviceFeatureCount = 1;
            BTLog.d("", "thread begin");
            instances.gameactivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("functionName", "getDeviceFeature");
                        jsonObject.put("statusBarHeight", BTDeviceSDK.getInstance().getStatusBarHeight());
                        jsonObject.put("navigationBarHeight", BTDeviceSDK.getInstance().getNavigationBarHeight());
                        jsonObject.put("topDangerHeigth", BTDeviceSDK.getInstance().getTopDangerHeigth());
                        // Both spellings carry the same value, so callers reading either key get
                        // the top inset.
                        jsonObject.put("topDangerHeight", BTDeviceSDK.getInstance().getTopDangerHeigth());
                        jsonObject.put("bottomDangerHeight", BTDeviceSDK.getInstance().getBottomDangerHeight());
                        jsonObject.put("leftDangerWidth", BTDeviceSDK.getInstance().getLeftDangerWidth());
                        jsonObject.put("rightDangerWidth", BTDeviceSDK.getInstance().getRightDangerWidth());

                        BTLog.d(BaseSdk.TAG,"getDeviceFeature result= "+jsonObject.toString());
                        deviceFeature = jsonObject.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally{
                        runGetDeviceFeature = false;
                    }

                }
            });
            // 等待UI线程中的任务结束
            while (runGetDeviceFeature) {
                try {
                    Thread.sleep(10);
                    runGetDeviceFeatureCount++;
                    if (runGetDeviceFeatureCount >= 100) {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            BTLog.d("", "thread end");
            return deviceFeature;
        } else {
            return deviceFeature;
        }

    }

    /**
     * Same post-and-poll pattern as getDeviceFeature, but it uses this instance's activity. Until
     * the UI thread succeeds, the cached reply keeps errornu "1".
     */
    @SuppressLint("NewApi")
    public String getResolution(JSONObject prms) {
        if (!runGetResolution) {
            runGetResolution = true;
            runGetResolutionCount = 1;
            BTLog.d("", "thread begin");
            gameactivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        JSONObject json = new JSONObject();
                        Point p = BTDeviceSDK.getInstance().getDisplayResolution();
                        json.put("width", String.valueOf(p.x));
                        json.put("height", String.valueOf(p.y));
                        json.put("errornu", "0");
                        BTLog.d(BaseSdk.TAG,"getResolution result= "+json);
                        resolution =json.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally{
                        runGetResolution = false;
                    }

                }
            });
            // 等待UI线程中的任务结束
            while (runGetResolution) {
                try {
                    Thread.sleep(10);
                    runGetResolutionCount++;
                    if (runGetResolutionCount >= 100) {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            BTLog.d("", "thread end");
            BTLog.d("BTJAVA resolution", resolution);
            return resolution;
        } else {
            return resolution;
        }

    }

    public void doCustomWebViewAction(JSONObject prms) {
        InnerBrowser.getInstacne(gameactivity).doCustomWebViewAction(prms);

    }
    //--自带截图-----
    private void initSystemscreenShot(){
        // The manager is created once and kept. Its listener sends ActionType 30 with errornu "1"
        // for an empty image path, or "0" with the path otherwise.
        if (mSystemScreenShotManager == null) {
            mSystemScreenShotManager = SystemScreenShotManager.newInstance(gameactivity);
            mSystemScreenShotManager.setListener(new SystemScreenShotManager.OnScreenShotListener() {
                @Override
                public void onShot(String imagePath) {
                    JSONObject jsonObject;
                    if (TextUtils.isEmpty(imagePath)) {
                        jsonObject = SDKHelper.callBack("30", "1", "截图失败", null);
                    } else {
                        Map<String,Object> hashMap = new HashMap<String,Object>();
                        hashMap.put("path", imagePath);
                        jsonObject = SDKHelper.callBack("30", "0", "截图成功", hashMap);
                    }

                    AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", jsonObject);
                }
            });
        }
    }

    public void systemScreenShot(JSONObject prms){
        // isOpen "0" stops listening and "1" starts it; any other value only makes sure the
        // manager exists.
        initSystemscreenShot();
        if(mSystemScreenShotManager != null) {
            String isOpen = prms.optString("isOpen");
            if(isOpen.equals("0")){
                mSystemScreenShotManager.stopListen();
            } else if(isOpen.equals("1")){
                mSystemScreenShotManager.startListen();
            }
        }
    }


    /**
     * btSensorManager is set in onCreate, so calling this earlier throws NullPointerException
     * before the JSON is built.
     */
    public String getSensorInfo(JSONObject prms) {
        JSONObject json = new JSONObject();
        try {
            json.put("SensorName", btSensorManager.getSensorName());
            json.put("SensorVendor", btSensorManager.getSensorVendor());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Forwarded so the device helper can recompute insets and notch state when focus returns.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        BTDeviceSDK.getInstance().onWindowFocusChanged(hasFocus);
    }

    /**
     * Default "0"; a subclass overrides it to report that it is that SDK type.
     */
    public String isZYXSDK(JSONObject prms) {
        return "0";
    }


    public void installApk(JSONObject prms) {
        System.out.println("installApk prms="+prms);
        // An empty path returns without effect. Otherwise the path is stored before the permission
        // check, so the permission callback can finish the install.
        String apkPath = prms.optString("path");
        if(apkPath==null || "".equals(apkPath)){
            return;
        }
        // 需要申请读取权限的
        installApkPath = apkPath;

        if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            _installApk(apkPath);
        } else {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, BaseSdk.CODE_FOR_READ_PERMISSION);
        }
    }

    private void _installApk(String file){
        System.out.println("_installApk file="+file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // setFlags replaces the flags, so on this path the intent carries only the read grant,
            // which the installer needs to open the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            String authority = null;
            try {
                PackageInfo info = gameactivity.getPackageManager().getPackageInfo(gameactivity.getPackageName(), PackageManager.GET_PROVIDERS);
                ProviderInfo[] providers = info.providers;
                for (ProviderInfo provider: providers) {
                    if (provider.name.equals("com.platform.unitils.FileProvider")) {
                        authority = provider.authority;
                    }
                }
                uri = com.platform.unitils.FileProvider.getUriForFile(gameactivity, authority, new File(file));
            } catch (Exception e) {
                e.printStackTrace();
                android.widget.Toast.makeText(gameactivity, "安装出错", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            uri = Uri.fromFile(new File(file));
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        gameactivity.startActivity(intent);
    }


    /**
     * 打开app的应用详情 让用户设置
     * */
    public void simpleSetting()
    {
        // Opens this app's details page in system settings so the user can grant permissions. If
        // that throws, it falls back to the general settings screen.
        Intent intent = new Intent();
        try
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", gameactivity.getPackageName(), null));
            }

            startActivity(intent);
        }
        catch (Exception localException)
        {
            intent = new Intent("android.settings.SETTINGS");
            startActivity(intent);
        }

    }

    /**
     * checkSelfPermission is called by reflection. If the call fails, the result depends on the OS
     * version: below Android M it is true, because permissions were granted at install time.
     */
    public boolean checkPermission(String permission) {
        boolean granted;
        try {
            // checkSelfPermission 是Android6.0新加的方法，用来判断用户是否给定权限
            // 调用系统方法反射调用
            Class cls = gameactivity.getClass();
            Method checkSelfPermission = cls.getMethod("checkSelfPermission", String.class);
            int ret = (int) checkSelfPermission.invoke(gameactivity, permission);
            granted = ret == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            e.printStackTrace();
            granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        }
        return granted;
    }

    /**
     * 权限申请被拒绝后，无论引导用户几个权限，间隔两天再申请
     * */
    public boolean shouldOpenPermission() {
        // 172800000 ms is 48 hours. A stored time of 0 means no refusal was recorded, so requests
        // are allowed. A refusal 10 hours ago returns false, and one 49 hours ago returns true.
        long time = PreferenceManager.getDefaultSharedPreferences(gameactivity).getLong("refusePermission", 0);
        long now = System.currentTimeMillis();
        boolean isTimeEnough = (now - time) < 172800000;
        if (isTimeEnough && (time != 0)) // 从未被拒绝过时time为0
            return false;
        else
            return true;
    }

    /**
     * Skipped entirely inside the 48-hour window. The result comes back through
     * onRequestPermissionsResult with the same code.
     */
    public void requestPermission(String permission, int code) {
        if (shouldOpenPermission()) {
            Class cls = gameactivity.getClass();
            try {
                Method requestPermissions = cls.getMethod("requestPermissions", String[].class, int.class);
                requestPermissions.invoke(gameactivity, new String[]{ permission }, code);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same 48-hour gate, then BTPermissions asks for all the given permissions at once.
     */
    public void requestPermission(String[] prms) {
        if (shouldOpenPermission()) {
            BTPermissions.requestMorePermissions(instances.gameactivity,prms);
        }
    }

    /**
     * Dialog texts go through Html.fromHtml, so font tags render as color. The dialog cannot be
     * cancelled, so its single button, labelled btnTitle, is the only way to close it. The
     * instance is stored in dialog so the listener can dismiss it.
     */
    @SuppressWarnings("deprecation")
    private void showDialog(String btnTitle, String first, String second, View.OnClickListener listener)
    {
        LayoutInflater inflater = LayoutInflater.from(gameactivity);
        View rootView = inflater.inflate(R.layout.permission_dialog_alert, null);
        TextView txtFirst = (TextView) rootView.findViewById(R.id.gamesdk_alert_first_text);
        TextView txtSecond = (TextView) rootView.findViewById(R.id.gamesdk_alert_second_text);
        txtFirst.setText(Html.fromHtml(first));
        txtSecond.setText(Html.fromHtml(second));

        Button btnNegative = (Button) rootView.findViewById(R.id.gamesdk_alert_negative);
        btnNegative.setText(btnTitle);

        dialog = new Dialog(gameactivity, R.style._dialog_style);
        dialog.setContentView(rootView);//加载布局
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        btnNegative.setOnClickListener(listener);
        dialog.show();
    }

	public void requestPermissions(Context context) {
		if (shouldOpenPermission()) {
			// Delegates to BTPermissions behind the same 48-hour gate as the other request
			// methods.
			BTPermissions.requestPermissions(context);
		}
	}

	/****************
	 * 内存相关
	 ********************/
	public void setMemoryWarning(JSONObject json) {
		// An empty or missing value keeps the current threshold. A non-numeric one throws
		// NumberFormatException to the caller, because nothing here catches it.
		String memoryWarning = null;
		memoryWarning = json.optString("memory_warning");
		if (memoryWarning != null && !"".equals(memoryWarning)) {
			BTLog.i(TAG, "设置memory warning阀值为:" + memoryWarning);
			momery_warning = Integer.parseInt(memoryWarning);
		}
	}

	/**
	 * Byte counts are divided by 1024 and cast to int, so values are in KiB. 3 GiB of free memory
	 * gives "3145728". lowMemory is the text "true" or "false".
	 */
	public String getMemoryInfo(JSONObject json) {
		ActivityManager am = (ActivityManager) gameactivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("availMem", String.valueOf((int) (memoryInfo.availMem / 1024)));
			jsonObject.put("lowMemory", String.valueOf(memoryInfo.lowMemory));
			jsonObject.put("threshold", String.valueOf((int) (memoryInfo.threshold / 1024)));
			jsonObject.put("totalMem", String.valueOf((int) (memoryInfo.totalMem / 1024)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	// 获取国家等信息
	public String getLocaleInfo(JSONObject json) {
		// Built once and then served from _localeInfo. Currency.getInstance throws for a locale
		// without a country, such as plain "en", so both currency fields fall back to empty
		// strings.
		String s = "";
		if (!"".equals(_localeInfo) && _localeInfo != null) {
			s = _localeInfo;
		} else {
			JSONObject jsonObject = new JSONObject();
			try {
				Locale lc = Locale.getDefault();
				try {
					Currency currency = Currency.getInstance(lc);
					jsonObject.put("CurrencyCode", currency.getCurrencyCode());
					jsonObject.put("CurrencySymbol", currency.getSymbol());
				} catch (Exception e) {
					e.printStackTrace();
					jsonObject.put("CurrencyCode", "");
					jsonObject.put("CurrencySymbol", "");
				}
				jsonObject.put("Country", lc.getCountry());
				jsonObject.put("DisplayCountry", lc.getDisplayCountry());
				jsonObject.put("Language", lc.getLanguage());
				jsonObject.put("TimeZoneID", TimeZone.getDefault().getID());
			} catch (Exception e) {
				e.printStackTrace();
			}
			s = jsonObject.toString();
		}

		return s;

	}

    /**
     * Answers asynchronously with ActionType 32 and the string that BTPermissions returns, instead
     * of returning a value.
     */
    public void checkPermission(JSONObject prms)
    {
        String permission = prms.optString("permission");
        String result = BTPermissions.checkPermissions(instances.gameactivity, permission);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ActionType", "32");
            jsonObject.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", jsonObject);
    }

    public void requestPermission(JSONObject prms)
    {
        // The 48-hour gate skips the request silently, with no callback to the native side.
        if (shouldOpenPermission()) {
            String permission = prms.optString("permission");
            BTPermissions.requestPermissions(instances.gameactivity, permission);
        }

    }

    /**
     * Reads the whole game_config.json asset and returns scanMessage[key]. A missing file, bad
     * JSON or missing scanMessage object yields an empty string, so callers receive a string
     * rather than null.
     */
    private String getScanMsg(String key) {
        String s = "";
        try {
            InputStream is = gameactivity.getAssets().open("platform/game_config.json");
            byte[] buff = new byte[is.available()];
            is.read(buff);
            JSONObject jsonObject = new JSONObject(new String(buff));
            is.close();

            s = jsonObject.getJSONObject("scanMessage").optString(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    public void scan(JSONObject param) {
        // Opens the scanner at once when camera access is held; otherwise the request's result
        // leads to openScan or to scanCallBack.
        if (checkPermission(pre_permission+"CAMERA")) {
            openScan();
            return;
        }
        requestPermission(pre_permission+"CAMERA", BaseSdk.CODE_FOR_CAMERA);
    }

    // 添加扫码

    private void openScan() {
        // The scanner activity is loaded by class name. When it is absent nothing opens and no
        // callback is sent. Messages "1" and "3" from the config become the default status text
        // and the title.
        Class clazz = null;
        try {

            clazz = Class.forName("com.platform.main.scancode.CaptureActivity");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (clazz != null) {
            Intent intent = new Intent(gameactivity, clazz);
            String msg1 = getScanMsg("1");
            if (msg1 != null) {
                intent.putExtra("msg_default_status", msg1);
            }
            String scan_title = getScanMsg("3");

            if (scan_title != null) {
                intent.putExtra("msg_title", scan_title);
            }
            gameactivity.startActivityForResult(intent,
                    ID_start_capture);
        }
    }

    private void scanCallBack() {
        // ActionType 33 with errornu "1" tells the native side the scan did not happen.
        JSONObject jsonObject = SDKHelper.callBack("33", "1", "", null);
        AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", jsonObject);
    }

    public void checkToken(String url) {
        String key = "newsdk_accessToken=";

        if (url.contains(key)) {
            String token = url.substring(url.indexOf(key) + key.length());
            Map<String,Object> map = new HashMap<String,Object>();
            map.put("accessToken", token);
            JSONObject jsonObject = SDKHelper.callBack("33", "0", "", map);
            AndroidNDKHelper.SendMessageWithParameters("receiveCallBack", jsonObject);
        } else {
            String msg2 = getScanMsg("2");
            Toast.makeText(gameactivity, msg2, Toast.LENGTH_LONG).show();
        }
    }

    public void scanLoginCallBack(JSONObject param) {
        // Shows the errordesc of the native scan-login result as a long toast; a null param shows
        // nothing.
        if (param != null) {
            Toast.makeText(gameactivity,
                    param.optString("errordesc"), Toast.LENGTH_LONG)
                    .show();
        }
    }

    public String getFilesDir(JSONObject prms) {
        return gameactivity.getFilesDir().getAbsolutePath();
    }

    /**
     * ANDROID_ID is sent in raw form here, unlike formatData, which passes it through
     * PlatformUtil.getMD5. A null OAID becomes an empty string.
     */
    public String getExtraStat(JSONObject param) {
        System.out.println("getExtraStat param="+param);
        JSONObject json = new JSONObject();
        try {
            String oaid = MiitInterface.getOaid();
            String imei = getIMEI();
            String android_id = Settings.System.getString(gameactivity.getContentResolver(),Settings.System.ANDROID_ID);
            json.put("IMEI", imei);
            json.put("OAID", oaid == null ? "" : oaid);
            json.put("android_id", android_id);
        } catch (Exception e) {
            e.printStackTrace();

        }
        String r = json.toString();
        System.out.println("getExtraStat r="+r);
        return r;
    }

    /**
     * Returns "0" when a public method with this name taking one JSONObject exists on the runtime
     * class of instances (inherited methods included) or on the dispatcher class. Returns "1" when
     * neither has one.
     */
    public String checkMethod(JSONObject prms) {
        BTLog.i(TAG, "------------checkMethod");
        String methodName = prms.optString("funcName");
        try {
            Class cls = instances.getClass();
            Method method = cls.getMethod(methodName, JSONObject.class);
            BTLog.d(TAG, "找方法 BaseSdk  " + methodName);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            try {
                Class cls = SDKFactory.getDispatcherSDK(gameactivity);
                Method method = cls.getMethod(methodName, JSONObject.class);
                BTLog.d(TAG, "找方法 SDKDispatcher" + methodName);
            } catch (NoSuchMethodException ex) {
                ex.printStackTrace();
                return "1";
            }
        }
        return "0";
    }

    /**
     * Meant to be called once per frame. Calls inside a one-second window increase FPSCount. For
     * example, a first call at 0 ms and 59 more before 1000 ms give a count of 60. The first call
     * at or after 1000 ms sets FPS to 59, and the call after that opens a new window.
     */
    public void getFPS(JSONObject prms){
        try {
            if (isStart) {
                startTime = System.currentTimeMillis();
                isStart = false;
                FPSCount = 0;
            }
            if (System.currentTimeMillis() - startTime >= 1000) {
                FPS = FPSCount-1;
                FPSCount = 0;
                isStart = true;
            }
            else {
                FPSCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // unity3d专用方法
    public void setUnityCommandLineArguments(JSONObject prms){
        // Stores the command line under GraphicsDeviceType; btUserDefault must exist, so this
        // throws NullPointerException before onCreate.
        String param = prms.optString("commandLine");
        btUserDefault.setStringForKey("GraphicsDeviceType", param);
    }

    /**
     * Bound from the native library; calling it before the library is loaded throws
     * UnsatisfiedLinkError, which getLibraryArchJava catches.
     */
    public static native String getLibraryArch();

    public native void btAudioSetAndroidObjects();

    /**
     * A non-static inner class, so it reads the outer crashInfo, mIsRestartApp and startActivity
     * of the BaseSdk that installed it.
     */
    public class DefaultExceptionHandler implements
            Thread.UncaughtExceptionHandler {
        private BaseSdk sdk = null;
        Thread.UncaughtExceptionHandler oldHandler = null;

        public DefaultExceptionHandler(BaseSdk sdk,Thread.UncaughtExceptionHandler oldHandler) {
            this.sdk = sdk;
            this.oldHandler = oldHandler;
        }

        /**
         * Runs on the crashing thread. sendCrashReport either starts an upload thread or kills the
         * process at once. The one-second sleep afterwards gives the upload thread time to start.
         */
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            ex.printStackTrace();
            sendCrashReport(thread, ex);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        /**
         * BuglyReport.isBugNeedSend decides from the exception message. On false the activity is
         * finished, the home screen is shown and the process is killed without any upload.
         */
        private void sendCrashReport(final Thread thread, final Throwable ex) {
            if (BuglyReport.isBugNeedSend(sdk.gameactivity,
                    ex.getLocalizedMessage())) {
                StringBuffer exceptionStr = new StringBuffer();
                Throwable ex2 = ex;
                // Walks at most 10 throwables along the cause chain. Each adds its class, message
                // and every stack frame, and the walk stops early when a cause is null.
                for (int j = 0; j < 10; ++j) {
                    exceptionStr
                            .append(ex2.getClass().getName()
                                    + " "
                                    + (ex2.getLocalizedMessage() != null ? ex2
                                    .getLocalizedMessage() : "") + "\n");
                    StackTraceElement[] elements = ex2.getStackTrace();
                    for (int i = 0; i < elements.length; i++)
						exceptionStr.append("\t at " + elements[i].toString()
								+ "\n");
					ex2 = ex2.getCause();
					if (ex2 == null)
						break;
				}

                String host = GameConfigObject.getInstance().get("crashHost")
                        .toString();

                final String url = host + "/index.php";

                final HttpParams datas = new HttpParams();
                // Parameters are added in this order: crashInfo pairs, fixed env, pl, os and gn,
                // device info, then uuid, name and detail.
                if (crashInfo != null) {
                    Iterator<String> iterator = crashInfo.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        datas.put(key,
                                crashInfo.optString(key));
                        LogUnitils.printLog(TAG + key + ":"
                                + crashInfo.optString(key));
                    }
                }

				datas.put("env", "java");
				datas.put("pl", getPlatform());
                datas.put("os", "android");
                datas.put("gn", GameConfigObject.getInstance().get("gn"));

                JSONObject deviceInfo = PlatformUtil.getDeviceInfo(instances.gameactivity);
                Iterator<String> iterator = deviceInfo.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    datas.put(key, deviceInfo.optString(key));
                }

                datas.put("uuid", BaseSdk.getUuid(null));
                datas.put("name", ex.getLocalizedMessage());
                datas.put("detail", exceptionStr.toString());
                // The upload runs on a new thread. When mIsRestartApp is true, restartApplication
                // schedules a relaunch and calls System.exit. In that case the old handler, home
                // screen and kill steps after it only run with restarting turned off.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        BTLog.i(tag, "sendDataByPost");
                        sdk.sendDataByPost(url, datas);
                        if (mIsRestartApp) {

                            restartApplication(null);
                        }
                        if (oldHandler != null) {
                            LogUnitils.printLog(TAG + "oldHandler not null");
                            oldHandler.uncaughtException(thread, ex);
                        }
                        Intent startMain = new Intent("android.intent.action.MAIN");
                        startMain.addCategory("android.intent.category.HOME");
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }).start();
            } else {
                sdk.gameactivity.finish();
                Intent startMain = new Intent("android.intent.action.MAIN");
                startMain.addCategory("android.intent.category.HOME");
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }


    /**
     * The ordinal order is what sendInformationToPlatform matches against the incoming Type, so
     * reordering the constants changes which hook each number calls.
     */
    public enum fanctionType {
        K_CREATE_NEWROLE, // 0创建角色
        K_ENTER_THEGAMEHALL, // 1进入游戏大厅
        K_ROLE_LEVEL
        // 2角色升级
    }
}

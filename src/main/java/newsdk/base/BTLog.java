/*
 * Wraps android.util.Log with a level filter and a call-site suffix. On errors it also builds a
 * device-info report and hands it to BuglyReport.submitJavaBug. init must run once with an
 * Activity: it sets the threshold from the config key "debug" and stores the Activity that error
 * reports need. Before init, every level from debug up prints, and e() only logs that BTLog is not
 * initialised.
 */
package newsdk.base;

import android.app.Activity;

import org.json.JSONObject;

public final class BTLog {
    public static String BTTag = "BTSDK_JAVA";
    /**
     * Guards init so that only its first call takes effect.
     */
    private static boolean inited = false;
    private static LogLevel logLevel = LogLevel.debug;
    public static Activity activity = null;
    /**
     * Later calls return without changing the level or the activity. The config is read here, so
     * GameConfigObject.getProperties must have run first. A missing "debug" key reads as "" and
     * limits output to info and above.
     */
    public static void init(Activity act){
        if(inited){
            return;
        }
        inited = true;
        String debug = GameConfigObject.getInstance().get("debug");
        if("".equals(debug) || debug.equals("0") || debug.equals("false")){
            logLevel = LogLevel.info;
        }
        activity = act;
    }
    private enum LogLevel{
        verbose,
        debug,
        info,
        warning,
        error
    }
    /**
     * Index 5 relies on the fixed call path caller → level method → printLog → getHeader. Logging
     * through LogUnitils.printLog therefore reports the LogUnitils line. A stack shorter than 5
     * frames gives "".
     */
    public static String getHeader() {
        final int callerIndex = 5;
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        if (sts.length < callerIndex) {
            return "";
        }
        StackTraceElement st = sts[callerIndex];
        return st.getFileName() + ":" + st.getLineNumber();
    }
    public static void v(String tag,String log){
        printLog(LogLevel.verbose,tag,log);
    }
    public static void d(String tag,String log){
        printLog(LogLevel.debug,tag,log);
    }
    public static void i(String tag,String log){
        printLog(LogLevel.info,tag,log);
    }
    public static void w(String tag,String log){
        printLog(LogLevel.warning,tag,log);
    }
    public static void e(String tag,String log){
        printLog(LogLevel.error,tag,log);
        sendToBulgy(log);
    }

    /**
     * Runs after the error line has been printed. Any Throwable from building or submitting the
     * report is caught, so e() does not throw from here.
     */
    private static void sendToBulgy(String log) {
        if(activity == null){
            android.util.Log.e("","not init BTLog");
            return;
        }
        try{
            JSONObject param = PlatformUtil.getDeviceInfo(activity);
            param.put("os","android");
            param.put("gn",GameConfigObject.getInstance().get("gn"));
            param.put("env","java");
            param.put("name",log);
            param.put("detail",BuglyReport.getLogcat(activity));
            new BuglyReport(activity).submitJavaBug(param);
        }catch(Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Drops levels below the threshold by enum order. All output goes under BTTag, and any other
     * tag is put in front of the text: d("btbugly","x") prints "btbugly x  (File.java:N)".
     */
    private static void printLog(LogLevel level,String tag,String log){
        if(level.ordinal() < logLevel.ordinal()){
            return;
        }
        if(!tag.equals(BTTag)){
            log = tag + " " + log;
        }
        log += "  (" + getHeader() + ")";
        switch(level){
            case debug:
                android.util.Log.d(BTTag,log);
                break;
            case info:
                android.util.Log.i(BTTag,log);
                break;
            case warning:
                android.util.Log.w(BTTag,log);
                break;
            case error:
                android.util.Log.e(BTTag,log);
                break;
        }
    }
}

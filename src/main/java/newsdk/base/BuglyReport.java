/*
 * Sends error reports to the server named by the crashHost config key. When that server cannot be
 * reached or reports a nonzero status, reports are kept as files in a "bugly" cache folder
 * instead. The public entry points start a background thread that calls checkServer, which posts
 * the content, stores it, or, for empty content, flushes the stored .log files and the native .dmp
 * dumps with their .logcat companions. Separately, isBugNeedSend keeps static per-day counts per
 * bug name in a .count file to cap repeats. Network and file errors are printed and swallowed.
 */
package newsdk.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import com.branefen.http.HttpClient;
import com.branefen.http.HttpParams;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

@SuppressLint({ "DefaultLocale", "TrulyRandom", "NewApi" })
public class BuglyReport {

    // Log tag passed to BTLog for this class's messages.
    private static String tag = "btbugly";
    // Used to find the cache folder. checkDump also casts it to Activity.
    Context context;

    // Static counts keyed by the Base64 form of each bug name; shared by every instance. They are
    // reloaded whenever the day's count file path changes.
    private static HashMap<String, Integer> bugs = null;
    /** The day's count file that bugs was read from. */
    private static String bugsFile = null;
    public BuglyReport(Context context) {
        this.context = context;
    }


    // Only the "content" field is used. optString turns a missing field into "", and checkServer
    // treats empty content as a request to flush the stored files.
    public void submitBug(final JSONObject bugInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String content = bugInfo.optString("content");
                checkServer(content);
            }
        }).start();

    }

    // Empty or null content writes nothing. The "&cts=" suffix records the save time in
    // milliseconds, in the same form as the other fields.
    private void saveLog(String filename,String content) {
        if (content == null || "".equals(content)) {
            return;
        }
        writeFile(content + "&cts=" + System.currentTimeMillis(), filename);
    }

    // Uses the external cache when storage is mounted or not removable, otherwise internal cache.
    // mkdir creates only the final "bugly" level, so the cache root must already exist.
    public static String getBuglyDir(Context context) {
        String cachePath = null;
        if (Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            cachePath = context.getExternalCacheDir().getAbsolutePath();
        } else {
            cachePath = context.getCacheDir().getAbsolutePath();
        }
        File dump = new File(cachePath + File.separator + "bugly");
        if (!dump.exists()) {
            dump.mkdir();
        }
        return dump.getAbsolutePath();
    }

    // The crashHost value is joined to "index.php?" with no separator added. The reply is only
    // logged, so the caller cannot tell whether the send succeeded.
    private void sendLog(String content) {
        String host = GameConfigObject.getInstance().get("crashHost");
        String url_string = host + "index.php?";
        String result = "";
        try {
            result = sendDataByPost(url_string, content);
            BTLog.d(tag, " result:" + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Status code 0 means send now: empty or null content flushes stored files instead. A missing
    // "code" also reads as 0. Any other code, or an exception such as an empty reply failing to
    // parse, saves non-empty content to a new millisecond-named .log file.
    private void checkServer(String content) {
        String host = GameConfigObject.getInstance().get("crashHost");
        String statusUrl = host + "bugly/status";
        String result = "";
        try {
            // sendDataByPost returns "" on failure. Parsing "" as JSON throws, which sends control
            // to the save branch below.
            result = sendDataByPost(statusUrl, "");
            BTLog.d(tag, " result:" + result);
            int code = new JSONObject(result).optInt("code");
            if (code == 0) {
                if(content == null || "".equals(content)){
                    loopLogFile();
                }else{
                    sendLog(content);
                }
            }else{
                // Millisecond names keep each stored report in its own file unless two land in the
                // same millisecond.
                String filename = getBuglyDir(context) + File.separator +System.currentTimeMillis() + ".log";
                saveLog(filename,content);
            }
        } catch (Exception e) {
            e.printStackTrace();
            String filename = getBuglyDir(context) + File.separator + System.currentTimeMillis() + ".log";
            saveLog(filename,content);
        }
    }

    // Counts every entry in the folder, including .count and renamed .sended files, so any
    // leftover file triggers a status check. The actual flush happens only if the server answers
    // with code 0.
    public void checkLogFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File logdir = new File(getBuglyDir(context));
                    File[] files = logdir.listFiles();
                    if(files.length > 0){
                        // Null content routes checkServer to loopLogFile rather than to a send.
                        checkServer(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // Dumps go before logs. Each step catches its own errors, so a failed dump pass still lets
    // checkLog run.
    private void loopLogFile() {
        try {
            checkDump();
            checkLog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Each .log file is read whole, posted and then deleted whatever the post returned. A failed
    // send therefore loses that report. Files with other suffixes are left alone.
    private void checkLog() {
        File logdir = new File(getBuglyDir(context));
        File[] files = logdir.listFiles();
        for ( File f : files ) {
            if (!f.isDirectory()) {
                String filename=f.getName();
                if(filename.endsWith(".log")){
                    String result = readFileByLines(f.getAbsolutePath());
                    sendLog(result);
                    f.delete();
                }
            }
        }
    }

    // The context must be an Activity because of the cast. Each "N.dmp" is sent with its
    // "N.logcat"; both are then renamed with ".sended" so the ".dmp" suffix filter skips them next
    // time.
    private void checkDump() {
        // Holds absolute paths of the .dmp files found in the folder.
        List<String> dumpList=null;
        try {
            dumpList = listFileDmp(new File(getBuglyDir(context)));
        if (dumpList.size() > 0) {
            String host ="";
            String gn="";
            // Missing keys stay "", so the URL becomes "/index.php?" and gn is sent empty.
            if (GameConfigObject.getInstance().isMapKey("crashHost")) {
                host = GameConfigObject.getInstance().get("crashHost");
            }
            if (GameConfigObject.getInstance().isMapKey("gn")) {
                gn = GameConfigObject.getInstance().get("gn");
            }
            String uuid = DeviceUuidFactory.getUUID(context).toString();
            String url = host+"/index.php?";
            HttpParams datas = new HttpParams();
            // Device info and the two stored preferences form the shared fields sent with every
            // dump in this pass.
            JSONObject data = PlatformUtil.getDeviceInfo((Activity) context);
            data.put("Time", PlatformUtil.readSharedPreferences(context,"bugly_time"));
            data.put("MemoryApp", PlatformUtil.readSharedPreferences(context, "bugly_app_memory"));
            Iterator<?> iterator = data.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                datas.put(key, data.optString(key));
                LogUnitils.printLog(tag + key + ":" + data.optString(key));
            }

            // "isReissue" marks these as dumps sent after the fact, from files kept earlier.
            datas.put("env", "cpp");
            datas.put("os", "android");
            datas.put("gn", gn);
            datas.put("uuid", uuid);
            datas.put("isReissue", "1");
                // One datas map is reused across dumps. dumpfile and minidump are overwritten each
                // round, and devicelog is removed when there is no .logcat, so an earlier dump's
                // log is not carried over.
                for (int i = 0; i < dumpList.size(); i++) {
                    String dumpfile = dumpList.get(i);
                    // Swaps the extension: ".../N.dmp" becomes ".../N.logcat".
                    String logName = dumpfile.substring(0, dumpfile.lastIndexOf("."));
                    logName = logName + ".logcat";
                    String dumpData = PlatformUtil.readFileWithEncode(dumpfile, context);
                    datas.put("dumpfile", dumpfile);
                    datas.put("minidump", dumpData);
                    BTLog.d(tag,"send dumpfile="+dumpfile);
                    BTLog.d(tag,"send logcat="+logName);
                    String logcatData = PlatformUtil.readFileWithEncode(logName,context);
                    if(logcatData != null)
                    datas.put("devicelog",logcatData);
                    else
                    datas.remove("devicelog");
                    // Body is "&key=value" for every entry, the same shape as submitJavaBug's
                    // body.
                    String body="";
                    for (String key : datas.keySet()) {
                        body += "&" + key + "=" + datas.get(key);
                        System.out.println("key=" + key);
                    }
                    sendDataByPost(url, body);
                    // Renamed after the post whatever its result, so each dump is tried once.
                    new File(dumpfile).renameTo(new File(dumpfile+".sended"));
                    new File(logName).renameTo(new File(logName+".sended"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // Overwrites the file. Bytes use the platform default charset.
    private static void writeFile(String content,String filename){
        byte b[] = content.getBytes(); //字符串存入缓冲区
        BufferedOutputStream out = null; //缓冲区
        try{
            out = new BufferedOutputStream(new FileOutputStream(new File(filename)));
            out.write(b);
        }catch(Exception e){
                e.printStackTrace();
        }finally{
                if(out!=null)
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
    }
    // Reads the whole file in one read, sized by available(). Returns "" when the read throws.
    private static String readFileByLines(String fileName) {
        InputStream fin=null;
        String body="";
        try {
            fin = new FileInputStream(fileName);
        } catch (Exception e1) {
        }
        try {
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            body = new String(buffer);
            buffer.clone();
            fin.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }
    // Skips directories and any name not ending in ".dmp", such as "N.dmp.sended". A null folder
    // gives an empty list.
    private static List<String> listFileDmp(File logdir) {
        List<String> dumpPaths = new ArrayList<String>();
        try {
            if (logdir != null) {
                File[] files = logdir.listFiles();
                for ( File f : files ) {
                    if (!f.isDirectory()) {
                        String filename=f.getName();
                        if(filename.endsWith(".dmp")){
                            dumpPaths.add(f.getAbsolutePath());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dumpPaths;
    }
    // Returns the raw reply, or "" when the request throws. The error is printed, not rethrown.
    private static String sendDataByPost(String url_string, String datas) {
        BTLog.d(tag,"url+"+url_string);
        BTLog.d(tag,"datas+"+datas);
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

    // Path of today's count file: the yyyyMMdd form of the current local date plus ".count". A new
    // day therefore gives a new file and fresh counts.
    private static String getBugConf(Context context){
        HashMap<String, Integer> bugs = new HashMap<String, Integer>();
        SimpleDateFormat dateFormate = new SimpleDateFormat("yyyyMMdd");
        String date = dateFormate.format(new Date());
        return getBuglyDir(context) + File.separator + date + ".count";
    }
    // Counts 0 to 5 pass and are incremented, so each bug name is allowed six times per day. From
    // the seventh call on, it returns false without changing the count. Every allowed call
    // rewrites the whole count file.
    public static boolean isBugNeedSend(Context context, String bugName){
        boolean need = true;
        String key = Base64.encodeToString(bugName.getBytes(), Base64.NO_WRAP);
        if(bugs == null || !getBugConf(context).equals(bugsFile)){
            bugsFile = getBugConf(context);
            bugs = readBugStatFile(context);
        }
        int value = 0;
        if (bugs.get(key) != null) {
            value = bugs.get(key);
        }
        if(value <= 5){
            //need send this crash
            need = true;
            bugs.put(key,value + 1);
            saveBugCount(context);
        }else{
            //don't send this crash
            need = false;
        }
        return need;
    }
    // Writes one "key:value" line per entry, replacing the file. Base64 keys contain no ':', so
    // readBugStatFile can split on it.
    private static void saveBugCount(Context context){
        String filename = getBugConf(context);
        try{
            BufferedWriter writer = new BufferedWriter(new FileWriter(filename,false));
            Iterator<String> iter = bugs.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                int value = bugs.get(key);
                String line = key + ":" + value + "\n";
                writer.write(line);
            }
            writer.flush();
            writer.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    // A missing file is caught and gives an empty map, as on the first report of a day. A
    // malformed line stops the read, keeping the entries already parsed.
    private static HashMap<String, Integer> readBugStatFile(Context context){
        HashMap<String, Integer> bugs = new HashMap<String, Integer>();
        String filename = getBugConf(context);
        try (Scanner reader = new Scanner(new File(filename))) {
            while(reader.hasNextLine()){
                String line = reader.nextLine();
                String[] w = line.split(":");
                String word = w[0];
                Integer count = Integer.parseInt(w[1]);
                bugs.put(word,count);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return bugs;
    }
    // Runs "logcat -t 50" to capture the last 50 log lines, one per line. An IOException returns
    // whatever was read before it.
    public static String getLogcat(Activity activity) {
        StringBuffer log = new StringBuffer();
        try {
            ArrayList<String> commandLine = new ArrayList<String>();
            commandLine.add("logcat");
            commandLine.add("-t");
            commandLine.add("50");
            Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append("\n");
            }
            bufferedReader.close();
            return log.toString();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return log.toString();
    }

    // Builds "&key=value" pairs in the JSONObject's iteration order. The "detail" value is
    // Base64-encoded before every value is URL-encoded. Each value is cast to String, so every
    // field must hold a string; a pair whose encoding fails is left out. The body then goes
    // through checkServer on a new thread.
    public void submitJavaBug(final JSONObject bugInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String content = "";
                Iterator<?> iterator = bugInfo.keys();
                while (iterator.hasNext()) {
                    String key = (String)iterator.next();
                    String value = (String)bugInfo.opt(key);
                    if(key.equals("detail")){
                        value = Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
                    }
                    try{
                        value = URLEncoder.encode(value,"UTF-8");
                        content += "&" + key + "=" + value;
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                checkServer(content);
            }
        }).start();
    }

}

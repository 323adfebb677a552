/*
 * Holds the application Context in a lazily created singleton and answers pid and uid queries for
 * a package name. It caches the last answer together with the name it was asked for. setContext
 * must be called before any method that uses context; PIManager.init does this.
 */
package com.platform.pi.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.util.Iterator;
import java.util.List;

import newsdk.base.BTLog;

/**
 *
 * description 保存上下文并查询应用的 pid/uid
 */
public class ContentManager {
    private Context context = null;
    private String packageName = null;
    private String pidPackageName = null;

    private static ContentManager cm = null;

    private final static int ANDROID_M = 22;

    private int pid = 0;
    private int uid = 0;

    private ContentManager() {

    }

    public static ContentManager getInstance() {
        if (cm == null) {
            cm = new ContentManager();
        }
        return cm;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the absolute path of the app's external cache directory, not the storage root.
     */
    public String getSDCardPath() {
        return context.getExternalCacheDir().getAbsolutePath();
    }

    /**
     * The result is always the calling process's own pid; pkgName only decides whether the cached
     * value is reused or replaced.
     */
    public int getPidByPackageName(String pkgName) {
        if(pid != 0 && pkgName.equals(pidPackageName)) {
            return  pid;
        }
        this.pidPackageName = pkgName;
        this.pid = android.os.Process.myPid();
        return this.pid;
    }
    /**
     * A cache hit needs a non-zero uid and a matching name. Otherwise getAllRunningAppProcessInfo
     * fills uid, which keeps its earlier value (0 at first) if no match is found.
     */
    public int getUidByPackageName(String pkgName) {
        if (uid != 0 && pkgName.equals(packageName)) {
            return uid;
        }
        packageName = pkgName;
        getAllRunningAppProcessInfo();
        return uid;
    }

    /**
     * Below SDK level 22 this matches a running process whose name equals packageName and records
     * both its pid and uid. Otherwise it matches an installed application by package name ignoring
     * case, records only its uid and prints any exception.
     */
    public void getAllRunningAppProcessInfo() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT < ANDROID_M) {
            List<ActivityManager.RunningAppProcessInfo> run = am.getRunningAppProcesses();
            for(ActivityManager.RunningAppProcessInfo runningProcess : run) {
                if(runningProcess.processName != null && runningProcess.processName.equals(packageName)) {
                    pid = runningProcess.pid;
                    uid = runningProcess.uid;
                    return;
                }
            }
        }else{
            BTLog.i("", "use top command to get pid");
            try{
                List<ApplicationInfo> packs = getInstance().getContext().getPackageManager().getInstalledApplications(0);
                for (ApplicationInfo applicationInfo : packs) {
                    if (applicationInfo.packageName.equalsIgnoreCase(packageName)) {
                        uid = applicationInfo.uid;
                        return;
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getPackageName() {
        return context.getPackageName();
    }
}

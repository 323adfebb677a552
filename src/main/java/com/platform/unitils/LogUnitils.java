/*
 * Gates debug output on logEnable, off by default; one-argument calls print to stdout,
 * two-argument calls use BTLog.v.
 */
package com.platform.unitils;

import newsdk.base.BTLog;

public class LogUnitils {
    public static boolean logEnable = false;

    public static void printLog(String logText) {
        if (logEnable) {
            System.out.println(logText);
        }
    }

    public static void printLog(String tag, String logText) {
        if (logEnable) {
            BTLog.v(tag, logText);
        }
    }
}

/*
 * Writes debug-level log lines, either under a fixed default tag or under a tag the caller gives.
 */
package com.elsavia.tool;

import android.util.Log;

/**
 * 日志输出工具
 */
public class LogUtil {
    private static final String TAG = "Elsavia";

    public static void log(String msg) {
        logWithTag(TAG, msg);
    }

    public static void logWithTag(String tag, String msg) {
        Log.d(tag, msg);
    }
}

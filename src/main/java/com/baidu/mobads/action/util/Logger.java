/*
 * Writes messages to the Android log under one tag at four levels; String.valueOf turns a null
 * message into the text null.
 */
package com.baidu.mobads.action.util;

import android.util.Log;

public class Logger {

    public static final String TAG = "ActionSdk";

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}

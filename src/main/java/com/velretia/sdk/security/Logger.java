/*
 * Static log gate under one tag: nothing is written until enable is true, and String.valueOf turns
 * a null message into the text null.
 */
package com.velretia.sdk.security;

import android.util.Log;

public class Logger {
    private static final String TAG = "HIOSDK";
    // switched by HIOSDK.setLogEnable
    public static boolean enable = false;

    public static void logError(String msg) {
        if (enable) {
            Log.e(TAG, String.valueOf(msg));
        }
    }

    public static void logInfo(String msg) {
        if (enable) {
            Log.i(TAG, String.valueOf(msg));
        }
    }
}

package com.baidu.xenv.identity;

import android.util.Log;

/**
 * DeviceIdProvider 的错误记录
 */
final class ErrorLog {

    private static final String TAG = "DeviceIdProvider";

    /**
     * 记录一次被捕获的错误及其调用位置
     */
    static void report() {
        // The new Throwable only records the caller's stack for the log. Nothing is thrown.
        Log.w(TAG, "error", new Throwable());
    }

    /**
     * The hidden strings stay hidden: the text is handed back as given, nothing is decoded.
     */
    static String decode(String str) {
        return str;
    }
}

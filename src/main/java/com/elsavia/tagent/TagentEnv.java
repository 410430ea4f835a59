package com.elsavia.tagent;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

/**
 * App and SDK facts sent with each upload, and the cache limits.
 */
public class TagentEnv {
    static Context context;
    static String appKey;
    private static String channel;
    private static String appVersion;
    private static String sdkVersion;
    private static String extraInfo;
    /** Fields sent at the top of every upload. */
    static final HashMap<String, String> baseInfo = new HashMap<>();

    /** Distinct events the cache holds. */
    static int maxCacheSize = 100;
    /** Above zero, a full cache is cleared for new or worn-out events. */
    static int clearInterval = 0;
    /** Total count at which a full cache is flushed. */
    static int flushThreshold = 100;
    /** Whether models other than "nm" and "monitor" are kept. */
    static boolean extModelEnabled = false;

    public static void init(Context context) {
        // Keeps the application context, so a passed activity is not held.
        TagentEnv.context = context.getApplicationContext();
    }

    public static void setChannel(String channel) {
        TagentEnv.channel = channel;
    }

    public static void setAppVersion(String appVersion) {
        TagentEnv.appVersion = appVersion;
    }

    public static void setSdkVersion(String sdkVersion) {
        TagentEnv.sdkVersion = sdkVersion;
    }

    public static void setExtraInfo(String extraInfo) {
        TagentEnv.extraInfo = extraInfo;
    }

    public static void setAppKey(String appKey) {
        TagentEnv.appKey = appKey;
    }

    /**
     * Merges. Later values replace earlier ones, and prepare overwrites its own seven keys.
     */
    public static synchronized void putBaseInfo(HashMap<String, String> info) {
        baseInfo.putAll(info);
    }

    public static int getMaxCacheSize() {
        return maxCacheSize;
    }

    public static int getClearInterval() {
        return clearInterval;
    }

    public static int getFlushThreshold() {
        return flushThreshold;
    }

    public static boolean isExtModelEnabled() {
        return extModelEnabled;
    }

    /** Puts the current app, SDK and device facts into the base info before an upload. */
    public static synchronized void prepare() {
        // Null values stay in the map. buildRequest's JSONObject.put then drops those fields from
        // the upload.
        baseInfo.put("app_key", appKey);
        baseInfo.put("channel", channel);
        baseInfo.put("app_ver", appVersion);
        baseInfo.put("sdk_ver", sdkVersion);
        baseInfo.put("extra", extraInfo);
        baseInfo.put("os_ver", String.valueOf(Build.VERSION.SDK_INT));
        // init must run first. With no cached id, a null context fails here.
        baseInfo.put("did", TagentUtils.getDeviceId(context));
    }
}

/*
 * Caches ANDROID_ID in a static field: getDeviceId reads it on first use and refresh reads it
 * again; a null result is read again on each later call.
 */
package com.elsavia.tagent;

import android.content.Context;
import android.provider.Settings;

/**
 * Device id and time helpers.
 */
public class TagentUtils {
    private static String deviceId;

    public static String getDeviceId(Context context) {
        if (deviceId == null) {
            refresh(context);
        }
        return deviceId;
    }

    /** Reads the device id again. */
    public static void refresh(Context context) {
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String currentTimeString() {
        return String.valueOf(System.currentTimeMillis());
    }
}

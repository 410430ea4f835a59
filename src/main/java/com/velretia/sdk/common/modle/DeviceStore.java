/*
 * Reads and writes the stored IMEI, OAID and device id in one private preferences file, which
 * UniqueIdGenerator also writes its unique_id into. Each getter returns an empty string when
 * nothing is stored. Saves use apply, so a read straight after a save in the same process sees the
 * new value even before it reaches disk.
 */
package com.velretia.sdk.common.modle;

import android.content.Context;
import android.content.SharedPreferences;

public class DeviceStore {
    private static final String NAME = "velretia_device";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // "" when absent, as DeviceInfo compares
    public static String getImei(Context context) {
        return prefs(context).getString("imei", "");
    }

    public static void saveImei(Context context, String imei) {
        prefs(context).edit().putString("imei", imei).apply();
    }

    public static String getOaid(Context context) {
        return prefs(context).getString("oaid", "");
    }

    public static void saveOaid(Context context, String oaid) {
        prefs(context).edit().putString("oaid", oaid).apply();
    }

    public static String getDeviceId(Context context) {
        return prefs(context).getString("device_id", "");
    }

    public static void saveDeviceId(Context context, String deviceId) {
        prefs(context).edit().putString("device_id", deviceId).apply();
    }
}

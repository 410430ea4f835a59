/*
 * Every caller of this helper gets the same private SharedPreferences file, so keys must not
 * clash.
 */
package com.elsavia.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本 SDK 共用的 SharedPreferences
 */
public class PrefUtil {
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("elsavia_prefs", Context.MODE_PRIVATE);
    }
}

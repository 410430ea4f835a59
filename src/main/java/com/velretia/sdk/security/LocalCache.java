/*
 * Singleton over a private preferences file that holds every failed event as one string under the
 * key events, empty when there are none. put uses commit, so a read after put returns the new
 * text. Callers that read, change and put must lock the instance, as HttpManager does, or one
 * update can overwrite another.
 */
package com.velretia.sdk.security;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the events whose post failed: one JSON array, each item with its saveTime.
 */
public class LocalCache {
    private static LocalCache instance = null;
    private SharedPreferences prefs;

    private LocalCache(Context context) {
        prefs = context.getSharedPreferences("velretia_cache", Context.MODE_PRIVATE);
    }

    public static LocalCache getInstance(Context context) {
        if (instance == null) {
            synchronized (LocalCache.class) {
                if (instance == null) {
                    instance = new LocalCache(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public String get() {
        return prefs.getString("events", "");
    }

    public void put(String events) {
        prefs.edit().putString("events", events).commit();
    }
}

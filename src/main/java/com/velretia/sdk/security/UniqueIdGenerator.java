/*
 * Returns a random UUID that is created on the first call and stored as unique_id in the same
 * preferences file DeviceStore uses. The method is synchronized, so two threads in one process
 * cannot each create a different id, and because apply updates memory at once, the next call reads
 * the stored id.
 */
package com.velretia.sdk.security;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UniqueIdGenerator {
    // made once, then kept
    public static synchronized String generate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("velretia_device", Context.MODE_PRIVATE);
        String uniqueId = prefs.getString("unique_id", "");
        if (uniqueId.equals("")) {
            uniqueId = UUID.randomUUID().toString();
            prefs.edit().putString("unique_id", uniqueId).apply();
        }
        return uniqueId;
    }
}

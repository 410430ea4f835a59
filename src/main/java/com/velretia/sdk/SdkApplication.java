/*
 * Static holder that lets SDK code without a Context reach the application context; it is null
 * until HIOSDK.init runs.
 */
package com.velretia.sdk;

import android.content.Context;

public class SdkApplication {
    // set by HIOSDK.init
    static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }
}

/*
 * Singleton entry point: init must run first, because it stores the application context, app id,
 * token and OAID listener that onEvent reads, and it publishes the context to SdkApplication.
 * onEvent wraps the event name and params with those values and a set of DeviceInfo fields into
 * one JSON object, optionally shows a toast, and hands the object to HttpManager, which posts it
 * to the SdkEnvironment URL on a background thread. setLogEnable flips the shared Logger switch
 * for every SDK class.
 */
package com.velretia.sdk;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.velretia.sdk.common.modle.OAIDListener;
import com.velretia.sdk.net.HttpManager;
import com.velretia.sdk.net.config.SdkEnvironment;
import com.velretia.sdk.security.DeviceInfo;
import com.velretia.sdk.security.Logger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HIOSDK {
    private static HIOSDK instance = null;
    public OAIDListener oaidListener;
    private Context context;
    private String appId;
    private String token;
    private boolean showToast = false;

    private HIOSDK() {
    }

    public static HIOSDK getInstance() {
        if (instance == null) {
            synchronized (HIOSDK.class) {
                if (instance == null) {
                    instance = new HIOSDK();
                }
            }
        }
        return instance;
    }

    public void setShowToast(boolean showToast) {
        this.showToast = showToast;
    }

    public void setLogEnable(boolean logEnable) {
        Logger.enable = logEnable;
    }

    /**
     * Keeps the application context so the singleton does not hold the Activity; calling init
     * again overwrites every field.
     */
    public void init(Activity activity, String appId, String token, OAIDListener oaidListener) {
        this.context = activity.getApplicationContext();
        SdkApplication.appContext = this.context;
        this.appId = appId;
        this.token = token;
        this.oaidListener = oaidListener;
        Logger.logInfo("init appId=" + appId);
    }

    /**
     * Before init, context is null and the DeviceInfo calls receive null. If building the JSON
     * throws JSONException, the event is logged and dropped with no network call.
     */
    public void onEvent(String eventName, HashMap<String, Object> params) {
        JSONObject event = new JSONObject();
        try {
            event.put("event", eventName);
            event.put("app_id", appId);
            event.put("token", token);
            event.put("params", new JSONObject(params));
            // 设备信息
            event.put("imei", DeviceInfo.getImei(context));
            event.put("oaid", DeviceInfo.getOaid(context));
            event.put("device_id", DeviceInfo.getDeviceId(context));
            event.put("unique_id", DeviceInfo.getUniqueId(context));
            event.put("model", DeviceInfo.getModel());
            event.put("manufacturer", DeviceInfo.getManufacturer());
            event.put("os_version", DeviceInfo.getOsVersion());
            event.put("app_version", DeviceInfo.getAppVersion(context));
            event.put("package_name", DeviceInfo.getPackageName(context));
            event.put("screen_size", DeviceInfo.getScreenSize(context));
            event.put("hardware_code", DeviceInfo.getHardwareCode());
        } catch (JSONException e) {
            Logger.logError(e.getMessage());
            return;
        }
        Logger.logInfo("onEvent " + event);
        if (showToast) {
            // Toast.makeText needs a thread with a Looper, so with showToast on, onEvent must be
            // called on such a thread, such as the main one.
            Toast.makeText(context, "HIO " + eventName, Toast.LENGTH_SHORT).show();
        }
        // Returns at once; posting, failure and caching happen on HttpManager's thread, and the
        // caller gets no result.
        HttpManager.getInstance(context).postJson(SdkEnvironment.getUrl(), event);
    }
}

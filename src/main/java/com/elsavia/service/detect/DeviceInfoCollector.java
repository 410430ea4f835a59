/*
 * Collects two facts and hands them to the callback on the calling thread: whether
 * READ_PHONE_STATE is denied, and whether this is the first collection for this app install,
 * tracked by a first_run flag in the shared preferences.
 */
package com.elsavia.service.detect;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.elsavia.tool.PrefUtil;

/**
 * 设备信息采集器：检查读取手机状态权限，以及本机是否首次运行
 */
public class DeviceInfoCollector {
    /** 采集完成回调 */
    public interface Callback {
        /**
         * @param sessionStartTime 发起采集时传入的 APP 启动时间戳
         * @param permissionDenied 读取手机状态权限未授予
         * @param isFirstRun       本机首次完成采集
         */
        void onCollected(long sessionStartTime, boolean permissionDenied, boolean isFirstRun);
    }

    private final Context context;

    public DeviceInfoCollector(Context context) {
        this.context = context;
    }

    /** 采集并回调；首次运行标记在首次采集后清除 */
    public void collect(long sessionStartTime, Callback callback) {
        boolean permissionDenied = context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED;
        SharedPreferences preferences = PrefUtil.getPreferences(context);
        // A missing key reads as true; apply updates the in-memory preferences at once, so the
        // next collect sees false even before the disk write finishes.
        boolean isFirstRun = preferences.getBoolean("first_run", true);
        if (isFirstRun) {
            preferences.edit().putBoolean("first_run", false).apply();
        }
        callback.onCollected(sessionStartTime, permissionDenied, isFirstRun);
    }
}

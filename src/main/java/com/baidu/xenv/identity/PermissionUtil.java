/*
 * Checks whether this process, by its own pid and uid, holds ACCESS_WIFI_STATE, the permission
 * that the Wi-Fi lookup relies on.
 */
package com.baidu.xenv.identity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

final class PermissionUtil {

    /**
     * 是否可读取 Wi-Fi 信息（DeviceInfoReader 读取 MAC 地址所需）
     */
    static boolean isGranted(Context context) {
        return context.checkPermission(Manifest.permission.ACCESS_WIFI_STATE, Process.myPid(),
                Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}

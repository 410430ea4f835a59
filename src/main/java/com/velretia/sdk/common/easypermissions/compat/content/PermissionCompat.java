/*
 * Checks a permission for the current process by its pid and uid, returning the PackageManager
 * granted or denied constant.
 */
package com.velretia.sdk.common.easypermissions.compat.content;

import android.content.Context;
import android.os.Process;

public class PermissionCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}

/*
 * Reports whether every requested permission is currently granted, checking each one through
 * PermissionCompat on Android M and later. On older releases it logs a warning and answers true,
 * since permissions there are granted at install time.
 */
package com.velretia.sdk.common.easypermissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.velretia.sdk.common.easypermissions.compat.content.PermissionCompat;

public class PermissionChecker {
    public static boolean hasPermissions(Context context, String... perms) {
        // The null-context check applies only on M and later, so older releases return true even
        // for a null context. An empty permission list also yields true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context == null) {
                throw new IllegalArgumentException("Can't check permissions for null context");
            } else {
                for (String perm : perms) {
                    // Stops at the first denied permission, so later entries are not checked.
                    if (PermissionCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }

                return true;
            }
        } else {
            Log.w("EasyPermissions", "hasPermissions: API version < M, returning true by default");
            return true;
        }
    }
}

/*
 * Checks that PermissionChecker.hasPermissions follows the context's grants. Robolectric's
 * application starts without READ_PHONE_STATE, so the check is false, and it turns true once the
 * shadow grants that permission.
 */
package com.velretia.sdk.common.easypermissions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {

    @Test
    public void hasPermissionsAsksTheContext() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(PermissionChecker.hasPermissions(app, Manifest.permission.READ_PHONE_STATE));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(PermissionChecker.hasPermissions(app, Manifest.permission.READ_PHONE_STATE));
    }
}

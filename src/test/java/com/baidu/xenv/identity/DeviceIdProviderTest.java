/*
 * On a fresh Robolectric application nothing has stored a device id, so
 * DeviceIdProvider.getDeviceId must return an empty string, not null.
 */
package com.baidu.xenv.identity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdProviderTest {

    @Test
    public void freshDeviceHasNoStoredId() {
        assertEquals("", DeviceIdProvider.getDeviceId(RuntimeEnvironment.getApplication()));
    }
}

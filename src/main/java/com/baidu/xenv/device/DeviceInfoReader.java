/*
 * Reads the Wi-Fi MAC address through the app context's WifiManager, and returns an empty string
 * when the service, the connection info or the address is missing.
 */
package com.baidu.xenv.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public final class DeviceInfoReader {

    /**
     * Wi-Fi MAC 地址，取不到时返回空串
     */
    public static String read(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        return mac == null ? "" : mac;
    }
}

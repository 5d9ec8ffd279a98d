package com.allefen.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Network state helpers.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** True while the lock screen is up. */
    public static boolean isLockScreenActive() {
        return DeviceMode.isDeviceLocked();
    }

    /** The SSID of the wifi network the device is on, as the system gives it (may be quoted), or null. */
    public static String getWifiSsid(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
        String ssid = info != null ? info.getSSID() : null;
        return ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid) ? null : ssid;
    }
}

package com.allefen.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;

/**
 * Identifiers of the device and its network.
 */
public final class IdUtils {

    private IdUtils() {
    }

    /** The BSSID of the wifi network the device is on, or null. */
    public static String getBssid() {
        WifiManager wifi = (WifiManager) AppContext.get(ConfigKey.APP_CONTEXT).getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
        return info != null ? info.getBSSID() : null;
    }
}

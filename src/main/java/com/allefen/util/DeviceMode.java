package com.allefen.util;

import android.content.Context;
import android.util.SparseArray;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;
import com.allefen.control.Device;
import com.allefen.control.DeviceData;
import com.allefen.control.DeviceRegistry;
import com.allefen.control.RoomControl;

import java.util.Locale;

/**
 * The app's modes and device facts: flags read from configuration keys (unset reads false) or from
 * the device's live state, and names of device types.
 */
public final class DeviceMode {

    private static final SparseArray<String> TYPE_NAMES = new SparseArray<>();
    private static final SparseArray<String> ACTIVITY_NAMES = new SparseArray<>();

    static {
        String[][] types = {
            {"1", "TV", "Watch TV"}, {"2", "Set-top box", "Watch TV"}, {"3", "DVD player", "Watch DVD"},
            {"4", "Blu-ray player", "Watch Blu-ray"}, {"5", "AV receiver", "Listen to music"},
            {"6", "Streaming player", "Stream"}, {"10", "Projector", "Watch projector"},
            {"13", "Soundbar", "Listen to soundbar"}, {"18", "Air conditioner", "Control AC"},
            {"23", "Home theater", "Listen to home theater"}, {"25", "Camera", "Watch camera"},
            {"26", "Fan", "Control fan"}, {"30", "Light", "Control lights"}, {"31", "Smart plug", "Control plugs"},
        };
        for (String[] type : types) {
            TYPE_NAMES.put(Integer.parseInt(type[0]), type[1]);
            ACTIVITY_NAMES.put(Integer.parseInt(type[0]), type[2]);
        }
    }

    private DeviceMode() {
    }

    public static String getDeviceTypeName(Context context, int type) {
        return TYPE_NAMES.get(type, "Device");
    }

    public static String getActivityName(Context context, int type) {
        return ACTIVITY_NAMES.get(type, "Use " + getDeviceTypeName(context, type));
    }

    /** True when the device was found on the network and is reached over IP. */
    public static boolean supportsIp(DeviceData data) {
        return data != null && data.getConnectionType() == DeviceData.CONNECTION_IP;
    }

    public static boolean hasAppleTv(RoomControl rc) {
        for (Device device : DeviceRegistry.getDevices(rc)) {
            if (device.getBrandName() != null && device.getBrandName().toLowerCase(Locale.US).contains("apple")) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasRoku(RoomControl rc, Device roku) {
        return hasAtAddress(rc, roku, "roku");
    }

    public static boolean hasChromecast(RoomControl rc, Device chromecast) {
        return hasAtAddress(rc, chromecast, "chromecast");
    }

    /** A device of that brand at the same address is in the room. */
    private static boolean hasAtAddress(RoomControl rc, Device wanted, String brand) {
        for (Device device : DeviceRegistry.getDevices(rc)) {
            if (device.getBrandName() != null && device.getBrandName().equalsIgnoreCase(brand)
                    && device.getIp() != null && device.getIp().equals(wanted.getIp())
                    && device.getPort() == wanted.getPort()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOverlayDisabled() {
        return AppContext.get(ConfigKey.OVERLAY_DISABLED);
    }

    public static boolean isLockscreenEnabled() {
        return AppContext.get(ConfigKey.LOCKSCREEN_ENABLED);
    }

    /** The BSSID of the wifi network the device is on, or null off wifi. */
    public static String getNetworkId() {
        return PeelCloud.isWifiConnected() ? IdUtils.getBssid() : null;
    }
}

package com.allefen.settings.ui;

import android.provider.Settings;
import android.text.TextUtils;

import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;
import com.allefen.content.ContentManager;
import com.allefen.util.IdUtils;
import com.allefen.util.NetworkUtils;

import com.allefen.control.DeviceRegistry;
import com.allefen.control.RoomControl;
import com.allefen.data.ContentRoom;
import com.allefen.data.Room;

import java.util.List;

/**
 * Matches the network the device is on against the user's rooms.
 */
public final class RoomMatcher {

    private RoomMatcher() {
    }

    /** True when the app may draw over other apps. */
    public static boolean canDrawOverlays() {
        return Settings.canDrawOverlays(AppContext.get(ConfigKey.APP_CONTEXT));
    }

    /** Selects the user's room registered on the wifi network the device is on, if there is one. */
    public static void refresh() {
        if (ContentManager.getUser() == null) {
            return;
        }
        String ssid = NetworkUtils.getWifiSsid(AppContext.get(ConfigKey.APP_CONTEXT));
        ssid = ssid != null ? ssid.replace("\"", "") : null;
        String bssid = IdUtils.getBssid();
        for (ContentRoom room : ContentManager.getUser().getRooms()) {
            if (isKnownNetwork(ssid, bssid, java.util.Collections.singletonList(room))) {
                ContentManager.selectRoom(room.getId(), false, true, null);
                return;
            }
        }
    }

    /** True when one of the rooms was registered on a network with this SSID or BSSID. */
    public static boolean isKnownNetwork(String ssid, String bssid, List<ContentRoom> rooms) {
        if (rooms == null) {
            return false;
        }
        for (ContentRoom contentRoom : rooms) {
            for (RoomControl rc : DeviceRegistry.instance.getRooms()) {
                Room room = rc.getRoomData();
                if (room.getId().equals(contentRoom.getRoomId())
                        && ((!TextUtils.isEmpty(ssid) && ssid.equals(room.getSsid()))
                        || (!TextUtils.isEmpty(bssid) && bssid.equalsIgnoreCase(room.getBssid())))) {
                    return true;
                }
            }
        }
        return false;
    }
}

package com.allefen.settings.ui;

import android.text.TextUtils;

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

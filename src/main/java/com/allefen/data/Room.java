package com.allefen.data;

import java.util.UUID;

/**
 * A room's identity: its id, its number among the user's rooms, its name, how it was located and
 * the wifi network it was registered on.
 */
public class Room {

    public enum LocationType {
        LOCATION_MANUAL, LOCATION_WIFI
    }

    private final String id = UUID.randomUUID().toString();
    private int intId;
    private final String name;
    private final LocationType locationType;
    private String ssid;
    private String bssid;

    public Room(String name, LocationType locationType) {
        this.name = name;
        this.locationType = locationType;
    }

    public String getId() {
        return id;
    }

    public int getIntId() {
        return intId;
    }

    public void setIntId(int intId) {
        this.intId = intId;
    }

    public String getName() {
        return name;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public void setNetwork(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }
}

package com.allefen.util.model;

/**
 * A sports team and where it plays.
 */
public class SportsTeamInfo {
    private String name;
    private double latitude;
    private double longitude;

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}

package com.allefen.ui.powerwall;

/**
 * The weather now at a location: its name, the temperature in Fahrenheit, the icon code, and
 * until when it is current (epoch ms).
 */
public class WeatherNow {
    private String location;
    private int tempCurr;
    private String icon;
    private long expire;

    public WeatherNow(String location, int tempCurr, String icon, long expire) {
        this.location = location;
        this.tempCurr = tempCurr;
        this.icon = icon;
        this.expire = expire;
    }

    public String getLocation() {
        return location;
    }

    public int getTempCurr() {
        return tempCurr;
    }

    public String getIcon() {
        return icon;
    }

    public long getExpire() {
        return expire;
    }
}

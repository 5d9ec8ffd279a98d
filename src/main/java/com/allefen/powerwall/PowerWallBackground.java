package com.allefen.powerwall;

/**
 * The power wall's background image URLs for each time of day.
 */
public class PowerWallBackground {
    private String[] morning;
    private String[] afternoon;
    private String[] evening;
    private String[] night;

    public String[] getMorning() {
        return morning;
    }

    public String[] getAfternoon() {
        return afternoon;
    }

    public String[] getEvening() {
        return evening;
    }

    public String[] getNight() {
        return night;
    }
}

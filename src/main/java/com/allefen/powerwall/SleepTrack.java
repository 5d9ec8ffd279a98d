package com.allefen.powerwall;

/**
 * A sleep music track: its id, title and where it streams from.
 */
public class SleepTrack {
    private String id;
    private String title;
    private String url;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}

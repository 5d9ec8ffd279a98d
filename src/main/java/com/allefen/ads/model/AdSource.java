package com.allefen.ads.model;

/**
 * Where in the app an ad is shown.
 */
public enum AdSource {
    POWERWALL(1), OVERLAY(2), WIDGET(3), REMO(4);

    private final int sourceId;

    AdSource(int sourceId) {
        this.sourceId = sourceId;
    }

    /** The id sent as the "source" extra of the ad broadcasts. */
    public int getSourceId() {
        return sourceId;
    }
}

package com.allefen.epg.model.client;

/**
 * A channel of a library: its source id, callsign and number.
 */
public class Channel {
    private String sourceId;
    private String callsign;
    private String channelNumber;

    public String getSourceId() {
        return sourceId;
    }

    public String getCallsign() {
        return callsign;
    }

    public String getChannelNumber() {
        return channelNumber;
    }
}

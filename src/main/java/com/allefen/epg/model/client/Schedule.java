package com.allefen.epg.model.client;

/**
 * When and where a program airs: channel callsign and number, date, start time, duration and
 * (optionally) its end time.
 */
public class Schedule {
    private final String callsign;
    private final String channelNumber;
    private final String date;
    private final String startTime;
    private final String duration;
    private final String endTime;

    public Schedule(String callsign, String channelNumber, String date, String startTime, String duration, String endTime) {
        this.callsign = callsign;
        this.channelNumber = channelNumber;
        this.date = date;
        this.startTime = startTime;
        this.duration = duration;
        this.endTime = endTime;
    }

    public String getCallsign() {
        return callsign;
    }

    public String getChannelNumber() {
        return channelNumber;
    }
}

package com.allefen.epg.model;

/**
 * A program's slot on a source of a provider's lineup.
 */
public class ProviderSchedule {

    /** Start and end, as ISO 8601 UTC texts ("2026-12-18T20:00:00Z"). */
    public static class TimeSlot {
        private String startTime;
        private String endTime;

        public String getStartTime() {
            return startTime;
        }

        public String getEndTime() {
            return endTime;
        }
    }

    private String sourceId;
    private String programId;
    private TimeSlot timeSlot;

    public String getSourceId() {
        return sourceId;
    }

    public String getProgramId() {
        return programId;
    }

    public TimeSlot getTimeSlot() {
        return timeSlot;
    }
}

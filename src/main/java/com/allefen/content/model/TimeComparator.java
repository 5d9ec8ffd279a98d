/*
 * Compares two schedules by parsing each one's start time text with DateUtil.parseDate and
 * comparing the Dates, so earlier starts sort first.
 */
package com.allefen.content.model;

import com.allefen.common.DateUtil;
import com.allefen.epg.model.ProviderSchedule;

import java.util.Comparator;

/**
 * Orders schedules by start time, earliest first.
 */
public class TimeComparator implements Comparator<ProviderSchedule> {
    @Override
    public int compare(ProviderSchedule a, ProviderSchedule b) {
        return DateUtil.parseDate(a.getTimeSlot().getStartTime()).compareTo(DateUtil.parseDate(b.getTimeSlot().getStartTime()));
    }
}

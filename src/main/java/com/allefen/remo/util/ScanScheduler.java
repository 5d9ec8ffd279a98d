/*
 * Keeps one app-wide alarm that starts RemoScanService about once a day at 06:00 local time.
 * setRepeatingSync first cancels any alarm held in alarmIntent, then computes the next 06:00 and
 * registers an inexact repeating RTC alarm with a 24-hour interval.
 */
package com.allefen.remo.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class ScanScheduler {
    private static final int TRIGGER_HOUR = 6;
    private static final int HOURS_24 = 24 * 60 * 60 * 1000;

    private static final String LOG_TAG = ScanScheduler.class.getName();

    private static final ScanScheduler INSTANCE = new ScanScheduler();

    private PendingIntent alarmIntent;

    private ScanScheduler(){
        // private constructor to avoid instantiation
    }

    public static ScanScheduler getInstance(){
        return INSTANCE;
    }

    /**
     * Only an alarm whose PendingIntent is held in alarmIntent is cancelled; returns false when
     * none is held.
     */
    private boolean stopCurrentSchedule(Context context){
        boolean stopped = false;

        if(alarmIntent != null){
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(alarmIntent);
            alarmIntent = null;
            stopped = true;
            Log.d(LOG_TAG, "AdScheduler :: current schedule is stopped");
        }
        return stopped;
    }

    /**
     * Schedules the scan service to run daily from the next TRIGGER_HOUR on,
     * replacing any schedule set before.
     * @param context
     */
    public void setRepeatingSync(Context context){
        try{
            stopCurrentSchedule(context);

            Calendar calendar = Calendar.getInstance();
            // At 05:30 the first run is today at 06:00; at 06:00 or later it moves to tomorrow, so
            // the first trigger lies ahead of now.
            if(calendar.get(Calendar.HOUR_OF_DAY) >= TRIGGER_HOUR){
                calendar.add(Calendar.DATE, 1);
            }
            calendar.set(Calendar.HOUR_OF_DAY, TRIGGER_HOUR);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context, RemoScanService.class);
            alarmIntent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC does not wake a sleeping device, and the inexact form lets the system shift each
            // delivery.
            am.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), HOURS_24, alarmIntent);

            Log.d(LOG_TAG, "Scan set for 24 hours");
        }catch (Exception e) {
            // Failures are only logged, so callers get no signal that scheduling did not happen.
            Log.e(LOG_TAG, "expection in syn " + e.getMessage());
        }
    }
}

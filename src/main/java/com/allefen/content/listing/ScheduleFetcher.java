package com.allefen.content.listing;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.common.DateUtil;
import com.allefen.epg.model.ProviderSchedule;
import com.allefen.util.BackgroundTasks;
import com.allefen.util.json.GsonProvider;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fetches a library's schedules from the cloud.
 */
public final class ScheduleFetcher {

    private ScheduleFetcher() {
    }

    /**
     * Hands the library's schedules that overlap [begin, end) to the callback, on the calling
     * thread (call it off the main thread); null with false when the cloud can't be read.
     */
    public static void fetchSchedules(String libraryId, Date begin, Date end, BackgroundTasks.Callback2<List<ProviderSchedule>> callback) {
        List<ProviderSchedule> all;
        try {
            all = GsonProvider.get().fromJson(PeelCloud.get("/schedules?libraryId=" + URLEncoder.encode(libraryId, "UTF-8")),
                    new TypeToken<List<ProviderSchedule>>() { }.getType());
        } catch (IOException e) {
            callback.execute(false, null, e.getMessage());
            return;
        }
        List<ProviderSchedule> window = new ArrayList<>();
        for (ProviderSchedule schedule : all) {
            Date start = DateUtil.parseDate(schedule.getTimeSlot().getStartTime());
            Date stop = DateUtil.parseDate(schedule.getTimeSlot().getEndTime());
            if (start != null && stop != null && start.before(end) && stop.after(begin)) {
                window.add(schedule);
            }
        }
        callback.execute(true, window, null);
    }
}

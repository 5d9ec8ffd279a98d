/*
 * Static UI helpers for the recommendation screens. Two methods walk the visible rows of a
 * RecyclerView, and for nested ribbons the visible tiles inside each ribbon. They show or hide
 * each tile's reminder badge by comparing the ReminderHelper state with the state cached in the
 * view's tag, and post every view change through BackgroundTasks.runOnUiThread. Other methods tune
 * to an airing's channel and launch the show card activity with a bundle of extras. The last
 * builds a recently watched group: it fetches the current hour's schedules in the background and
 * keeps, for each recently watched source, one schedule covering the current time.
 */
package com.allefen.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.allefen.common.DateUtil;
import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;
import com.allefen.content.ContentManager;
import com.allefen.content.library.LiveLibrary;
import com.allefen.content.listing.ScheduleFetcher;
import com.allefen.content.model.ProgramAiring;
import com.allefen.content.model.ProgramGroup;
import com.allefen.content.model.ReminderType;
import com.allefen.content.model.TimeComparator;
import com.allefen.epg.model.ProviderSchedule;
import com.allefen.epg.model.client.Channel;
import com.allefen.epg.model.client.ProgramDetails;
import com.allefen.epg.model.client.Schedule;
import com.allefen.main.ShowCardActivity;
import com.allefen.ui.RecommendedListAdapter;
import com.allefen.ui.R;
import com.allefen.util.BackgroundTasks;
import com.allefen.util.ChannelUtil;
import com.allefen.util.DayNames;
import com.allefen.util.DeviceMode;
import com.allefen.util.Log2;
import com.allefen.util.reminder.ReminderHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProgramHelper {

    /**
     * Tag passed to every BackgroundTasks call and to Log2 in this class.
     */
    private static final String logTag = ProgramHelper.class.getName();

    /**
     * Same badge logic as updateReminderBadges, applied one level deeper: for each visible row of
     * the outer list, it checks the visible tiles of that row's horizontal ribbon list. Nothing
     * happens when the outer layout manager is null.
     */
    public static void updateNestedReminderBadges(RecyclerView mvRecommendedList, final ReminderHelper reminders) {
        LinearLayoutManager llm = (LinearLayoutManager) mvRecommendedList.getLayoutManager();
        if (llm != null) {
            // Both bounds are adapter positions, and the loop includes the last one.
            int first = llm.findFirstVisibleItemPosition();
            int last = llm.findLastVisibleItemPosition();
            RecommendedListAdapter adapter = (RecommendedListAdapter) mvRecommendedList.getAdapter();
            for (; first <= last; ++first) {
                // only rows of view type 3 or 4 hold a nested horizontal list
                if (adapter.getItemViewType(first) == 3 || adapter.getItemViewType(first) == 4) {
                    // findViewHolderForAdapterPosition gives null for rows that are not laid out,
                    // so instanceof fails and those rows are skipped; the null check below also
                    // guards the second lookup.
                    if (mvRecommendedList.findViewHolderForAdapterPosition(first) instanceof RecommendedListAdapter.RibbonViewHolder) {
                        RecommendedListAdapter.RibbonViewHolder holder = (RecommendedListAdapter.RibbonViewHolder) mvRecommendedList.findViewHolderForAdapterPosition(first);
                        if(null != holder){
                            LinearLayoutManager layoutManager = (LinearLayoutManager) holder.ribbonList.getLayoutManager();
                            if(null != layoutManager){
                                int firstPosition = layoutManager.findFirstVisibleItemPosition();
                                int lastPosition = layoutManager.findLastVisibleItemPosition();
                                for (; firstPosition <= lastPosition; ++firstPosition) {
                                    final View itemView = layoutManager.findViewByPosition(firstPosition);
                                    if (itemView != null) {
                                        // A tile with no airing tag is marked as reminded without
                                        // asking ReminderHelper: its badge, if the layout has one,
                                        // is made visible, and the cached tag becomes REMINDED.
                                        if (itemView.getTag(R.id.tile_listing) == null) {
                                            // itemView is final so the Runnable can capture it for
                                            // the UI-thread update.
                                            BackgroundTasks.runOnUiThread(logTag, "update badge remove reminder", new Runnable() {
                                                public void run() {

                                                    if (itemView.findViewById(R.id.reminder_badge) != null) {
                                                        itemView.findViewById(R.id.reminder_badge).setVisibility(View.VISIBLE);

                                                    }
                                                    itemView.setTag(R.id.reminder_view_tag, ReminderType.REMINDED);

                                                }
                                            });
                                        } else {
                                            ProgramAiring airing = (ProgramAiring) itemView.getTag(R.id.tile_listing);
                                            // The reminder_view_tag records what the badge
                                            // currently shows, so work is posted only when
                                            // ReminderHelper disagrees with it; if that tag was
                                            // never set (null), neither branch matches and the
                                            // badge is left untouched.
                                            final ReminderType viewReminderType = (ReminderType) itemView.getTag(R.id.reminder_view_tag);
                                            if (airing != null) {
                                                ReminderType reminderType = reminders.getReminderType(airing);
                                                // For example, ReminderHelper says REMINDED while
                                                // the tag says NO_REMINDER: the badge becomes
                                                // VISIBLE and the tag REMINDED. The reverse case
                                                // below hides the badge with GONE and sets the tag
                                                // to NO_REMINDER.
                                                if (reminderType == ReminderType.REMINDED && viewReminderType == ReminderType.NO_REMINDER) {
                                                    BackgroundTasks.runOnUiThread(logTag, "update badge remove reminder", new Runnable() {
                                                        public void run() {
                                                            itemView.findViewById(R.id.reminder_badge).setVisibility(View.VISIBLE);
                                                            itemView.setTag(R.id.reminder_view_tag, ReminderType.REMINDED);

                                                        }
                                                    });
                                                } else if (reminderType == ReminderType.NO_REMINDER && viewReminderType == ReminderType.REMINDED) {
                                                    BackgroundTasks.runOnUiThread(logTag, "update badge remove reminder", new Runnable() {
                                                        public void run() {
                                                            itemView.findViewById(R.id.reminder_badge).setVisibility(View.GONE);
                                                            itemView.setTag(R.id.reminder_view_tag, ReminderType.NO_REMINDER);
                                                        }
                                                    });
                                                }
                                            }

                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Flat-list version of the nested method above: every visible item of the list itself is
     * checked. Untagged tiles are forced to the reminded state, and tagged tiles change only when
     * the ReminderHelper state differs from the cached tag. It does nothing when the list has no
     * layout manager.
     */
    public static void updateReminderBadges(RecyclerView mvRecommendedList, final ReminderHelper reminders){
        LinearLayoutManager llm = (LinearLayoutManager) mvRecommendedList.getLayoutManager();
        if (llm != null) {
            int first = llm.findFirstVisibleItemPosition();
            int last = llm.findLastVisibleItemPosition();
            for (; first <= last; ++first) {
                final View itemView = llm.findViewByPosition(first);
                if (itemView != null) {
                    if (itemView.getTag(R.id.tile_listing) == null) {
                        BackgroundTasks.runOnUiThread(logTag, "update badge remove reminder", new Runnable() {
                            public void run() {

                                if (itemView.findViewById(R.id.reminder_badge) != null) {
                                    itemView.findViewById(R.id.reminder_badge).setVisibility(View.VISIBLE);

                                }
                                itemView.setTag(R.id.reminder_view_tag, ReminderType.REMINDED);

                            }
                        });
                    } else {
                        ProgramAiring airing = (ProgramAiring) itemView.getTag(R.id.tile_listing);
                        // A null cached tag matches neither comparison below, so such a tile keeps
                        // its current badge.
                        final ReminderType viewReminderType = (ReminderType) itemView.getTag(R.id.reminder_view_tag);
                        if (airing != null) {
                            ReminderType reminderType = reminders.getReminderType(airing);
                            if (reminderType == ReminderType.REMINDED && viewReminderType == ReminderType.NO_REMINDER) {
                                BackgroundTasks.runOnUiThread(logTag, "update badge remove reminder", new Runnable() {
                                    public void run() {
                                        itemView.findViewById(R.id.reminder_badge).setVisibility(View.VISIBLE);
                                        itemView.setTag(R.id.reminder_view_tag, ReminderType.REMINDED);

                                    }
                                });
                            } else if (reminderType == ReminderType.NO_REMINDER && viewReminderType == ReminderType.REMINDED) {
                                BackgroundTasks.runOnUiThread(logTag, "update badge remove reminder", new Runnable() {
                                    public void run() {
                                        itemView.findViewById(R.id.reminder_badge).setVisibility(View.GONE);
                                        itemView.setTag(R.id.reminder_view_tag, ReminderType.NO_REMINDER);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tunes by the channel number mapped in ContentManager's channel-number map when the map
     * exists and has an entry; otherwise it tunes the schedule's own channel number. For example,
     * if "7" maps to "1007", "1007" is tuned; if it is unmapped, "7" is tuned. The callsign and
     * keyCode are passed to DeviceMode unchanged.
     */
    public static void showChannelForAiring(Context context, View anchor,ProgramAiring airing,
                                            int selectedChannelIndex, String tuneTimeStr,int keyCode, String keyPress) {

        String channelNo = airing.getSchedule().getChannelNumber();
        String barId = null;
        if (ContentManager.getChannelNumberMap() != null) {
            barId = ContentManager.getChannelNumberMap().get(channelNo);
        }
        DeviceMode.tuneChannel(context, anchor, barId == null ? channelNo : barId,airing.getSchedule().getCallsign(), keyCode);

    }

    /**
     * Does nothing when there is no current activity or it is finishing. All extras go into one
     * Bundle stored under the intent key "bundle", and "parentClazz" records the launching
     * activity's class name.
     */
    public static void openShowCard(String id, String episodeId, boolean isTeam, String teamName, String genre, boolean isFromStreamingRibbon, String ribbonId, String ribbonTitle) {
        Activity activity = AppContext.get(ConfigKey.CURRENT_ACTIVITY);
        if (activity != null && !activity.isFinishing()) {
            Bundle bundle = new Bundle();
            // In episode-id mode the "id" extra carries the episode id; "showId" below always
            // carries the show id.
            bundle.putString("id", DeviceMode.isEpisodeIdMode() ? episodeId : id);
            bundle.putBoolean("isFromStreamingRibbon", isFromStreamingRibbon);
            bundle.putString("episodeId", episodeId);
            bundle.putBoolean("isTeam", isTeam);
            bundle.putString("showId", id);
            bundle.putString("ribbonId", ribbonId);
            bundle.putString("ribbonTitle", ribbonTitle);
            // teamName and genre are added only when non-empty, so the receiver finds them absent
            // rather than empty.
            if(!TextUtils.isEmpty(teamName)){
                bundle.putString("teamName", teamName);
            }
            if(!TextUtils.isEmpty(genre)){
                bundle.putString("genre", genre);
            }

            Intent intent = new Intent(activity, ShowCardActivity.class);
            bundle.putString("parentClazz", activity.getClass().getName());
            intent.putExtra("bundle", bundle);
            activity.startActivity(intent);
        }
    }

    /**
     * Returns without calling the callback when the group is null; all other work runs on a
     * background task. The callback receives (false, false, null) when there are no recently
     * watched source ids, and (true, true, null) or (false, false, null) after the schedules
     * arrive, depending on whether any airing was built. It is not called when the library id is
     * empty, the library is missing or the fetch result is null.
     */
    public static void loadRecentlyWatched(final ProgramGroup curgroup, final BackgroundTasks.Callback2<Boolean> callback) {
        if (curgroup == null) return;
        BackgroundTasks.runInBackground(logTag, "handle recently watched", new Runnable() {
            public void run() {
                final String id = ContentManager.getCurrentLibraryId();
                if(!TextUtils.isEmpty(id)) {
                    final LiveLibrary library = ContentManager.getLibrary(id);
                    if (library != null) {
                        List sourceIds = ChannelUtil.getRecentlyWatchedSourceIds(20);
                        if (sourceIds == null || sourceIds.size() == 0) {
                            if (callback != null) {
                                callback.execute(false, false, null);
                            }
                        } else {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.get(ConfigKey.APP_CONTEXT));
                            //if this array contains epg source keys, user has choosen to disable recently watched channel for those epg source
                            Set<String> disabledRecentlyWatchedEpgSourceIds = prefs.getStringSet("disable_rwc_" + ContentManager.getCurrentLibraryId(), new HashSet<String>());
                            // The window starts at the top of the current hour and lasts one hour:
                            // at 14:37:12.500, beginDate is 14:00:00.000 and endDate is
                            // 15:00:00.000, 3,600,000 ms later.
                            Calendar nowCalendar = Calendar.getInstance();
                            nowCalendar.clear(Calendar.MINUTE);
                            nowCalendar.clear(Calendar.SECOND);
                            nowCalendar.clear(Calendar.MILLISECOND);
                            final Date beginDate = nowCalendar.getTime();
                            final Date endDate = new Date(beginDate.getTime() + (1000 * 60 * 60));
                            // Final copies so the anonymous callback can capture them.
                            final List<String> finalSourceIds = sourceIds;
                            final Set<String> finalDisabledRecentlyWatchedEpgSourceIds = disabledRecentlyWatchedEpgSourceIds;
                            ScheduleFetcher.fetchSchedules(library.getId(), beginDate, endDate, new BackgroundTasks.Callback2<List<ProviderSchedule>>() {
                                @Override
                                public void execute(boolean success, List<ProviderSchedule> msg, final String log) {

                                    if (msg != null) {
                                        //group each source with its paired schedule
                                        Map<String, List<ProviderSchedule>> schedulesBySourceId = new HashMap<>();
                                        // The current time is read again when the schedules
                                        // arrive, so it can differ from the window computed before
                                        // the fetch.
                                        Date now = Calendar.getInstance().getTime();
                                        for (ProviderSchedule schedule : msg) {
                                            // Every source in the response gets a list, even when
                                            // none of its schedules covers now, so a list may be
                                            // empty; this is checked before use below.
                                            if (schedulesBySourceId.get(schedule.getSourceId()) == null) {
                                                schedulesBySourceId.put(schedule.getSourceId(), new ArrayList<>());
                                            }
                                            Date start = DateUtil.parseDate(schedule.getTimeSlot().getStartTime());
                                            Date end = DateUtil.parseDate(schedule.getTimeSlot().getEndTime());
                                            // A schedule is kept when it started strictly before
                                            // now and ends at or after now. At exactly 14:30:00, a
                                            // 14:00–14:30 slot is kept, but one starting at
                                            // 14:30:00 is not.
                                            if (now.after(start) && (now.before(end) || now.equals(end))) {
                                                schedulesBySourceId.get(schedule.getSourceId()).add(schedule);
                                            }
                                        }
                                        List<ProgramAiring> airings = new ArrayList<>();
                                        //go through channel list and find schedule for each channel
                                        for (String sourceId : finalSourceIds) {
                                            if (!finalDisabledRecentlyWatchedEpgSourceIds.contains(sourceId)) {
                                                Channel channel = ChannelUtil.getChannelBySourceId(sourceId);
                                                if (channel == null) {
                                                    Log2.debug(logTag, "channel list is null for source id : " + sourceId);
                                                    continue;
                                                }
                                                if (schedulesBySourceId.get(channel.getSourceId()) != null && schedulesBySourceId.get(channel.getSourceId()).size() > 0) {
                                                    // When several schedules for one source cover now,
                                                    // sorting with TimeComparator and taking index 0
                                                    // picks a single one.
                                                    Collections.sort(schedulesBySourceId.get(channel.getSourceId()), new TimeComparator());
                                                    //insert first element to airings array
                                                    ProviderSchedule schedule = schedulesBySourceId.get(channel.getSourceId()).get(0);
                                                    Date startDate = DateUtil.parseDate(schedule.getTimeSlot().getStartTime());
                                                    Date endDate = DateUtil.parseDate(schedule.getTimeSlot().getEndTime());
                                                    // The duration is passed as a Date holding the
                                                    // millisecond difference: a 14:00–14:30 slot gives
                                                    // 1,800,000 ms, which TIME_FORMAT then formats.
                                                    Date durationDate = new Date(endDate.getTime() - startDate.getTime());
                                                    // The callsign and channel number come from the
                                                    // channel, while the date and start time come from
                                                    // the provider schedule's start.
                                                    Schedule airingSchedule = new Schedule(channel.getCallsign(), channel.getChannelNumber(), DayNames.DATE_FORMAT.get().format(startDate), DayNames.TIME_FORMAT.get().format(startDate), DayNames.TIME_FORMAT.get().format(durationDate), null);
                                                    // Only the program id is known here, so every other
                                                    // detail is null.
                                                    ProgramDetails details = new ProgramDetails(schedule.getProgramId(), null, null, null, null, null, null, null, null, null, null, null, null);
                                                    airings.add(new ProgramAiring(library.getId(), airingSchedule, details));
                                                }
                                            }
                                        }
                                        // The group's airings are replaced only when at least one
                                        // was built; otherwise the previous list stays.
                                        if (airings.size() > 0) {
                                            curgroup.setProgramAirings(airings);
                                        }
                                        if (callback != null) {
                                            callback.execute((airings.size() > 0), (airings.size() > 0), null);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

}

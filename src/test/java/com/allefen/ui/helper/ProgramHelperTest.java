/*
 * Tests ProgramHelper against a local CloudServer that serves a data directory written in setUp.
 * The directory holds one channel library, lib-1, and schedules whose times are relative to the
 * current time. setUp also sets up an LG TV and adds lib-1 to the current room's sources. The
 * tests cover loading what is on now on recently tuned channels, opening a show card from the
 * current activity, and turning reminder badges on and off in a list that contains a nested
 * ribbon.
 */
package com.allefen.ui.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.allefen.TestSupport;
import com.allefen.content.ContentManager;
import com.allefen.content.model.ProgramAiring;
import com.allefen.content.model.ProgramGroup;
import com.allefen.content.model.ReminderType;
import com.allefen.control.DeviceControl;
import com.allefen.epg.model.client.ProgramDetails;
import com.allefen.epg.model.client.Schedule;
import com.allefen.main.Main;
import com.allefen.main.ShowCardActivity;
import com.allefen.remo.RemoTestSupport;
import com.allefen.ui.R;
import com.allefen.ui.RecommendedListAdapter;
import com.allefen.util.DeviceMode;
import com.allefen.util.reminder.ReminderHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import cloudserver.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ProgramHelperTest {

    private Application app;
    private CloudServer server;

    private static String iso(long offsetMinutes) {
        // Formats the current time plus offsetMinutes in UTC with a literal Z, so -5 gives the
        // time five minutes ago.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() + offsetMinutes * 60000L));
    }

    /**
     * Builds one schedule entry for lib-1 whose start and end are minute offsets from now.
     */
    private static String slot(String source, String program, long from, long to) {
        return String.format("{\"libraryId\":\"lib-1\",\"sourceId\":\"%s\",\"programId\":\"%s\",\"timeSlot\":{\"startTime\":\"%s\",\"endTime\":\"%s\"}}",
                source, program, iso(from), iso(to));
    }

    @Before
    public void setUp() throws Exception {
        RemoTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        File data = Files.createTempDirectory("cloud").toFile();
        new File(data, "libraries").mkdirs();
        // Channels are NBC on 4, CBS on 2 and ABC on 7. The number map sends 4 as 504, which is
        // why tuning NBC later sends "Channel 504".
        Files.write(new File(data, "libraries/lib-1.json").toPath(), ("{\"id\":\"lib-1\",\"channelNumberMap\":{\"4\":\"504\"},\"channels\":["
                + "{\"sourceId\":\"s1\",\"callsign\":\"NBC\",\"channelNumber\":\"4\"},{\"sourceId\":\"s2\",\"callsign\":\"CBS\",\"channelNumber\":\"2\"},"
                + "{\"sourceId\":\"s3\",\"callsign\":\"ABC\",\"channelNumber\":\"7\"}]}").getBytes(StandardCharsets.UTF_8));
        // On NBC, p-sports (-5..25) and p-news (-10..20) are both on now. CBS's p-old ended an
        // hour ago, ABC's p-late starts in 30 minutes, and a copy of p-news belongs to lib-2.
        Files.write(new File(data, "schedules.json").toPath(), ("[" + slot("s1", "p-sports", -5, 25) + "," + slot("s1", "p-news", -10, 20)
                + "," + slot("s2", "p-old", -120, -60) + "," + slot("s3", "p-late", 30, 60)
                + "," + slot("s1", "p-other-library", -10, 20).replace("lib-1", "lib-2") + "]").getBytes(StandardCharsets.UTF_8));
        server = CloudServer.start(data);

        // a TV set up from the widget; its room's lineup is lib-1
        TestSupport.setUpTv("LG");
        ContentManager.getCurrentRoom().getSources().add("lib-1");
        ContentManager.getLibrary("lib-1");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static ProgramAiring airing(String id, Schedule schedule) {
        // Program id and title "Show <id>"; every other detail is null.
        return new ProgramAiring("lib-1", schedule, new ProgramDetails(id, null, "Show " + id, null, null, null, null, null, null, null, null, null, null));
    }

    @Test
    public void recentlyWatchedIsWhatIsOnNowOnTheChannelsTuned() throws Exception {
        ProgramGroup group = new ProgramGroup("rw", "Recently watched");
        TestSupport.Result<Boolean> none = new TestSupport.Result<>();
        // Before any channel has been tuned, the load reports failure.
        ProgramHelper.loadRecentlyWatched(group, none);
        assertFalse(none.await().success);

        // Counting the commands already sent lets the check look only at the two that follow.
        int sent = DeviceControl.getSentCommands().size();
        // Tuning through the airing maps NBC's 4 to 504, while the direct tune of 7 has no map
        // entry and is sent as is.
        ProgramHelper.showChannelForAiring(app, null, airing("x", new Schedule("NBC", "4", null, null, null, null)), 0, null, 0, null);
        DeviceMode.tuneChannel(app, null, "7", "ABC", 0);
        assertEquals(Arrays.asList("LG 1: Channel 504", "LG 1: Channel 7"), DeviceControl.getSentCommands().subList(sent, sent + 2));

        TestSupport.Result<Boolean> found = new TestSupport.Result<>();
        ProgramHelper.loadRecentlyWatched(group, found);
        found.await();
        assertTrue(found.success && found.value);
        // One airing results: p-news on NBC. ABC's p-late has not started, and the lib-2 copy and
        // the CBS show are not counted.
        assertEquals(1, group.getProgramAirings().size());
        ProgramAiring now = group.getProgramAirings().get(0);
        assertEquals("p-news", now.getProgram().getId());
        assertEquals("NBC", now.getSchedule().getCallsign());
        assertEquals("4", now.getSchedule().getChannelNumber());
    }

    @Test
    public void showCardOpensOnTheCurrentActivityWithTheBundle() {
        ProgramHelper.openShowCard("show-1", "ep-9", true, "Bears", "", false, "r-1", "Sports");
        // With no activity open, nothing is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        Activity main = Robolectric.buildActivity(Main.class).setup().get();
        ProgramHelper.openShowCard("show-1", "ep-9", true, "Bears", "", false, "r-1", "Sports");
        Intent card = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowCardActivity.class.getName(), card.getComponent().getClassName());
        Bundle bundle = card.getBundleExtra("bundle");
        assertEquals("show-1", bundle.getString("id"));
        assertEquals("Bears", bundle.getString("teamName"));
        assertFalse(bundle.containsKey("genre"));
        // parentClazz names the activity that opened the card.
        assertEquals(Main.class.getName(), bundle.getString("parentClazz"));
    }

    @Test
    public void badgesFollowTheReminders() {
        ProgramGroup group = new ProgramGroup("od", "On demand");
        // Two airings without schedules make up an on-demand group, shown as a ribbon.
        group.setProgramAirings(Arrays.asList(airing("p1", null), airing("p2", null)));
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        RecyclerView list = new RecyclerView(host.get());
        list.setLayoutManager(new LinearLayoutManager(host.get()));
        List<ProgramGroup> groups = Collections.singletonList(group);
        list.setAdapter(new RecommendedListAdapter(host.get(), groups));
        host.get().setContentView(list);
        // Running the looper lays the list out, so its view holders and the ribbon's item views
        // exist.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RecommendedListAdapter.TYPE_ON_DEMAND_RIBBON, list.getAdapter().getItemViewType(0));
        RecyclerView ribbon = ((RecommendedListAdapter.RibbonViewHolder) list.findViewHolderForAdapterPosition(0)).ribbonList;
        View p1 = ribbon.getLayoutManager().findViewByPosition(0);
        View p2 = ribbon.getLayoutManager().findViewByPosition(1);

        // Updating through the outer list reaches the ribbon inside it: p1 gets a visible badge
        // and the REMINDED tag, and p2's badge is gone.
        ProgramHelper.updateNestedReminderBadges(list, new ReminderHelper(Collections.singleton("p1")));
        assertEquals(View.VISIBLE, p1.findViewById(R.id.reminder_badge).getVisibility());
        assertEquals(ReminderType.REMINDED, p1.getTag(R.id.reminder_view_tag));
        assertEquals(View.GONE, p2.findViewById(R.id.reminder_badge).getVisibility());

        // Updating the ribbon directly with only p2 reminded hides p1's badge again, so each
        // update sets both states.
        ProgramHelper.updateReminderBadges(ribbon, new ReminderHelper(Collections.singleton("p2")));
        assertEquals(View.GONE, p1.findViewById(R.id.reminder_badge).getVisibility());
        assertEquals(View.VISIBLE, p2.findViewById(R.id.reminder_badge).getVisibility());
    }
}

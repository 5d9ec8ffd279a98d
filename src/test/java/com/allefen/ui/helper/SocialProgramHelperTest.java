/*
 * Checks that SocialProgramHelper fills a ProgramGroup from the YouTube watch history and
 * recommendations, pages through the recommendations feed, and empties the group when the stored
 * account name has no matching device account. Each test starts two local servers: a cloud server
 * with example data and a YouTube server read from examples/cloud. A main-looper Handler records
 * the what code of every message the helper sends. YouTubeFeed's page tokens and smallPageSize are
 * static and shared by all tests, so setUp clears the tokens and tearDown sets the page size back
 * to 5.
 */
package com.allefen.ui.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.allefen.content.model.ProgramAiring;
import com.allefen.content.model.ProgramGroup;
import com.allefen.remo.RemoTestSupport;
import com.allefen.TestSupport;
import com.allefen.social.YouTubeFeed;
import com.allefen.util.PrefUtil;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cloudserver.CloudServer;
import youtubeserver.YouTubeServer;

@RunWith(RobolectricTestRunner.class)
public class SocialProgramHelperTest {

    private CloudServer cloud;
    private YouTubeServer youTube;
    private Activity activity;
    /**
     * Filled only when the main looper is idled, because the handler below runs on the main
     * looper.
     */
    private final List<Integer> messages = new ArrayList<>();
    private Handler handler;

    @Before
    public void setUp() throws Exception {
        RemoTestSupport.reset();
        cloud = TestSupport.startWithExampleData();
        youTube = YouTubeServer.start(new java.io.File("examples/cloud"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // signed in: the account is on the device and GoogleLoginActivity stored its name
        shadowOf(AccountManager.get(activity)).addAccount(new Account("viewer@example.com", "com.google"));
        PrefUtil.putString(activity, "google_account_name", "viewer@example.com");
        // The page tokens are static, so they are cleared here to keep a token left by an earlier
        // test from carrying over.
        YouTubeFeed.playlistPageToken = "";
        YouTubeFeed.recommendationsPageToken = "";
        // Stores only msg.what, so a test can compare the whole message history as a string such
        // as "[100]".
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
    }

    @After
    public void tearDown() {
        // Tests change this static page size, so it is set back to 5 for whatever runs next.
        YouTubeFeed.smallPageSize = 5;
        cloud.close();
        youTube.close();
    }

    /**
     * Program titles in the group's airing order, so one string comparison checks both content and
     * order.
     */
    private static List<String> titles(ProgramGroup group) {
        List<String> titles = new ArrayList<>();
        for (ProgramAiring airing : group.getProgramAirings()) {
            titles.add(airing.getProgram().getTitle());
        }
        return titles;
    }

    @Test
    public void watchHistoryGivesThePublicVideosAllowedHereAndReportsEachVideo() throws Exception {
        // the seven videos of the history in one page
        YouTubeFeed.smallPageSize = 10;
        ProgramGroup group = SocialProgramHelper.setSocialProgramAirings(handler, new ProgramGroup("yt", "YouTube"), activity, true);
        // The helper's messages are queued on the main looper and reach the handler only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();

        // The history holds seven videos, but only these five are kept; the test's name ties the
        // filter to public videos allowed here.
        assertEquals("[Morning news, Cooking show, Space documentary, Guitar lesson, Evening news]", titles(group).toString());
        assertEquals("https://www.youtube.com/watch?v=v1", group.getProgramAirings().get(0).getProgram().getDeepLink());
        // Exactly one message, code 100, arrives for the whole call.
        assertEquals("[100]", messages.toString());
        // With all seven videos in one page of ten, no next-page token is left.
        assertEquals("", YouTubeFeed.playlistPageToken);

        // Metadata events are still reported for all seven videos, including the two left out of
        // the group; await waits until seven have arrived.
        List<JsonObject> metadata = TestSupport.await(cloud, "/insights/events", "eventType", "video_metadata", 7);
        assertEquals(7, metadata.size());
        for (JsonObject event : metadata) {
            if ("v1".equals(event.get("videoId").getAsString())) {
                assertEquals("750", event.get("duration").getAsString());
                assertEquals("news,tv", event.get("tags").getAsString());
                assertEquals(120, event.get("likeCount").getAsInt());
            }
        }
    }

    @Test
    public void recommendationsFillTheFeedPageByPage() throws Exception {
        // With pages of two, the three recommendations span two calls: two videos and token "2"
        // first, then one video and an empty token.
        YouTubeFeed.smallPageSize = 2;
        ProgramGroup first = SocialProgramHelper.setFeedProgramAirings(handler, new ProgramGroup("rec", "For you"), activity, true);
        assertEquals("[Space documentary, Guitar lesson]", titles(first).toString());
        assertEquals("2", YouTubeFeed.recommendationsPageToken);
        ProgramGroup second = SocialProgramHelper.setFeedProgramAirings(handler, new ProgramGroup("rec", "For you"), activity, true);
        assertEquals("[Morning news]", titles(second).toString());
        // Both calls together produce a single message 100 once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[100]", messages.toString());
        assertEquals("", YouTubeFeed.recommendationsPageToken);

        // one feed read twice gives each page's videos alone
        YouTubeFeed feed = new YouTubeFeed(activity);
        // The token was emptied by the last page, so this feed starts again at the first page and
        // then reads the second.
        assertEquals(2, feed.getRecommendations(handler, true).size());
        assertEquals(1, feed.getRecommendations(handler, true).size());
    }

    @Test
    public void withoutSignInTheGroupIsEmptied() {
        // This name does not match the account added to the AccountManager in setUp.
        PrefUtil.putString(activity, "google_account_name", "stranger@example.com");
        ProgramGroup group = new ProgramGroup("yt", "YouTube");
        SocialProgramHelper.setSocialProgramAirings(handler, group, activity, true);
        // The group that was passed in is changed directly, so its airing list is checked rather
        // than a returned value.
        assertTrue(group.getProgramAirings().isEmpty());
    }
}

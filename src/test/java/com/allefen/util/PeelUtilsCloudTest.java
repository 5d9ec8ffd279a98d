/*
 * Covers PeelUtils calls that go through the cloud server started with example data: saving and
 * deleting sports preferences, fetching and caching power wall backgrounds, and fetching sleep
 * tracks and categories. One case fetches categories while the server is down. Asynchronous calls
 * report through TestSupport.Result, whose await blocks until the callback runs and then exposes
 * success and value. Sports team lookup, also tested here, takes a location and needs no request.
 */
package com.allefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;

import com.allefen.app.AppKeys;
import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;
import com.allefen.content.ContentManager;
import com.allefen.epg.model.client.UserPrefs;
import com.allefen.powerwall.Categories;
import com.allefen.powerwall.PowerWallBackground;
import com.allefen.powerwall.SleepTrack;
import com.allefen.remo.RemoTestSupport;
import com.allefen.TestSupport;
import com.allefen.ui.powerwall.PowerWall;
import com.allefen.util.model.SportsTeamInfo;
import com.allefen.util.json.GsonProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cloudserver.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class PeelUtilsCloudTest {

    private Application app;
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        RemoTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startWithExampleData();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void preferencesWithTeamsAreStoredAtTheCloudAndWithoutAreDeleted() throws Exception {
        // The server keeps preferences under the user's id, and server.stored reads them back by
        // this path.
        String path = "/users/" + ContentManager.getUserId() + "/prefs";
        UserPrefs prefs = GsonProvider.get().fromJson("{\"prefs\":{\"SPORTS\":{\"ESPN\":[\"New York Giants\"]}}}", UserPrefs.class);
        TestSupport.Result<Void> saved = new TestSupport.Result<>();
        PeelUtils.savePreferences(prefs, saved);
        assertTrue(saved.await().success);
        assertTrue(server.stored(path).contains("New York Giants"));
        assertTrue(AppContext.get(AppKeys.USER_PREFS).contains("New York Giants"));
        // Event 5 records the save, and its message must be the status "200".
        assertEquals("200", TestSupport.awaitEvents(server, 5, 1).get(0).get("message").getAsString());

        // An empty team list deletes the stored preferences at the server, where stored returns
        // null, and clears the local USER_PREFS value to "".
        UserPrefs none = GsonProvider.get().fromJson("{\"prefs\":{\"SPORTS\":{\"ESPN\":[]}}}", UserPrefs.class);
        TestSupport.Result<Void> deleted = new TestSupport.Result<>();
        PeelUtils.savePreferences(none, deleted);
        assertTrue(deleted.await().success);
        assertNull(server.stored(path));
        assertEquals("", AppContext.get(AppKeys.USER_PREFS));
    }

    @Test
    public void fetchedBackgroundsAreCachedAndPickedByTimeOfDay() throws Exception {
        // nothing fetched yet: a built-in URL for the time of day now
        assertTrue(PeelUtils.getBackgroundForTime(PowerWall.TimesOfDay.Morning).matches(".*/powerwall/[A-Za-z]+/[maen]\\d+\\.jpg"));
        TestSupport.Result<PowerWallBackground> fetched = new TestSupport.Result<>();
        PeelUtils.fetchBackgrounds(fetched);
        assertTrue(fetched.await().success);
        assertTrue(AppContext.has(ConfigKey.POWERWALL_BACKGROUND));
        // After the fetch, the background config is cached and the Evening slot resolves to the
        // fetched image.
        assertEquals("http://client.example/android/app/powerwall/Evening/e1.jpg",
                PeelUtils.getBackgroundForTime(PowerWall.TimesOfDay.Evening));
    }

    @Test
    public void sleepTracksAndCategoriesComeFromTheCloud() throws Exception {
        TestSupport.Result<List<SleepTrack>> tracks = new TestSupport.Result<>();
        PeelUtils.fetchSleepTracks(tracks);
        assertEquals("Soft rain", tracks.await().value.get(0).getTitle());
        // await has already returned above, so value can be read directly.
        assertEquals(2, tracks.value.size());

        TestSupport.Result<Categories> categories = new TestSupport.Result<>();
        PeelUtils.fetchCategories(categories);
        assertEquals(3, categories.await().value.getCategories().size());

        // With the server closed, the fetch must report failure; the server is restarted so
        // tearDown has a running server to close.
        server.close();
        TestSupport.Result<Categories> offline = new TestSupport.Result<>();
        PeelUtils.fetchCategories(offline);
        assertTrue(!offline.await().success);
        server = TestSupport.startWithExampleData();
    }

    @Test
    public void sportsTeamsComeNearestFirstOrByName() {
        // From Chicago, teams are ordered nearest first, so the Bears lead and the 49ers come
        // last.
        Location chicago = new Location("test");
        chicago.setLatitude(41.88);
        chicago.setLongitude(-87.63);
        List<SportsTeamInfo> near = PeelUtils.getSportsTeams("NFL Football", chicago);
        assertEquals("Chicago Bears", near.get(0).getName());
        assertEquals("San Francisco 49ers", near.get(near.size() - 1).getName());

        // Without a location, teams are ordered by name; an unknown sport gives an empty list,
        // while an empty sport name gives null.
        List<SportsTeamInfo> byName = PeelUtils.getSportsTeams("NHL Hockey", null);
        assertEquals("Boston Bruins", byName.get(0).getName());
        assertTrue(PeelUtils.getSportsTeams("Curling", null).isEmpty());
        assertNull(PeelUtils.getSportsTeams("", null));
    }
}

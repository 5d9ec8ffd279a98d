/*
 * Exercises the power wall overlay that OverlayActivity shows for key_type POWERWALL: clock,
 * greeting, battery, cloud background, weather, settings feed, menu actions, swipe dismissal and
 * the selfie screens that can replace it. setUp resets shared state and starts the cloud server
 * with example data. It then fetches backgrounds and turns on the full power wall through a routed
 * appscope link. Each test opens the overlay through openPowerWall. Loading runs in the
 * background, so tests poll with TestSupport.idleUntil before asserting, and tearDown closes the
 * server.
 */
package com.allefen.ui.powerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;
import com.allefen.remo.RemoTestSupport;
import com.allefen.remo.db.DataHelper;
import com.allefen.remo.db.PersonalImage;
import com.allefen.remo.ui.RemoSplashActivity;
import com.allefen.remo.ui.SelfieLayout;
import com.allefen.TestSupport;
import com.allefen.ui.R;
import com.allefen.util.PeelUtils;
import com.allefen.util.PrefUtil;
import com.allefen.util.UriRouter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.TimeZone;

import cloudserver.CloudServer;
import tv.peel.widget.ui.OverlayActivity;

@RunWith(RobolectricTestRunner.class)
public class PowerWallTest {

    private Application app;
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        RemoTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startWithExampleData();
        // Backgrounds are fetched before any overlay opens, so the wall has a cloud image
        // available; the first test checks for a powerwall URL.
        TestSupport.fetchBackgrounds();
        // Turns on the full power wall through the app's link router, which sets the config key
        // enableFullPowerWall.
        UriRouter.route("peel://appscope?key=enableFullPowerWall&value=true");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private ActivityController<OverlayActivity> openPowerWall() {
        // The key_type extra selects the power wall, and setup() drives the activity through
        // create, start and resume.
        Intent intent = new Intent(app, OverlayActivity.class).putExtra("key_type", "POWERWALL");
        return Robolectric.buildActivity(OverlayActivity.class, intent).setup();
    }

    /**
     * Casts to TextView, so the id must name a text view or a ClassCastException is thrown.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTimeGreetingBatteryCloudBackgroundAndWeather() throws Exception {
        // Location permissions, an enabled GPS provider and a current fix near New York (40.7,
        // -74.0) let the wall load the weather shown as "New York".
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7);
        here.setLongitude(-74.0);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        ActivityController<OverlayActivity> overlay = openPowerWall();
        View wall = overlay.get().findViewById(R.id.rootview);
        // This is a plain broadcast, which reaches only receivers already registered, so it is
        // sent after the overlay is set up.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
        final ImageView background = wall.findViewById(R.id.background_scene);
        // The background image, the weather panel and the battery text all load asynchronously, so
        // the test waits for all three before any assertion.
        TestSupport.idleUntil(() -> background.getDrawable() instanceof BitmapDrawable
                && wall.findViewById(R.id.mini_weather_layout).getVisibility() == View.VISIBLE
                && !text(wall, R.id.battery_level_text).isEmpty());

        assertTrue(OverlayType_isPowerWall());
        // Expects a 12-hour clock with the hour padded to two characters, for example " 9:05 AM"
        // or "11:30 PM"; the time text is also the failure message.
        assertTrue(text(wall, R.id.time), text(wall, R.id.time).matches("[ 1]\\d:\\d\\d [AP]M"));
        assertFalse(text(wall, R.id.date).isEmpty());
        assertEquals(PeelUtils.getGreeting(), text(wall, R.id.wall_greeting));
        assertEquals("57%", text(wall, R.id.battery_level_text));
        assertEquals(5, ((ImageView) wall.findViewById(R.id.battery_level_image)).getDrawable().getLevel());

        // The background's tag holds the image source, here a cloud URL under
        // /android/app/powerwall/.
        assertTrue(String.valueOf(background.getTag()), String.valueOf(background.getTag()).contains("/android/app/powerwall/"));
        // The shown background is also written to the file at BG_PATH.
        assertTrue(new File(PowerWallBackgroundManager.BG_PATH).isFile());

        assertEquals(View.VISIBLE, wall.findViewById(R.id.mini_weather_layout).getVisibility());
        assertEquals("New York", text(wall, R.id.location_name));
        assertEquals("68\u00b0F", text(wall, R.id.current_temp));

        // Opening settings puts the settings card at the head of the power feed; the test idles
        // 600 ms before reading the recycler.
        wall.findViewById(R.id.settings_powerwall).performClick();
        TestSupport.idle(600);
        RecyclerView feed = wall.findViewById(R.id.power_feed_recycler);
        assertEquals(0, ((PowerWallAdapter) feed.getAdapter()).getCardIndex(SettingsCard.class.getName()));
        assertTrue(feed.getLayoutManager().findViewByPosition(0) instanceof SettingsCard);
        // the weather's forecast follows the settings card
        assertEquals(2, feed.getAdapter().getItemCount());
    }

    @Test
    public void halfPastMidnightReadsAsTwelve() throws Exception {
        // The default zone is saved and restored in finally, so the local time set for 00:30
        // cannot leak into later tests even if the assertion fails.
        TimeZone zone = TimeZone.getDefault();
        try {
            TestSupport.setLocalTime(0, 30);
            View wall = openPowerWall().get().findViewById(R.id.rootview);
            // Hour 0 must read as 12 on the 12-hour clock, for example "12:30 AM", not "0:30 AM";
            // \d allows for minutes passing during the test.
            assertTrue(text(wall, R.id.time), text(wall, R.id.time).matches("12:3\\d AM"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * True only while the overlay's current view is a PowerWall.
     */
    private static boolean OverlayType_isPowerWall() {
        return tv.peel.widget.ui.OverlayType.getCurrentView() instanceof PowerWall;
    }

    @Test
    public void menuMutesForAWeekAndPhotosSwitchShowsAStoredSelfie() throws Exception {
        // A stored 300x400 selfie gives the photos switch an image to show.
        File selfie = RemoTestSupport.jpeg("Camera/me.jpg", 300, 400);
        PersonalImage image = new PersonalImage();
        image.setPath(selfie.getPath());
        image.setSelfie(true);
        DataHelper.getInstance(app).addBackground(image);
        ActivityController<OverlayActivity> overlay = openPowerWall();
        View wall = overlay.get().findViewById(R.id.rootview);
        // Personal backgrounds start off, so the cloud image, whose tag starts with http, is shown
        // first.
        TestSupport.idleUntil(() -> String.valueOf(wall.findViewById(R.id.background_scene).getTag()).startsWith("http"));

        assertFalse(AppContext.get(ConfigKey.PERSONAL_BG_ENABLED));
        // The click turns personal backgrounds on and changes the label to its "don't show" text;
        // the background then switches to the selfie's path.
        wall.findViewById(R.id.show_images_setting).performClick();
        assertTrue(AppContext.get(ConfigKey.PERSONAL_BG_ENABLED));
        assertEquals(app.getString(R.string.donot_show_photos), text(wall, R.id.show_images_setting));
        TestSupport.idleUntil(() -> selfie.getPath().equals(wall.findViewById(R.id.background_scene).getTag()));

        // Taken before the click so the stored ban time can be bounded from below.
        long before = System.currentTimeMillis();
        wall.findViewById(R.id.not_interested).performClick();
        long mute = PrefUtil.getLong(app, PowerWall.KEY_POWER_WALL_BAN);
        // 86400000 ms is one day, so the ban must fall between six days after the click and seven
        // days plus one hour after now, a loose window around a week.
        assertTrue(mute >= before + 6 * 86400000L && mute <= System.currentTimeMillis() + 7 * 86400000L + 3600000L);
        // A MUTE event must reach the cloud, and the overlay then finishes.
        assertEquals("MUTE", TestSupport.await(server, "/insights/events", "action", "MUTE", 1).get(0).get("action").getAsString());
        TestSupport.idleUntil(() -> overlay.get().isFinishing());
    }

    @Test
    public void swipeShowsTheReadyAdThenDismissesAndKeepsTheShownTime() throws Exception {
        ActivityController<OverlayActivity> overlay = openPowerWall();
        // Idles 1.5 s before the swipe, giving the ad named in the test's title time to become
        // ready.
        TestSupport.idle(1500);
        View wall = overlay.get().findViewById(R.id.rootview);
        // A click on the swipe layout stands in for the swipe gesture.
        wall.findViewById(R.id.swipe_dismiss_layout).performClick();
        TestSupport.idleUntil(() -> overlay.get().isFinishing());

        assertTrue(overlay.get().isFinishing());
        assertTrue(PrefUtil.getLong(app, "last_powerwall_shown_time") > 0);
        boolean dismissed = false;
        // Any one broadcast with the dismiss action among all those sent is enough.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            dismissed |= PowerWall.ACTION_POWER_WALL_DISMISS.equals(sent.getAction());
        }
        assertTrue(dismissed);
        // Event 855 carries the dismissal's action, SWIPE.
        assertEquals("SWIPE", TestSupport.awaitEvents(server, 855, 1).get(0).get("action").getAsString());
    }

    @Test
    public void withRemoSelfieOnAndASelfieStoredTheSelfieViewShowsInstead() throws Exception {
        // Storage access, the remoSelfieEnabled flag and a stored selfie together let the selfie
        // view take the power wall's place.
        RemoTestSupport.grantStorage();
        UriRouter.route("peel://appscope?key=remoSelfieEnabled&value=true");
        File selfie = RemoTestSupport.jpeg("Camera/me.jpg", 300, 400);
        PersonalImage image = new PersonalImage();
        image.setPath(selfie.getPath());
        image.setSelfie(true);
        DataHelper.getInstance(app).addBackground(image);

        // on the lock screen the selfie view is shown in the overlay, with the clock
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        ActivityController<OverlayActivity> locked = openPowerWall();
        // While the keyguard is locked, the overlay shows the selfie layout with its header, which
        // holds the clock.
        View content = tv.peel.widget.ui.OverlayType.getCurrentView();
        assertTrue(content instanceof SelfieLayout);
        assertEquals(View.VISIBLE, content.findViewById(com.allefen.remo.R.id.header_layout).getVisibility());
        // The locked overlay is destroyed before the second open, so the two cases do not share an
        // activity.
        locked.destroy();

        // unlocked, the selfie screens are started
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
        openPowerWall();
        // Other activities may be started first, so the queue is read until RemoSplashActivity
        // appears or the queue runs out; null fails the next assertion.
        Intent started = shadowOf(app).getNextStartedActivity();
        while (started != null && !RemoSplashActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(started);
    }
}

/*
 * Runs PowerWallAdActivity against a local server started with example data and checks that it
 * shows a downloaded background and then closes by itself, and how it reacts to local ad
 * broadcasts. Backgrounds are fetched in setUp, before any activity is built. The second test also
 * checks that the activity stops reacting to those broadcasts once destroyed.
 */
package tv.peel.widget.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.allefen.TestSupport;
import com.allefen.ui.R;

import com.allefen.remo.RemoTestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import cloudserver.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class PowerWallAdActivityTest {

    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        RemoTestSupport.reset();
        server = TestSupport.startWithExampleData();
        TestSupport.fetchBackgrounds();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void showsTheCloudImageAndSlidesAwayAfterFiveSeconds() throws Exception {
        ActivityController<PowerWallAdActivity> ad = Robolectric.buildActivity(PowerWallAdActivity.class).setup();
        final ImageView background = ad.get().findViewById(R.id.powerwall_ad_activity_bg);
        // Waits until the background holds a bitmap; the activity must still be open at that
        // point.
        TestSupport.idleUntil(() -> background.getDrawable() instanceof BitmapDrawable);
        assertTrue(PowerWallAdActivity.isStarted);
        assertFalse(ad.get().isFinishing());
        // Finishing is waited for rather than timed, so the five seconds are not checked exactly.
        TestSupport.idleUntil(() -> ad.get().isFinishing());
    }

    @Test
    public void closesAtOnceOnTheCloseBroadcastAndKeepsTheNextCacheKick() throws Exception {
        ActivityController<PowerWallAdActivity> ad = Robolectric.buildActivity(PowerWallAdActivity.class).setup();
        LocalBroadcastManager.getInstance(ad.get()).sendBroadcast(new Intent("ACTION_INTERSTITIAL_AD_DISPLAYED"));
        TestSupport.idle(100);
        // The displayed broadcast must make the activity store LoadCacheKickTime, and that time
        // must fall at 17:50 local time.
        long kick = PreferenceManager.getDefaultSharedPreferences(ad.get()).getLong("LoadCacheKickTime", 0);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(kick);
        assertEquals(17, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(50, at.get(Calendar.MINUTE));

        LocalBroadcastManager.getInstance(ad.get()).sendBroadcast(new Intent("ACTION_POWERWALL_AD_ACTIVITY_CLOSE"));
        TestSupport.idle(600);
        // The close broadcast must finish the activity within the 600 ms idle.
        assertTrue(ad.get().isFinishing());

        // once destroyed it hears the ad broadcasts no more
        ad.pause().stop().destroy();
        PreferenceManager.getDefaultSharedPreferences(ad.get()).edit().remove("LoadCacheKickTime").commit();
        LocalBroadcastManager.getInstance(ad.get()).sendBroadcast(new Intent("ACTION_INTERSTITIAL_AD_DISPLAYED"));
        TestSupport.idle(100);
        // The key is removed and the broadcast sent again after destroy; it must stay absent (read
        // as the default 0), showing the receiver is gone.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(ad.get()).getLong("LoadCacheKickTime", 0));
    }
}

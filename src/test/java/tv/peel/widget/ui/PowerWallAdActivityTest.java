package tv.peel.widget.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import com.allefen.setup.CloudTestSupport;
import com.allefen.ui.R;
import com.allefen.util.BackgroundTasks;
import com.allefen.util.PeelUtils;
import com.allefen.powerwall.PowerWallBackground;

import com.allefen.remo.RemoTestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cloudserver.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class PowerWallAdActivityTest {

    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        RemoTestSupport.reset();
        server = CloudTestSupport.startWithExampleData();
        final CountDownLatch fetched = new CountDownLatch(1);
        PeelUtils.fetchBackgrounds(new BackgroundTasks.Callback2<PowerWallBackground>() {
            @Override
            public void execute(boolean success, PowerWallBackground result, String message) {
                fetched.countDown();
            }
        });
        assertTrue(fetched.await(10, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    @Test
    public void showsTheCloudImageAndSlidesAwayAfterFiveSeconds() throws Exception {
        ActivityController<PowerWallAdActivity> ad = Robolectric.buildActivity(PowerWallAdActivity.class).setup();
        idle(1000);
        ImageView background = ad.get().findViewById(R.id.powerwall_ad_activity_bg);
        assertTrue(background.getDrawable() instanceof BitmapDrawable);
        assertTrue(PowerWallAdActivity.isStarted);
        assertFalse(ad.get().isFinishing());
        idle(5000);
        assertTrue(ad.get().isFinishing());
    }

    @Test
    public void closesAtOnceOnTheCloseBroadcastAndKeepsTheNextCacheKick() throws Exception {
        ActivityController<PowerWallAdActivity> ad = Robolectric.buildActivity(PowerWallAdActivity.class).setup();
        LocalBroadcastManager.getInstance(ad.get()).sendBroadcast(new Intent("ACTION_INTERSTITIAL_AD_DISPLAYED"));
        idle(100);
        long kick = PreferenceManager.getDefaultSharedPreferences(ad.get()).getLong("LoadCacheKickTime", 0);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(kick);
        assertEquals(17, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(50, at.get(Calendar.MINUTE));

        LocalBroadcastManager.getInstance(ad.get()).sendBroadcast(new Intent("ACTION_POWERWALL_AD_ACTIVITY_CLOSE"));
        idle(600);
        assertTrue(ad.get().isFinishing());
    }
}

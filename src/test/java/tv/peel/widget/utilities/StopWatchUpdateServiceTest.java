/*
 * Starts StopWatchUpdateService with a start time 67 minutes and 5 seconds in the past, checks the
 * ongoing notification it posts and where tapping it leads, then checks that a STOP intent makes
 * the service stop itself.
 */
package tv.peel.widget.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.allefen.main.Main;
import com.allefen.remo.RemoTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StopWatchUpdateServiceTest {

    @Before
    public void setUp() throws Exception {
        RemoTestSupport.reset();
    }

    @Test
    public void startPostsTheOngoingElapsedNotificationAndAnotherActionStops() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ServiceController<StopWatchUpdateService> service = Robolectric.buildService(StopWatchUpdateService.class,
                new Intent("tv.peel.widget.utilities.START_NOTIFY_SERVICE")
                        .putExtra("START_TIME", SystemClock.elapsedRealtime() - 67 * 60000L - 5000L));
        service.create().startCommand(0, 1);

        Notification notification = null;
        // Polls up to 100 times at 50 ms, about five seconds, since the notification may be posted
        // after startCommand returns.
        for (int i = 0; i < 100 && notification == null; i++) {
            Thread.sleep(50);
            notification = shadowOf(notifications).getNotification("stop_watch_state_notification_tag", 9999);
        }
        assertNotNull(notification);
        assertEquals("67 minutes elapsed and running", shadowOf(notification).getContentTitle().toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping the notification must open Main.
        assertEquals(Main.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A second start command with the STOP action and start id 2 must make the service stop
        // itself.
        service.withIntent(new Intent("STOP")).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}

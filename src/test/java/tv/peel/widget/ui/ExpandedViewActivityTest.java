/*
 * Opens ExpandedViewActivity under Robolectric for a room whose active device is a TV set up
 * through TestSupport, and checks its layout, the commands it sends through DeviceControl, how it
 * closes, and which OverlayState mode and WidgetService update follow. The tests set a sequence of
 * overlay modes before opening the activity and check which mode is current after it is destroyed.
 * Closing is driven by back, or by a ringing phone seen by a TriggerService created inside the
 * test.
 */
package tv.peel.widget.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.allefen.TestSupport;
import com.allefen.control.DeviceControl;
import com.allefen.remo.RemoTestSupport;
import com.allefen.util.AppFlags;
import com.allefen.util.UriRouter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import tv.peel.widget.WidgetService;
import tv.peel.widget.service.TriggerService;
import tv.peel.widget.utilities.OverlayState;

@RunWith(RobolectricTestRunner.class)
public class ExpandedViewActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        RemoTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // OverlayState is reached through static calls, so it is reset to keep one test's mode out
        // of the next.
        OverlayState.reset();
        // a room whose active device is an LG TV, set up the way the widget does it
        TestSupport.setUpTv("LG");
    }

    private ActivityController<ExpandedViewActivity> open(Intent intent) {
        // setClass keeps the caller's extras but points the intent at ExpandedViewActivity; setup
        // runs create, start and resume.
        return Robolectric.buildActivity(ExpandedViewActivity.class, intent.setClass(app, ExpandedViewActivity.class)).setup();
    }

    private boolean widgetUpdated() {
        Intent started;
        // Pops started services until an ACTION_UPDATE start of WidgetService is found and returns
        // false once the queue is empty; calling it in a loop drains every pending update.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (WidgetService.class.getName().equals(started.getComponent().getClassName())
                    && WidgetService.ACTION_UPDATE.equals(started.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** A ringing phone, as the TriggerService that the app's start starts sees it. */
    private void ring() {
        // The service is only created, not started, so creation alone must be enough for it to see
        // the call state change.
        Robolectric.buildService(TriggerService.class).create();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        // Runs the queued callbacks so the service and activity react before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tvPanelShowsEveryButtonWholeSendsEachPressOnceAndBackRestoresTheOverlayMode() {
        // A first instance is opened and destroyed before the modes are set, so the checks below
        // run on a second instance.
        open(new Intent()).destroy();
        OverlayState.setCurrent(OverlayState.OverlayMode.BUBBLE);
        // Bubble then expanded: once the expanded activity is destroyed, bubble must be the
        // current mode again.
        OverlayState.setCurrent(OverlayState.OverlayMode.EXPANDED);
        ActivityController<ExpandedViewActivity> expanded = open(new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        View decor = expanded.get().getWindow().getDecorView();
        for (String command : new String[] {"Power", "Volume_Up", "Volume_Down", "Channel_Up", "Channel_Down", "Mute"}) {
            View button = decor.findViewWithTag(command);
            int[] at = new int[2];
            button.getLocationInWindow(at);
            // Each button must lie wholly inside the decor view at the 320dp width of the
            // qualifiers; the failure message gives the button's left edge.
            assertTrue(command + " at " + at[0], at[0] >= 0 && at[0] + button.getWidth() <= decor.getWidth());
        }
        // Only commands sent after this count are compared, so one click must add exactly one
        // entry, for Power.
        int before = DeviceControl.getSentCommands().size();
        decor.findViewWithTag("Power").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("LG 1: Power"), DeviceControl.getSentCommands().subList(before, DeviceControl.getSentCommands().size()));

        expanded.get().onBackPressed();
        assertTrue(expanded.get().isFinishing());
        // Discards updates queued while closing, so the final check sees only one sent on destroy.
        while (widgetUpdated()) { }
        expanded.destroy();
        assertEquals(OverlayState.OverlayMode.BUBBLE, OverlayState.getCurrent());
        assertTrue(widgetUpdated());
    }

    @Test
    public void optInLaunchToastsTheDeviceAndClosesOnDismissIntoTheCollapsedWidget() {
        OverlayState.setCurrent(OverlayState.OverlayMode.EXPANDED);
        ActivityController<ExpandedViewActivity> expanded = open(new Intent()
                .putExtra(AppFlags.EXTRA_SHOW_TOAST, true).putExtra("brandName", "LG").putExtra("deviceType", 1));
        // The toast extra with brand and device type 1 must produce a toast naming the brand and
        // the TV.
        assertEquals("Remote ready for your LG TV", ShadowToast.getTextOfLatestToast());

        UriRouter.route("peel://appscope?key=optInWidgetEnabled&value=true");
        ring();
        assertTrue(expanded.get().isFinishing());
        while (widgetUpdated()) { }
        expanded.destroy();
        // With opt-in enabled, a ring must close the remote into the collapsed overlay mode rather
        // than the bubble.
        assertEquals(OverlayState.OverlayMode.COLLAPSED_OVERLAY, OverlayState.getCurrent());
        assertTrue(widgetUpdated());
    }

    @Test
    public void incomingCallClosesTheExpandedRemote() {
        UriRouter.route("peel://appscope?key=expandedWidgetEnabled&value=true");
        ActivityController<ExpandedViewActivity> expanded = open(new Intent());
        ring();
        assertTrue(expanded.get().isFinishing());
    }
}

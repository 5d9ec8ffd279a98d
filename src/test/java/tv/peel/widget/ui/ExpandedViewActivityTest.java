package tv.peel.widget.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.allefen.TestSupport;
import com.allefen.control.DeviceControl;
import com.allefen.remo.RemoTestSupport;
import com.allefen.util.AppFlags;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


import tv.peel.widget.WidgetService;
import tv.peel.widget.utilities.OverlayState;

@RunWith(RobolectricTestRunner.class)
public class ExpandedViewActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        RemoTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        OverlayState.reset();
        // a room whose active device is an LG TV, set up the way the widget does it
        TestSupport.setUpTv("LG");
    }

    private ActivityController<ExpandedViewActivity> open(Intent intent) {
        return Robolectric.buildActivity(ExpandedViewActivity.class, intent.setClass(app, ExpandedViewActivity.class)).setup();
    }

    private boolean widgetUpdated() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (WidgetService.class.getName().equals(started.getComponent().getClassName())
                    && WidgetService.ACTION_UPDATE.equals(started.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void tvPanelSendsItsButtonsToTheDeviceAndBackRestoresTheOverlayMode() {
        OverlayState.setCurrent(OverlayState.OverlayMode.BUBBLE);
        OverlayState.setCurrent(OverlayState.OverlayMode.EXPANDED);
        ActivityController<ExpandedViewActivity> expanded = open(new Intent());

        View power = expanded.get().getWindow().getDecorView().findViewWithTag("Power");
        assertNotNull(power);
        assertNotNull(expanded.get().getWindow().getDecorView().findViewWithTag("Channel_Up"));
        int before = DeviceControl.getSentCommands().size();
        power.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("LG 1: Power", DeviceControl.getSentCommands().get(before));

        expanded.get().onBackPressed();
        assertTrue(expanded.get().isFinishing());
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
        assertEquals("Remote ready for your LG TV", ShadowToast.getTextOfLatestToast());

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("dismiss_expanded_widget"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(expanded.get().isFinishing());
        while (widgetUpdated()) { }
        expanded.destroy();
        assertEquals(OverlayState.OverlayMode.COLLAPSED_OVERLAY, OverlayState.getCurrent());
        assertTrue(widgetUpdated());
    }
}

/*
 * Opens OverlayActivity with different key_type extras and checks the view each shows, the static
 * overlay state it leaves behind and what its buttons do. The save battery overlay is followed
 * from display through switching Bluetooth off, the done button, the dismissed flag and the saved
 * restore settings, to TriggerService.restoreBatterySettings turning Bluetooth back on. Events are
 * checked on a local CloudServer started per test. Notification overlays are checked both with a
 * bundle of texts and with the caller fields that TriggerService holds statically.
 */
package tv.peel.widget.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.allefen.TestSupport;
import com.allefen.config.AppContext;
import com.allefen.store.StoreKeys;
import com.allefen.ui.R;
import com.allefen.util.PrefUtil;
import com.allefen.util.UriRouter;
import com.google.gson.JsonObject;

import com.allefen.remo.RemoTestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;

import cloudserver.CloudServer;
import tv.peel.widget.service.TriggerService;

@RunWith(RobolectricTestRunner.class)
public class OverlayActivityTest {

    private Application app;
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        RemoTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // A new server per test starts with no posted events, so lookups by event id only see this
        // test's events.
        server = CloudServer.start(Files.createTempDirectory("cloud").toFile());
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port for the next test.
        server.close();
    }

    private ActivityController<OverlayActivity> open(Intent extras) {
        // putExtras copies only the argument's extras onto an explicit intent for OverlayActivity.
        Intent intent = new Intent(app, OverlayActivity.class).putExtras(extras);
        return Robolectric.buildActivity(OverlayActivity.class, intent).setup();
    }

    @Test
    public void saveBatteryOverlayTurnsOffWhatIsPickedAndRestoreTurnsItBackOn() throws Exception {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts enabled so that unchecking its item has something to turn off.
        shadowOf(bluetooth).setEnabled(true);
        ActivityController<OverlayActivity> overlay = open(new Intent()
                .putExtra("key_type", "SAVE_BATTERY_OVERLAY").putExtra("key_battery_level", 15));
        // The static current type is set from key_type, the title must show the level 15 as a
        // percentage, and the displayed flag must be saved.
        assertEquals(OverlayType.Type.SAVE_BATTERY_OVERLAY, OverlayActivity.currentType);
        TextView title = overlay.get().findViewById(R.id.main_title_text);
        assertTrue(title.getText().toString(), title.getText().toString().contains("15%"));
        assertTrue(PrefUtil.getBoolean(app, "is_save_battery_overlay_displayed"));

        ViewGroup items = overlay.get().findViewById(R.id.save_battery_items);
        // The first child of the item list must be the Bluetooth switch; unchecking it must
        // disable the adapter at once, before done is pressed.
        Switch bluetoothItem = (Switch) items.getChildAt(0);
        assertEquals("Bluetooth", bluetoothItem.getText().toString());
        bluetoothItem.setChecked(false);
        assertFalse(bluetooth.isEnabled());

        overlay.get().findViewById(R.id.save_battery_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlay.get().isFinishing());
        // Done must finish the overlay and save restore settings as JSON holding bluetoothDisabled
        // true, which restoreBatterySettings later uses.
        assertTrue(PrefUtil.getString(app, "battery_overlay_restore_settings").contains("\"bluetoothDisabled\":true"));
        assertEquals(Boolean.TRUE, AppContext.get(StoreKeys.SAVE_BATTERY_OVERLAY_DISMISSED));
        JsonObject dismissed = TestSupport.awaitEvents(server, 855, 1).get(0);
        // Event 855 must report the chosen states as name:state, here Bluetooth:Off.
        assertEquals("Bluetooth:Off", dismissed.get("itemStates").getAsString());

        // Restoring must re-enable Bluetooth, remove the saved settings and post event 859 whose
        // details end each item with a pipe, here Bluetooth:On|.
        TriggerService.restoreBatterySettings();
        assertTrue(bluetooth.isEnabled());
        assertNull(PrefUtil.getString(app, "battery_overlay_restore_settings"));
        assertEquals("Bluetooth:On|", TestSupport.awaitEvents(server, 859, 1).get(0).get("details").getAsString());
    }

    @Test
    public void saveBatteryOverlayClosesOnDismissWithoutTheDismissedFlagOnSsrS4() {
        // With the SSR_S4 variant and no level extra, the title must show 25%.
        UriRouter.route("peel://appscope?key=appVariant&value=SSR_S4");
        ActivityController<OverlayActivity> overlay = open(new Intent().putExtra("key_type", "SAVE_BATTERY_OVERLAY"));
        assertTrue(((TextView) overlay.get().findViewById(R.id.main_title_text)).getText().toString().contains("25%"));
        // Dismissing through the static method must finish the overlay without setting the
        // dismissed store flag.
        OverlayActivity.dismissSaveBatteryOverlay("Dismiss", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlay.get().isFinishing());
        assertNotEquals(Boolean.TRUE, AppContext.get(StoreKeys.SAVE_BATTERY_OVERLAY_DISMISSED));
        // Destroying must reset the static current type to NONE and clear the current view.
        overlay.destroy();
        assertEquals(OverlayType.Type.NONE, OverlayActivity.currentType);
        assertNull(OverlayType.getCurrentView());
    }

    @Test
    public void notificationShowsTheBundledMessageAndItsButtonCloses() {
        Bundle bundle = new Bundle();
        bundle.putString("onClickMessage", "Your show starts now");
        bundle.putString("onClickTitle", "Reminder");
        // The bundle's onClickTitle and onClickMessage must fill the title and message views.
        ActivityController<OverlayActivity> overlay = open(new Intent()
                .putExtra("key_type", "PEELNOTIFICATION").putExtra("key_bundle", bundle));
        assertEquals("Reminder", ((TextView) overlay.get().findViewById(R.id.overlay_title)).getText().toString());
        assertEquals("Your show starts now", ((TextView) overlay.get().findViewById(R.id.overlay_message)).getText().toString());
        assertNotNull(OverlayType.getCurrentView());

        // The positive button must close the overlay.
        overlay.get().findViewById(R.id.overlay_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlay.get().isFinishing());
    }

    @Test
    public void notificationForAMissedCallOffersToCallBackAndBackCloses() {
        // With a stored caller number and the Missed state, the overlay must show the number and
        // clear the static caller field once read.
        TriggerService.callerNumber = "5551234";
        TriggerService.callState = TriggerService.CallState.Missed;
        ActivityController<OverlayActivity> overlay = open(new Intent().putExtra("key_type", "PEELNOTIFICATION"));
        assertEquals("Missed call", ((TextView) overlay.get().findViewById(R.id.overlay_title)).getText().toString());
        assertEquals("5551234", ((TextView) overlay.get().findViewById(R.id.overlay_message)).getText().toString());
        assertNull(TriggerService.callerNumber);

        overlay.get().onBackPressed();
        assertTrue(overlay.get().isFinishing());
    }

    @Test
    public void notificationWithoutACallerClosesAtOnce() {
        // With no caller and no bundle, the activity must finish during setup and leave no current
        // view.
        TriggerService.callerNumber = null;
        ActivityController<OverlayActivity> overlay = open(new Intent().putExtra("key_type", "PEELNOTIFICATION"));
        assertTrue(overlay.get().isFinishing());
        View none = OverlayType.getCurrentView();
        assertNull(none);
    }
}

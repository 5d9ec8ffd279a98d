/*
 * Drives TriggerService under Robolectric by sending system broadcasts and phone-state changes,
 * then checks which activity it starts and which events reach a local CloudServer. Each test
 * starts from RemoTestSupport.reset(), a fresh server on a temporary data folder and an already
 * started service. Settings are switched through app-scope URIs routed by UriRouter or through
 * PrefUtil before the trigger fires. Started activities are popped from the shadow application's
 * queue, so every lookup consumes the intents it skips. The default time zone is saved before and
 * restored after each test, so a test that changes it does not affect the next.
 */
package tv.peel.widget.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.allefen.remo.ui.RemoSplashActivity;
import com.allefen.remo.ui.SelfieActivity;
import com.allefen.TestSupport;
import com.allefen.ui.powerwall.PowerWall;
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
import java.util.TimeZone;

import cloudserver.CloudServer;
import tv.peel.widget.ui.OverlayActivity;

@RunWith(RobolectricTestRunner.class)
public class TriggerServiceTest {

    private Application app;
    private CloudServer server;
    /**
     * Default time zone captured in setUp and put back in tearDown.
     */
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        // Reset comes first, so the time zone, application and service below are all taken after
        // it.
        RemoTestSupport.reset();
        zone = TimeZone.getDefault();
        app = RuntimeEnvironment.getApplication();
        server = CloudServer.start(Files.createTempDirectory("cloud").toFile());
        // Creating and starting the service here, with start id 1 and no flags, means the tests
        // fire their broadcasts at an already running TriggerService.
        Robolectric.buildService(TriggerService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // Stopping the HTTP server frees the port for the next test's server.
        server.close();
        TimeZone.setDefault(zone);
    }

    /** The next started activity with this key_type, or null. */
    private Intent nextOverlay(String type) {
        Intent intent;
        // Each call pops intents off the started-activity queue, so non-matching ones, including
        // overlays of another key_type, are discarded and a later call cannot see them; null is
        // returned once the queue is empty.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (OverlayActivity.class.getName().equals(intent.getComponent().getClassName())
                    && type.equals(intent.getStringExtra("key_type"))) {
                return intent;
            }
        }
        return null;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Robolectric delivers the broadcast through the main looper, so idling it runs the
        // receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void powerConnectedAtNightOpensThePowerWallAndRecordsIt() throws Exception {
        // At 22:00 local time with the full power wall enabled, plugging in must start the
        // POWERWALL overlay.
        TestSupport.setLocalTime(22, 0);
        UriRouter.route("peel://appscope?key=enableFullPowerWall&value=true");
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));

        assertNotNull(nextOverlay("POWERWALL"));
        // Event ids 967 and 851 are each expected with action PLUG, and 968 with the message
        // "displayed in activity"; each check reads the first of one event awaited from the
        // server.
        assertEquals("PLUG", TestSupport.awaitEvents(server, 967, 1).get(0).get("action").getAsString());
        assertEquals("displayed in activity", TestSupport.awaitEvents(server, 968, 1).get(0).get("message").getAsString());
        assertEquals("PLUG", TestSupport.awaitEvents(server, 851, 1).get(0).get("action").getAsString());
    }

    @Test
    public void mutedPowerWallOpensNothingAndRecordsWhy() throws Exception {
        TestSupport.setLocalTime(22, 0);
        UriRouter.route("peel://appscope?key=enableFullPowerWall&value=true");
        // A notinterested time one day (86 400 000 ms) in the future must suppress the wall even
        // though it is enabled at 22:00.
        PrefUtil.put(app, "notinterested", System.currentTimeMillis() + 86400000L);
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));

        assertNull(nextOverlay("POWERWALL"));
        // The event found by message "muted" must carry id 968, the same id the previous test
        // expects for the displayed case.
        JsonObject event = TestSupport.await(server, "/insights/events", "message", "muted", 1).get(0);
        assertEquals(968, event.get("eventId").getAsInt());
    }

    @Test
    public void nineOClockTickOnTheChargerOpensThePowerWall() throws Exception {
        TestSupport.setLocalTime(21, 0);
        UriRouter.route("peel://appscope?key=enableFullPowerWall&value=true");
        // The charging flag is set directly instead of sending a power broadcast, so only the
        // TIME_TICK at 21:00 can open the wall.
        PowerWall.isCharging = true;
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertNotNull(nextOverlay("POWERWALL"));
        // Only the arrival of one event with id 851 is required; its fields are not checked.
        TestSupport.awaitEvents(server, 851, 1);
    }

    @Test
    public void withTriggersDisabledItStillStopsCleanly() {
        UriRouter.route("peel://appscope?key=triggerDisabled&value=true");
        // A second service instance is created and destroyed with triggers disabled; the test
        // passes when the static isStopped flag is true afterwards.
        Robolectric.buildService(TriggerService.class).create().destroy();
        assertTrue(TriggerService.isStopped);
    }

    @Test
    public void lowBatteryOffChargerOpensTheSaveBatteryOverlay() {
        UriRouter.route("peel://appscope?key=saveBatteryEnabled&value=true");
        // Level 20 while discharging must start the overlay; the default 0 given to getIntExtra
        // makes a missing level extra fail the equality.
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 20)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        Intent overlay = nextOverlay("SAVE_BATTERY_OVERLAY");
        assertNotNull(overlay);
        assertEquals(20, overlay.getIntExtra("key_battery_level", 0));

        // on the charger it is not offered
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 19)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Level 19 while charging must start no new overlay of this type.
        assertNull(nextOverlay("SAVE_BATTERY_OVERLAY"));
    }

    /** The title of the notification overlay that the trigger started, opened as the system would. */
    private String notificationTitle() {
        // Builds the overlay from the intent the service started and runs it through setup, so the
        // title is read from the view as a user would see it; the activity is destroyed before
        // returning.
        ActivityController<OverlayActivity> overlay = Robolectric.buildActivity(OverlayActivity.class,
                nextOverlay("PEELNOTIFICATION")).setup();
        String title = ((TextView) overlay.get().findViewById(R.id.overlay_title)).getText().toString();
        overlay.destroy();
        return title;
    }

    @Test
    public void missedCallOffersToCallBackAndAnAnsweredOneToSaveTheNumber() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing alone must start no notification; ringing followed directly by idle is the
        // missed call.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        assertNull(nextOverlay("PEELNOTIFICATION"));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertEquals("Missed call", notificationTitle());

        // without reading the contacts it cannot tell whether the number is known
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // Ringing, offhook, idle is an answered call; with only WRITE_CONTACTS granted it must
        // start no notification.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertNull(nextOverlay("PEELNOTIFICATION"));

        // Once READ_CONTACTS is also granted, the same answered call must offer to save the
        // number.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertEquals("Save this number?", notificationTitle());
    }

    @Test
    public void unlockWithAStoredSelfieStartsTheSelfieScreen() {
        // The stored path and filter are what the unlock must hand on in the started intent's
        // extras.
        PrefUtil.putString(app, "selfie_image_path", "/sdcard/DCIM/me.jpg");
        PrefUtil.putString(app, "selfie_image_filter", "Sepia");
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));

        Intent selfie = shadowOf(app).getNextStartedActivity();
        // Skips started activities until one for RemoSplashActivity; the extras are read from that
        // intent, using SelfieActivity's key names.
        while (selfie != null && !RemoSplashActivity.class.getName().equals(selfie.getComponent().getClassName())) {
            selfie = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(selfie);
        assertEquals("/sdcard/DCIM/me.jpg", selfie.getStringExtra(SelfieActivity.KEY_IMAGE_PATH));
        assertEquals("Sepia", selfie.getStringExtra(SelfieActivity.KEY_FILTER_NAME));
        // The stored path must be gone from preferences after the unlock.
        assertNull(PrefUtil.getString(app, "selfie_image_path"));
    }
}

/*
 * Checks PeelUtils helpers that work on Android state under Robolectric: showing and dismissing
 * dialogs, the timers that show and hide Main's mini remote, and calendar time windows. It also
 * covers URL and index helpers, list height, and the battery, radio, ringer, volume and
 * device-type checks. No server is started. setUp only resets shared state and takes the test
 * application. Dialog and timer work is posted to the main looper, so each step is followed by an
 * idle, either fixed or until a condition holds, before it is checked.
 */
package com.allefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allefen.TestSupport;
import com.allefen.config.ConfigKey;
import com.allefen.config.AppContext;
import com.allefen.config.DeviceType;
import com.allefen.main.Main;
import com.allefen.remo.RemoTestSupport;
import com.allefen.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PeelUtilsDeviceTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        RemoTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void dialogsShowOnTheCurrentActivityUnlessDisabledAndTheDismissCallsCloseThem() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AlertDialog alert = new AlertDialog.Builder(main).setMessage("hello").create();
        // Showing and dismissing are posted, so 100 ms of idling runs them before the dialog's
        // state is read.
        PeelUtils.showAlertDialog(alert);
        TestSupport.idle(100);
        assertTrue(alert.isShowing());
        PeelUtils.dismissAlertDialog(alert);
        TestSupport.idle(100);
        assertFalse(alert.isShowing());

        PeelUtils.showProgressDialog(main);
        TestSupport.idle(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        PeelUtils.dismissProgressDialog();
        // Idles 600 ms, longer than the other dialog steps, before checking that the progress
        // dialog has closed.
        TestSupport.idle(600);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // shown again from another activity once the first is gone, it belongs to that one
        Main next = Robolectric.buildActivity(Main.class).setup().get();
        // With the first activity finishing, the new progress dialog must be built on the next
        // one; the assertion below checks the dialog's base context.
        main.finish();
        PeelUtils.showProgressDialog(next);
        TestSupport.idle(100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertSame(next, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());

        // Once DIALOGS_DISABLED is set, showAlertDialog leaves the dialog hidden.
        AppContext.set(ConfigKey.DIALOGS_DISABLED, true);
        AlertDialog silenced = new AlertDialog.Builder(main).setMessage("quiet").create();
        PeelUtils.showAlertDialog(silenced);
        TestSupport.idle(100);
        assertFalse(silenced.isShowing());
    }

    @Test
    public void timersShowAndHideTheMiniRemoteOfMain() throws Exception {
        // A Sony TV set up beforehand gives the mini remote its "Sony TV" label.
        TestSupport.setUpTv("Sony");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        View miniRemote = main.findViewById(R.id.mini_remote);
        assertEquals(View.GONE, miniRemote.getVisibility());

        // The enable timer reveals the mini remote after a delay, so the test polls rather than
        // checking at once.
        PeelUtils.startEnableTimer(main);
        TestSupport.idleUntil(() -> miniRemote.getVisibility() == View.VISIBLE);
        assertEquals("Sony TV", ((TextView) main.findViewById(R.id.mini_remote_device)).getText().toString());

        PeelUtils.startDisableTimer(main);
        TestSupport.idleUntil(() -> miniRemote.getVisibility() == View.GONE);
    }

    /**
     * Builds a time in the current week at the given day, hour and minute; seconds and
     * milliseconds keep their current values.
     */
    private static long at(int dayOfWeek, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void timeWindowsAndUrlAndListRules() {
        long tuesday2300 = at(Calendar.TUESDAY, 23, 0);
        assertFalse(PeelUtils.isWeekend(tuesday2300));
        assertTrue(PeelUtils.isWeekend(at(Calendar.SATURDAY, 12, 0)));
        // For each case the first time is checked against a second, earlier time: 23:00 after
        // 22:00 and 17:55 after 17:50 pass, while 12:00 after 11:00 passes only when the flag is
        // true.
        assertTrue(PeelUtils.isEligibleForTimeWindow(tuesday2300, tuesday2300 - 3600000L, false));
        assertTrue(PeelUtils.isEligibleForTimeWindow(at(Calendar.TUESDAY, 17, 55), at(Calendar.TUESDAY, 17, 50), false));
        assertFalse(PeelUtils.isEligibleForTimeWindow(at(Calendar.TUESDAY, 12, 0), at(Calendar.TUESDAY, 11, 0), false));
        assertTrue(PeelUtils.isEligibleForTimeWindow(at(Calendar.TUESDAY, 12, 0), at(Calendar.TUESDAY, 11, 0), true));
        // With window 2, 06:30 falls inside and 08:00 does not; with window 1 and the flag true,
        // 17:10 falls inside.
        assertTrue(PeelUtils.isInTimeWindow(2, at(Calendar.TUESDAY, 6, 30), false));
        assertFalse(PeelUtils.isInTimeWindow(2, at(Calendar.TUESDAY, 8, 0), false));
        assertTrue(PeelUtils.isInTimeWindow(1, at(Calendar.TUESDAY, 17, 10), true));

        // Returns the v value up to the next &, so "abc" for "...?v=abc&t=1", "" when v is empty,
        // and null when there is no v.
        assertEquals("abc", PeelUtils.extractVParam("https://www.youtube.com/watch?v=abc&t=1"));
        assertEquals("", PeelUtils.extractVParam("watch?v="));
        assertNull(PeelUtils.extractVParam("https://example.com/"));
        // With size 5, 4 followed by 0 counts as adjacent across the wrap, but 0 followed by 4
        // does not; with size 2, 1 then 0 is also false.
        assertTrue(PeelUtils.isAdjacentWrapped(4, 0, 5));
        assertFalse(PeelUtils.isAdjacentWrapped(0, 4, 5));
        assertFalse(PeelUtils.isAdjacentWrapped(1, 0, 2));

        ListView list = new ListView(app);
        list.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c")));
        // Starting the height at 10 px lets the test see setListViewHeight grow it to fit the
        // three rows.
        list.setLayoutParams(new android.view.ViewGroup.LayoutParams(300, 10));
        PeelUtils.setListViewHeight(list);
        assertTrue(list.getLayoutParams().height > 10);
    }

    @Test
    public void batteryAndDeviceStateHelpersReadTheDevice() {
        // A sticky broadcast stays available to later reads, so the helpers read level 37 of scale
        // 100 as 37% and USB power as charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 37)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        assertEquals(37, PeelUtils.getBatteryPercent(app));
        assertTrue(PeelUtils.isCharging(app));

        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Wi-Fi and Bluetooth are off and the ringer is silent, then set to vibrate; both ringer
        // modes count as silent mode.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertTrue(PeelUtils.isSilentMode());
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertTrue(PeelUtils.isSilentMode());
        assertTrue(PeelUtils.isAnyDeviceModeActive());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(PeelUtils.isBluetoothEnabled());

        // Setting and reading back the music stream volume must give the same value, 3.
        PeelUtils.setMusicVolume(app, 3);
        assertEquals(3, PeelUtils.getMusicVolume(app));

        assertFalse(PeelUtils.isRestrictedDevice());
        // Setting DEVICE_TYPE to SSR_S4 makes the device restricted; GPS is expected off, and the
        // auto settings screen id is 152.
        AppContext.set(ConfigKey.DEVICE_TYPE, DeviceType.SSR_S4);
        assertTrue(PeelUtils.isRestrictedDevice());
        assertFalse(PeelUtils.isGpsEnabled());
        assertEquals(152, PeelUtils.getAutoSettingsScreenId());
    }
}

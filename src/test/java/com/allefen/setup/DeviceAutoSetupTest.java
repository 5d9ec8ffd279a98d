/*
 * Tests DeviceAutoSetup against a local CloudServer. The server is started on a fresh temporary
 * directory for each test and closed afterwards. Each setup call reports through a
 * TestSupport.Result that the test awaits, and the server's received requests are read back to
 * check insight events and Wi-Fi room registrations. The tests cover setup of several discovered
 * devices with duplicates dropped, widget setup that makes a room named after the Wi-Fi network
 * and survives an app restart, adding a device to that room, and the inputs each entry point
 * refuses.
 */
package com.allefen.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.allefen.content.ContentManager;
import com.allefen.control.Activity2;
import com.allefen.control.Device;
import com.allefen.control.DeviceData;
import com.allefen.control.DeviceRegistry;
import com.allefen.control.RoomControl;
import com.allefen.data.Room;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.JsonObject;

import com.allefen.remo.RemoTestSupport;
import com.allefen.TestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cloudserver.CloudServer;
import tv.peel.widget.WidgetService;

@RunWith(RobolectricTestRunner.class)
public class DeviceAutoSetupTest {

    private Application app;
    private CloudServer server;

    @Before
    public void setUp() throws Exception {
        RemoTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        server = CloudServer.start(Files.createTempDirectory("cloud").toFile());
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static Device tv(String brand, int codeset) {
        // Same type key 1, model UN55 and IR connection each time, with data "widget"; only brand
        // and codeset vary.
        return new Device(1, brand, codeset, "UN55", null, 0, new DeviceData(DeviceData.CONNECTION_IR, "widget"));
    }

    /**
     * Fakes both the Wi-Fi connection info and a connected Wi-Fi active network, so either lookup
     * sees the given SSID and BSSID.
     */
    private void joinWifi(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    @Test
    public void multiDeviceSetupAddsOneActivityPerNewDeviceAndSkipsDuplicates() throws Exception {
        RoomControl rc = new RoomControl("Den", Room.LocationType.LOCATION_MANUAL);
        Multimap<Integer, Device> devices = ArrayListMultimap.create();
        devices.put(1, tv("Samsung", 1001));
        // The same TV again with the brand in lower case, followed by an exact repeat of the Roku.
        // Each pair is expected to give a single activity.
        devices.put(1, tv("samsung", 1001));
        devices.put(13, new Device(13, "Sonos", 2002, "Beam", "127.0.0.7", 1400, new DeviceData(DeviceData.CONNECTION_IP, "mdns")));
        devices.put(6, new Device(6, "Roku", 3003, "Ultra", "127.0.0.8", 8060, new DeviceData(DeviceData.CONNECTION_IP, "ssdp")));
        devices.put(6, new Device(6, "Roku", 3003, "Ultra", "127.0.0.8", 8060, new DeviceData(DeviceData.CONNECTION_IP, "ssdp")));
        // a Chromecast found once by its model and once by its brand
        devices.put(6, new Device(6, "Google", 4004, "Eureka Dongle", "127.0.0.9", 8008, new DeviceData(DeviceData.CONNECTION_IP, "mdns")));
        devices.put(6, new Device(6, "Chromecast", 4004, "Eureka Dongle", "127.0.0.9", 8008, new DeviceData(DeviceData.CONNECTION_IP, "mdns")));

        TestSupport.Result<RoomControl> result = new TestSupport.Result<>();
        DeviceAutoSetup.setupMultiDevices(devices, rc, result);
        assertTrue(result.await().success);

        List<String> activities = new ArrayList<>();
        for (Activity2 activity : rc.getActivities()) {
            // Takes the brand of each activity's first device. For the Chromecast pair it is the
            // first entry's brand, Google.
            activities.add(activity.getName() + ":" + activity.getDevices().get(0).getBrandName());
        }
        // Sorting makes the check independent of the order in which the multimap and the setup
        // produce activities.
        java.util.Collections.sort(activities);
        assertEquals("[Listen to soundbar:Sonos, Stream:Google, Stream:Roku, TV:Samsung]", activities.toString());

        // Waits for four insight events with contextId 113, one per kept device. Every one, the IR
        // Samsung included, is checked for eventId 633 and commandType "IP".
        List<JsonObject> events = TestSupport.await(server, "/insights/events", "contextId", "113", 4);
        List<String> brands = new ArrayList<>();
        for (JsonObject event : events) {
            assertEquals(633, event.get("eventId").getAsInt());
            assertEquals("IP", event.get("commandType").getAsString());
            brands.add(event.get("brand").getAsString());
        }
        java.util.Collections.sort(brands);
        assertEquals("[Google, Roku, Samsung, Sonos]", brands.toString());

        TestSupport.Result<RoomControl> none = new TestSupport.Result<>();
        // Both an empty multimap and null report failure through the callback instead of throwing.
        DeviceAutoSetup.setupMultiDevices(ArrayListMultimap.<Integer, Device>create(), rc, none);
        assertFalse(none.await().success);
        TestSupport.Result<RoomControl> nothing = new TestSupport.Result<>();
        DeviceAutoSetup.setupMultiDevices(null, rc, nothing);
        assertFalse(nothing.await().success);
    }

    @Test
    public void widgetSetupOnAFreshInstallMakesTheWifiRoomWhichSurvivesARestart() throws Exception {
        joinWifi("HomeNet", "aa:bb:cc:dd:ee:ff");
        // the app's start made the user
        assertTrue(ContentManager.initialized.get());
        // Taken before setup so the stored ad time can be bounded from below.
        long before = System.currentTimeMillis();

        TestSupport.Result<RoomControl> result = new TestSupport.Result<>();
        DeviceAutoSetup.setupFromWidget(tv("LG", 501), true, 3, result);
        assertTrue(result.await().success);
        // With no room yet, the new room takes its name from the joined SSID.
        assertEquals("HomeNet", result.value.getRoomData().getName());
        assertEquals("LG", result.value.getCurrentActivity().getDevices().get(0).getBrandName());

        shadowOf(Looper.getMainLooper()).idle();
        Intent update = shadowOf(app).getNextStartedService();
        // Drains the started services until the WidgetService one appears; if it never appears,
        // the loop ends at null.
        while (update != null && !WidgetService.class.getName().equals(update.getComponent().getClassName())) {
            update = shadowOf(app).getNextStartedService();
        }
        assertNotNull("WidgetService was not started", update);
        assertEquals("com.allefen.widget.alwayson.UPDATE", update.getAction());

        long adFlag = PreferenceManager.getDefaultSharedPreferences(app).getLong("pref_non_setup_widget_ad_flag", 0);
        // 259200000 ms is 72 hours, so the flag must be a time three days after the moment of
        // setup. The default of 0 fails this check.
        assertTrue(adFlag >= before + 259200000L && adFlag <= System.currentTimeMillis() + 259200000L);

        // The new room's id and the BSSID are sent to the server along with the SSID.
        JsonObject registration = TestSupport.await(server, "/setup/wifirooms", "ssid", "HomeNet", 1).get(0);
        assertEquals(result.value.getRoomData().getId(), registration.get("roomId").getAsString());
        assertEquals("aa:bb:cc:dd:ee:ff", registration.get("bssid").getAsString());
        // One event 130 carries the SSID and the source "overlay".
        JsonObject event = TestSupport.awaitEvents(server, 130, 1).get(0);
        assertEquals("HomeNet", event.get("ssid").getAsString());
        assertEquals("overlay", event.get("source").getAsString());

        // the app starts again: what was set up is read back
        app.onCreate();
        // After the simulated restart, the registry reports setup done and the current room
        // matches the content user's single room.
        assertTrue(DeviceRegistry.isSetupDone());
        RoomControl room = DeviceRegistry.instance.getCurrentRoom();
        assertEquals("HomeNet", room.getRoomData().getName());
        assertEquals(room.getRoomData().getId(), ContentManager.getCurrentRoom().getRoomId());
        assertEquals(1, ContentManager.getUser().getRooms().size());
        assertNotNull(room.getCurrentActivity());

        TestSupport.Result<RoomControl> again = new TestSupport.Result<>();
        // Once setup is done, another widget setup is refused.
        DeviceAutoSetup.setupFromWidget(tv("Sony", 502), true, 3, again);
        assertFalse(again.await().success);

        TestSupport.Result<RoomControl> second = new TestSupport.Result<>();
        // Adding to the existing room succeeds and leaves two devices in it. The insight event for
        // Sony has source "notification" and contextId 112.
        DeviceAutoSetup.setupFromWidgetWithRoom(tv("Sony", 502), false, second);
        assertTrue(second.await().success);
        assertEquals(2, DeviceRegistry.getDevices(DeviceRegistry.instance.getCurrentRoom()).size());
        JsonObject added = TestSupport.await(server, "/insights/events", "source", "notification", 1).get(0);
        assertEquals("Sony", added.get("brand").getAsString());
        assertEquals(112, added.get("contextId").getAsInt());
        // the network is already known from the first room, so it is not registered again
        Thread.sleep(300);
        assertEquals(1, server.received("/setup/wifirooms").size());

        // without a content user the callback still comes
        ContentManager.initialized.set(false);
        TestSupport.Result<RoomControl> noUser = new TestSupport.Result<>();
        DeviceAutoSetup.setupFromWidgetWithRoom(tv("Sony", 502), true, noUser);
        assertFalse(noUser.await().success);
    }

    @Test
    public void widgetSetupTakesOnlyATv() throws Exception {
        TestSupport.Result<RoomControl> result = new TestSupport.Result<>();
        // Type 2 with no device data is refused, and setup stays undone.
        DeviceAutoSetup.setupFromWidget(new Device(2, "Comcast", 7, "X1", null, 0, null), true, 0, result);
        assertFalse(result.await().success);
        assertFalse(DeviceRegistry.isSetupDone());

        TestSupport.Result<RoomControl> noRoom = new TestSupport.Result<>();
        // With no room set up, adding through setupFromWidgetWithRoom also fails.
        DeviceAutoSetup.setupFromWidgetWithRoom(tv("LG", 501), true, noRoom);
        assertFalse(noRoom.await().success);
    }
}

/*
 * Adds discovered or widget-chosen devices to a room's control model. Each added device gets its
 * own Activity2, and each added device is reported to analytics. setupMultiDevices walks a
 * type-keyed multimap and hands each device to a per-type helper. Each helper rejects duplicates
 * of devices already in the room, then creates and attaches the activity, binds the model number
 * and queues the report. The two widget entry points add a TV through setupTv with report code
 * 112, then persist, register with the cloud, refresh the overlay widget and answer through the
 * Callback2; setupFromWidget builds a fresh Wi-Fi room, while setupFromWidgetWithRoom reuses the
 * current room. Demo mode, read from AppContext, names activities and rooms "test" and skips the
 * widget paths' registration block.
 */
package com.allefen.setup;

import android.content.Intent;
import android.text.TextUtils;

import com.google.common.collect.Multimap;
import com.allefen.apiv2.client.PeelCloud;
import com.allefen.control.Activity2;
import com.allefen.control.ControlFactory;
import com.allefen.control.Device;
import com.allefen.control.DeviceRegistry;
import com.allefen.control.ControlUtils;
import com.allefen.control.RoomControl;
import com.allefen.data.ContentRoom;
import com.allefen.data.Room;
import com.allefen.content.ContentManager;
import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;
import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.settings.ui.RoomMatcher;
import com.allefen.ui.R;
import com.allefen.util.BackgroundTasks;
import com.allefen.util.BackgroundTasks.Callback2;
import com.allefen.util.DayNames;
import com.allefen.util.DeviceMode;
import com.allefen.util.IdUtils;
import com.allefen.util.Log2;
import com.allefen.util.NetworkUtils;
import com.allefen.util.PrefUtil;
import com.allefen.util.UserSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import tv.peel.widget.WidgetController;
import tv.peel.widget.WidgetService;
import tv.peel.widget.utilities.OverlayState;

/**
 * A stateless holder of static routines whose only field is the log tag, so calls share state only
 * through RoomControl, DeviceRegistry, ContentManager and AppContext.
 */
public class DeviceAutoSetup {

    private static final String LOG_TAG = DeviceAutoSetup.class.getName();

    /**
     * setup devices by their types
     * @param devices key is device type, the values are corresponding devices
     * @param rc room control instance
     */
    public static void setupMultiDevices(Multimap<Integer, Device> devices, final RoomControl rc,
            final Callback2<RoomControl> callback) {
        Log2.d(LOG_TAG, "###Autosetup setupMultiDevices:" + (devices != null ? devices.size() : "null") + " type");
        // A null room, a null map or an empty map ends at once: the callback gets false and the
        // given rc, which may be null, and nothing is added.
        if (rc == null || devices == null || devices.isEmpty()) {
            if (callback != null) {
                callback.execute(false, rc, null);
            }
            return;
        }

        // Each distinct type key is visited once. For each device under it, the helper picked by
        // the switch runs with report code 113, which reportSetupEvent labels as command type IP.
        for (int type : devices.keySet()) {
            Collection<Device> devicesOfOneType = devices.get(type);
            // In demo mode the log label is just the number, so type 5 prints as "5"; otherwise
            // DeviceMode resolves a name from the application context.
            String mode = AppContext.get(ConfigKey.DEMO_MODE) ? String.valueOf(type)
                    : DeviceMode.getDeviceTypeName(AppContext.get(ConfigKey.CONTEXT), type);
            if (devicesOfOneType != null && !devicesOfOneType.isEmpty()) {
                Log2.d(LOG_TAG, "###Autosetup setupMultiDevices configuring " + mode + ": "
                        + devicesOfOneType.size() + " devices");
                // A type not listed here matches no case, so it is logged as being configured but
                // no helper runs. Types 4 and 3 both use setupDvdOrBluray, and 18, 25, 26, 30 and
                // 31 all use setupAcOrCamera.
                switch (type) {
                    case 5:
                    case 13:
                    case 23: {
                        for (final Device sb : devicesOfOneType) {
                            Log2.d(LOG_TAG, "###Autosetup setupMultiDevices configuring " + sb.getBrandName() + " " + mode);
                            setupAvrOrSoundbar(sb, rc, 113);
                        }
                        break;
                    }
                    case 1:
                    case 10: {
                        for (final Device tv : devicesOfOneType) {
                            Log2.d(LOG_TAG, "###Autosetup setupMultiDevices configuring " + tv.getBrandName() + " " + mode);
                            setupTv(tv, rc, 113);
                        }
                        break;
                    }
                    case 18:
                    case 25:
                    case 26:
                        for (final Device ac : devicesOfOneType) {
                            Log2.d(LOG_TAG, "###Autosetup setupMultiDevices configuring " + ac.getBrandName() + " " + mode);
                            setupAcOrCamera(ac, rc, 113);
                        }
                        break;
                    case 4: {
                        for (final Device tv : devicesOfOneType) {
                            Log2.d(LOG_TAG, "###Autosetup setupMultiDevices configuring " + tv.getBrandName() + " " + mode);
                            setupDvdOrBluray(tv, rc, 113);
                        }
                        break;
                    }
                    case 3: {
                        for (final Device tv : devicesOfOneType) {
                            Log2.d(LOG_TAG, "###Autosetup setupMultiDevices configuring " + tv.getBrandName() + " " + mode);
                            setupDvdOrBluray(tv, rc, 113);
                        }
                        break;
                    }
                    case 6: {
                        for (final Device tv : devicesOfOneType) {
                            Log2.d(LOG_TAG, "###Autosetup setupMultiDevices configuring " + tv.getBrandName() + " " + mode);
                            setupStreamingPlayer(tv, rc, 113);
                        }
                        break;
                    }
                    case 30:
                    case 31: {
                        for (final Device tv : devicesOfOneType) {
                            Log2.d(LOG_TAG, "###Autosetup setupMultiDevices IOT configuring " + tv.getBrandName() + " " + mode);
                            setupAcOrCamera(tv, rc, 113);
                        }
                        break;
                    }
                }
            } else {
                Log2.d(LOG_TAG, "###Autosetup setupMultiDevices configuring " + mode + ": no devices");
            }
        }

        // True is passed whenever the loop finishes, even if every device was skipped as a
        // duplicate or had an unlisted type, so the callback cannot tell which devices were added.
        if (callback != null) {
            callback.execute(true, rc, null);
        }
    }

    /**
     * Creates one activity per TV, named after device type 1 or "test" in demo mode, and adds it
     * to the room. The TV is attached with input types 0 and 1, and the room is saved before the
     * model is bound and the report queued. A null TV does nothing, and a TV that
     * isDeviceAlreadyAdded matches is logged and left out, with no report.
     */
    private static void setupTv(Device tv, RoomControl rc, int reportCode) {
        if (tv != null) {
            if (isDeviceAlreadyAdded(tv, rc)) {
                Log2.d(LOG_TAG, "###Autosetup tv was already added " + tv.getBrandName() + " " + tv.getIp());
                return;
            }

            Activity2 ac = Activity2.create(AppContext.get(ConfigKey.DEMO_MODE) ? "test" : DeviceMode.getDeviceTypeName(AppContext.get(ConfigKey.CONTEXT), 1));
            rc.addActivity(ac);
            Integer[] types = new Integer[]{ 0, 1 };
            ac.addDevice(tv, null, types);
            // Among the helpers only setupTv and setupStb call rc.save(); the other helpers do not
            // save the room here.
            rc.save();
            bindDeviceAddress(ac, tv);
            reportSetupEvent(tv, reportCode);
        }
    }

    /**
     * setup stb
     */
    public static void setupStb(Device stb, RoomControl rc, int reportCode) {
        // Unlike the private helpers, this one is public and is not reached from the switch in
        // setupMultiDevices; its activity is named after device type 2.
        if (stb != null) {
            if (isDeviceAlreadyAdded(stb, rc)) {
                Log2.d(LOG_TAG, "###Autosetup stb was already added " + stb.getBrandName() + " " + stb.getIp());
                return;
            }

            // Starts with input type 1 only; a device whose data DeviceMode.supportsIp accepts
            // gets 0 and 1, the pair setupTv always uses.
            Integer[] types = new Integer[]{ 1 };
            if (DeviceMode.supportsIp(stb.getData())) {
                types = new Integer[]{ 0, 1 };
            }
            Activity2 ac = Activity2.create(AppContext.get(ConfigKey.DEMO_MODE) ? "test" : DeviceMode.getDeviceTypeName(AppContext.get(ConfigKey.CONTEXT), 2));
            rc.addActivity(ac);
            ac.addDevice(stb, null, types);
            rc.save();
            bindDeviceAddress(ac, stb);
            reportSetupEvent(stb, reportCode);
        }
    }

    /**
     * The activity is named through getActivityName with the device's own type, so each type
     * routed here (18, 25, 26, 30, 31) gets its own name. The device is attached with input type 1
     * only.
     */
    private static void setupAcOrCamera(Device ac, RoomControl rc, int reportCode) {
        if (ac != null) {
            if (isDeviceAlreadyAdded(ac, rc)) {
                Log2.d(LOG_TAG, "###Autosetup ac/camera was already added " + ac.getBrandName() + " " + ac.getIp());
                return;
            }

            Activity2 acc = Activity2.create(AppContext.get(ConfigKey.DEMO_MODE) ? "test" : DeviceMode.getActivityName(AppContext.get(ConfigKey.CONTEXT), ac.getType()));
            rc.addActivity(acc);
            Integer[] types = new Integer[]{ 1 };
            acc.addDevice(ac, null, types);
            bindDeviceAddress(acc, ac);
            reportSetupEvent(ac, reportCode);
        }
    }

    /**
     * Same shape as setupAcOrCamera, but like setupStb it widens the input types from 1 to 0 and 1
     * when DeviceMode.supportsIp accepts the device data.
     */
    private static void setupDvdOrBluray(Device dvd, RoomControl rc, int reportCode) {
        if (dvd != null) {
            if (isDeviceAlreadyAdded(dvd, rc)) {
                Log2.d(LOG_TAG, "###Autosetup DVD/BD was already added " + dvd.getBrandName() + " " + dvd.getIp());
                return;
            }

            Activity2 act = Activity2.create(AppContext.get(ConfigKey.DEMO_MODE) ? "test" : DeviceMode.getActivityName(AppContext.get(ConfigKey.CONTEXT), dvd.getType()));
            rc.addActivity(act);
            Integer[] types = new Integer[]{ 1 };
            if (DeviceMode.supportsIp(dvd.getData())) {
                types = new Integer[]{ 0, 1 };
            }

            act.addDevice(dvd, null, types);
            bindDeviceAddress(act, dvd);
            reportSetupEvent(dvd, reportCode);
        }
    }

    /**
     * Attaches the device with input types 0 and 1 in every case, under an activity named for the
     * device's own type.
     */
    private static void setupAvrOrSoundbar(Device sb, RoomControl rc, int reportCode) {
        if (sb != null) {
            if (isDeviceAlreadyAdded(sb, rc)) {
                Log2.d(LOG_TAG, "###Autosetup AVR/SB/HT was already added " + sb.getBrandName() + " " + sb.getIp());
                return;
            }

            Activity2 ac = Activity2.create(AppContext.get(ConfigKey.DEMO_MODE) ? "test" : DeviceMode.getActivityName(AppContext.get(ConfigKey.CONTEXT), sb.getType()));
            rc.addActivity(ac);
            Integer[] types = new Integer[]{ 0, 1 };

            ac.addDevice(sb, null, types);
            bindDeviceAddress(ac, sb);
            reportSetupEvent(sb, reportCode);
        }
    }

    /**
     * Streaming players use brand-specific duplicate checks in place of the generic
     * isDeviceAlreadyAdded, which only runs for brands that match none of the named cases.
     */
    private static void setupStreamingPlayer(Device streamPlayer, RoomControl rc, int reportCode) {
        if (streamPlayer != null) {
            // With a null brand every duplicate check is skipped, and the device is added whatever
            // the room already holds.
            if (streamPlayer.getBrandName() != null) {
                Log2.d(LOG_TAG, "###Autosetup setupStreamingMediaPlayers:" + streamPlayer.getBrandName() + " " + streamPlayer.getModelNumber());
                if (streamPlayer.getBrandName().toLowerCase(Locale.US).contains("apple")) {
                    if (DeviceMode.hasAppleTv(rc)) {
                        Log2.d(LOG_TAG, "###Autosetup apple type was already added " + streamPlayer.getBrandName());
                        return;
                    }
                } else if ("Roku".equalsIgnoreCase(streamPlayer.getBrandName())) {
                    if (DeviceMode.hasRoku(rc, streamPlayer)) {
                        Log2.d(LOG_TAG, "###Autosetup roku type was already added " + streamPlayer.getBrandName() + " " + streamPlayer.getIp() + ":" + streamPlayer.getPort());
                        return;
                    }
                } else if ("Chromecast".equalsIgnoreCase(streamPlayer.getBrandName()) || "Eureka Dongle".equalsIgnoreCase(streamPlayer.getModelNumber())) {
                    if (DeviceMode.hasChromecast(rc, streamPlayer)) {
                        Log2.d(LOG_TAG, "###Autosetup chromecast was already added" + streamPlayer.getBrandName() + " " + streamPlayer.getIp() + ":" + streamPlayer.getPort());
                        return;
                    }
                } else if (isDeviceAlreadyAdded(streamPlayer, rc)) {
                    Log2.d(LOG_TAG, "###Autosetup streaming type was already added " + streamPlayer.getBrandName() + " " + streamPlayer.getModelNumber());
                    return;
                }
            }

            Activity2 acc = Activity2.create(AppContext.get(ConfigKey.DEMO_MODE) ? "test" : DeviceMode.getActivityName(AppContext.get(ConfigKey.CONTEXT), streamPlayer.getType()));
            Integer[] types = new Integer[] {
                    1
            };

            // Here the device is attached before the activity is added to the room, the reverse of
            // the other helpers' order, and it uses input type 1 only.
            acc.addDevice(streamPlayer, null, types);
            rc.addActivity(acc);
            bindDeviceAddress(acc, streamPlayer);
            reportSetupEvent(streamPlayer, reportCode);
        }
    }

    /**
     * Copies the device's model number onto the activity, keyed by the device data; nothing
     * happens when either argument is null or the model number is null or empty.
     */
    private static void bindDeviceAddress(Activity2 act, Device device) {
        if (act != null && device != null && !TextUtils.isEmpty(device.getModelNumber())) {
            act.setDeviceModel(device.getData(), device.getModelNumber());
        }
    }

    /**
     * The KinesisEvent with event id 633 is built and sent in a background task, so the caller
     * does not wait for it. The BSSID is read inside the task, when it runs, not when the device
     * was set up.
     */
    private static void reportSetupEvent(final Device device, final int code) {
        if (device != null) {
        BackgroundTasks.runInBackground(LOG_TAG, "", new Runnable() {
                        @Override
                            public void run() {
                                String bssid = IdUtils.getBssid();

                                // Code 113 from setupMultiDevices is labelled IP and any other
                                // code, such as 112 from the widget paths, IR. A device without
                                // data reports an empty source, and the codeset id goes as text,
                                // so 42 becomes "42".
                                new KinesisEvent()
                                        .setEventId(633)
                                        .setContextId(code)
                                        .setBrand(device.getBrandName())
                                        .setModel(device.getModelNumber())
                                        .setCodesetId(String.valueOf(device.getCodesetId()))
                                        .setBssid(bssid)
                                        .setDeviceType(device.getType())
                                        .setVersion(ControlUtils.getVersion())
                                        .setCommandType(code == 113 ? "IP" : "IR")
                                        .setSource(device.getData() != null ? device.getData().getSource() : "")
                                        .send();
                            }
                        });
        }
    }

    /**
     * A null device or room counts as already added, so every caller skips setup instead of going
     * on.
     */
    private static boolean isDeviceAlreadyAdded(final Device device, RoomControl rc) {
        if (device == null || rc == null) {
            return true;
        }

        // Checks every device DeviceRegistry holds for the room. A match needs the same type, and
        // the rest depends on the existing device's connection type: 0 compares brand, ignoring
        // case, and codeset id; any other value compares brand and IP, both ignoring case.
        // Example: an existing type 1 "Sony" with connection 0 and codeset 42 matches a new type 1
        // "SONY" with codeset 42, whatever its IP.
        for (Device d : DeviceRegistry.getDevices(rc)) {
            if (d.getType() == device.getType()
                    //prevent same type devices from being added
                    && (d.getData().getConnectionType() == 0
                    ? (device.getBrandName().equalsIgnoreCase(d.getBrandName()) && device.getCodesetId() == d.getCodesetId())
                    : (device.getBrandName().equalsIgnoreCase(d.getBrandName()) && device.getIp().equalsIgnoreCase(d.getIp())))) {
                return true;
            }
        }

        return false;
    }

    /**
     * setup TV from Widget
     */
    public static void setupFromWidget(final Device tv, final boolean isOverlay,
            final int count, final Callback2<RoomControl> callback) {
        // Demo mode bypasses the setup-done guard, the user check and the non-demo persistence
        // block below.
        final boolean isDemo = AppContext.get(ConfigKey.DEMO_MODE);

        // Outside demo mode this path runs only while no setup has been done; a null device or a
        // finished setup gives false and no room.
        if ((!isDemo && DeviceRegistry.isSetupDone()) || tv == null) {
            Log2.d(LOG_TAG, "initialDeviceSetupFromWidget suspend:"
                    + (tv == null ? "null device" : "setup already"));
            if (callback != null) {
                callback.execute(false, null, null);
            }
        } else if (!isDemo && ContentManager.getUser() == null) {
            // With no content user yet, initUser is started and the whole method runs again after
            // 500 ms with count one lower. Trace with count 2: the calls with 2, 1 and 0 each find
            // no user and post a retry, and the retry posted by the call with 0 passes false,
            // about 1500 ms after the first call. Each attempt calls initUser again.
            Log2.d(LOG_TAG, "initialDeviceSetupFromWidget: user is null. count:" + count);
            UserSession.initUser(AppContext.get(ConfigKey.CONTEXT), null);

            // retry after the user has been created
            BackgroundTasks.postDelayed(LOG_TAG, LOG_TAG, new Runnable() {
                @Override
                public void run() {
                    if (count > 0) {
                        setupFromWidget(tv, isOverlay, count - 1, callback);
                    } else if (callback != null) {
                        callback.execute(false, null, null);
                    }
                }
            }, 500L);
        } else {
            String ssid = (!isDemo && PeelCloud.isWifiConnected()) ? NetworkUtils.getWifiSsid(AppContext.get(ConfigKey.CONTEXT)) : null;
            if (ssid != null) {
                // Every double quote is removed, so an SSID read as "Home" inside quotes becomes
                // Home. The SSID stays null in demo mode or when Wi-Fi is not connected.
                ssid = ssid.replace("\"", "");
            }
            // create my wifi room
            RoomControl rc = new RoomControl(isDemo ? "test" : (TextUtils.isEmpty(ssid) ? AppContext.get(ConfigKey.CONTEXT).getString(R.string.my_wifi_room) : ssid), Room.LocationType.LOCATION_MANUAL);
            // The new room is named "test" in demo mode, else the SSID when it is non-empty, else
            // the my_wifi_room string. It gets a fresh int id from ContentManager and a control
            // from ControlFactory.create(0, null) before any device is added.
            int roomID = ContentManager.getNewRoomIntId();
            rc.getRoomData().setIntId(roomID);
            rc.setDeviceControl(ControlFactory.create(0, null));
            Log2.d(LOG_TAG, "initialDeviceSetupFromWidget: create room:" + rc.getRoomData().getName() + " id:" + roomID );
            // Only a device of type 1 is set up. Any other type gets false after the room object
            // was built, and that room is neither registered nor saved.
            if (tv.getType() == 1) {
                setupTv(tv, rc, 112);
                // setupTv leaves the current activity as it is, so when none is set the first
                // activity in the room's list is made current.
                if (rc.getCurrentActivity() == null) {
                    Activity2 act = rc.getActivities().get(0);
                    if (act != null) {
                        rc.setCurrentActivity(act);
                    }
                }

                // Non-demo persistence runs in this order: the registry registers and adds the
                // room. Then a ContentRoom with an empty list and the room's ids is added to the
                // user and selected. Then the user is saved, and last the room itself is saved.
                if (!isDemo) {
                    String bssid = PeelCloud.isWifiConnected() ? IdUtils.getBssid() : null;
                    DeviceRegistry.instance.registerRoom(rc, 112, bssid, ssid);
                    DeviceRegistry.instance.addRoom(rc);

                    // create my wifi room
                    ArrayList<String> scs = new ArrayList<>();
                    ContentRoom room = new ContentRoom(rc.getRoomData().getId(), rc.getRoomData().getName(), scs, rc.getRoomData().getIntId(), rc.getRoomData().getId());
                    ContentManager.getUser().addRoom(room);
                    ContentManager.selectRoom(room.getId(), false, true, null);
                    ContentManager.getUser().save();

                    rc.save();

                    // register the wifi room at cloud
                    if (PeelCloud.isWifiConnected()) {
                        // The cloud registration takes the room id with the stripped SSID and the
                        // BSSID read above, and is made only while Wi-Fi is connected.
                        CloudSetupClient.registerWifiRoom(rc.getRoomData().getId(), ssid, bssid);
                    }

                    // set up ad timer if it's non-setup widget
                    long expiry = System.currentTimeMillis() + 259200000L;
                    // The stored expiry is now plus 259200000 ms, that is 72 hours, kept under the
                    // pref_non_setup_widget_ad_flag key.
                    PrefUtil.putLong(AppContext.get(ConfigKey.CONTEXT), "pref_non_setup_widget_ad_flag", expiry);
                    Log2.d(LOG_TAG, "initialDeviceSetupFromWidget. TV setup finished. AD enabled at:" + DayNames.formatTime(expiry));
                    // Unless the overlay is disabled, a UI-thread task resets the widget
                    // controller, sets the collapsed overlay mode, and starts WidgetService with
                    // the UPDATE action.
                    if (!DeviceMode.isOverlayDisabled()) {
                        BackgroundTasks.runOnUiThread(LOG_TAG, "update overlay widget", new Runnable() {
                            @Override
                            public void run() {
                                WidgetController.reset();

                                // reset always on state
                                OverlayState.setCurrent(OverlayState.OverlayMode.COLLAPSED_OVERLAY);
                                Intent intent = new Intent(AppContext.get(ConfigKey.CONTEXT),
                                        WidgetService.class);
                                intent.setAction("com.allefen.widget.alwayson.UPDATE");
                                AppContext.get(ConfigKey.CONTEXT).startService(intent);
                            }
                        });
                    }
                    // report initial device setup from Widget
                    new KinesisEvent()
                            .setScreen("REMOTE")
                            .setContextId(112)
                            .setEventId(130)
                            .setBssid(DeviceMode.getNetworkId())
                            .setSource(isOverlay ? "overlay" : (DeviceMode.isLockscreenEnabled() ? "lockscreen" : "notification"))
                            .setCommandType("IR")
                            .setSsid(ssid)
                            .sendNow();
                }

                // In demo mode the callback still gets true and the room, which was never
                // registered; setupTv has already queued its own setup report by then.
                if (callback != null) {
                    callback.execute(true, rc, null);
                }
            } else {
                Log2.d(LOG_TAG, "initialDeviceSetupFromWidget suspend: device is not a TV");
                if (callback != null) {
                    callback.execute(false, null, null);
                }
            }
        }
    }

    /**
     * setup TV to specify room from Widget
     */
    public static void setupFromWidgetWithRoom(final Device tv, final boolean isOverlay,
            final Callback2<RoomControl> callback) {
        final boolean isDemo = AppContext.get(ConfigKey.DEMO_MODE);

        // This variant needs setup to be already done, the reverse of setupFromWidget's guard, and
        // applies in demo mode too; it adds the TV to the registry's current room instead of
        // building one.
        if (!DeviceRegistry.isSetupDone() || tv == null) {
            Log2.d(LOG_TAG, "initialDeviceSetupFromWidget suspend:"
                    + (tv == null ? "null device" : "setup already"));
            if (callback != null) {
                callback.execute(false, null, null);
            }
        } else if (ContentManager.initialized.get() && ContentManager.getUser() != null) {
            // Beyond the guard, ContentManager must be initialized and have a user; otherwise the
            // last branch gives false at once, with no retry.
            String ssid = (!isDemo && PeelCloud.isWifiConnected()) ? NetworkUtils.getWifiSsid(AppContext.get(ConfigKey.CONTEXT)) : null;
            if (ssid != null) {
                ssid = ssid.replace("\"", "");
            }
            // use my wifi room
            RoomControl rc = DeviceRegistry.instance.getCurrentRoom();
            int roomID = rc.getRoom().getIntId();
            Log2.d(LOG_TAG, "initialDeviceSetupFromWidget: create room:" + rc.getRoomData().getName() + " id:" + roomID);
            if (tv.getType() == 1) {
                setupTv(tv, rc, 112);
                if (rc.getCurrentActivity() == null) {
                    Activity2 act = rc.getActivities().get(0);
                    if (act != null) {
                        rc.setCurrentActivity(act);
                    }
                }

                // Unlike setupFromWidget, nothing here registers the room, saves the user or sets
                // the ad expiry; only setupTv saves the room. The event 633 sent at once below
                // comes on top of the queued 633 report that setupTv makes when it does add the
                // TV.
                if (!isDemo) {
                    String bssid = PeelCloud.isWifiConnected() ? IdUtils.getBssid() : null;
                    // RoomMatcher checks the current SSID and BSSID against the user's saved
                    // rooms. The cloud registration below runs only for a network it does not
                    // know, and only while Wi-Fi is connected.
                    boolean isMatched = RoomMatcher.isKnownNetwork(ssid, bssid,
                            ContentManager.getUser() != null ? ContentManager.getUser().getRooms() : null);
                    // register the wifi room at cloud
                    if (PeelCloud.isWifiConnected() && !isMatched) {
                        CloudSetupClient.registerWifiRoom(rc.getRoomData().getId(), ssid, bssid);
                    }

                    if (!DeviceMode.isOverlayDisabled()) {
                        BackgroundTasks.runOnUiThread(LOG_TAG, "update overlay widget", new Runnable() {
                            @Override
                            public void run() {
                                WidgetController.reset();

                                // reset always on state
                                OverlayState.setCurrent(OverlayState.OverlayMode.COLLAPSED_OVERLAY);
                                Intent intent = new Intent(AppContext.get(ConfigKey.CONTEXT),
                                        WidgetService.class);
                                intent.setAction("com.allefen.widget.alwayson.UPDATE");
                                AppContext.get(ConfigKey.CONTEXT).startService(intent);
                            }
                        });
                    }
                    // report initial device setup from Widget
                    new KinesisEvent()
                            .setEventId(633)
                            .setBrand(tv.getBrandName())
                            .setContextId(112)
                            .setCodesetId(String.valueOf(tv.getCodesetId()))
                            .setBssid(bssid)
                            .setDeviceType(tv.getType())
                            .setSource(isOverlay ? "overlay" : (DeviceMode.isLockscreenEnabled() ? "lockscreen" : "notification"))
                            .sendNow();
                }

                if (callback != null) {
                    callback.execute(true, rc, null);
                }
            } else {
                Log2.d(LOG_TAG, "initialDeviceSetupFromWidget suspend: device is not a TV");
                if (callback != null) {
                    callback.execute(false, null, null);
                }
            }
        } else {
            // Reached when setup is done and a device was given, but ContentManager is not
            // initialized or has no user.
            Log2.d(LOG_TAG, "initialDeviceSetupFromWidget suspend: no content user");
            if (callback != null) {
                callback.execute(false, null, null);
            }
        }
    }
}

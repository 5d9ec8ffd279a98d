package com.allefen.control;

import android.content.Context;
import android.content.SharedPreferences;

import com.allefen.content.ContentManager;
import com.allefen.data.ContentRoom;
import com.allefen.util.json.GsonProvider;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's rooms and their devices, kept in the "device_registry" preferences.
 */
public class DeviceRegistry {
    private static final String PREFS = "device_registry";
    private static final String KEY_ROOMS = "rooms";

    public static final DeviceRegistry instance = new DeviceRegistry();

    private final List<RoomControl> rooms = new ArrayList<>();
    private Context context;

    private DeviceRegistry() {
    }

    /** Reads the stored rooms; the app's start calls it. */
    public synchronized void load(Context context) {
        this.context = context.getApplicationContext();
        rooms.clear();
        String json = prefs().getString(KEY_ROOMS, null);
        if (json != null) {
            List<RoomControl> stored = GsonProvider.get().fromJson(json, new TypeToken<List<RoomControl>>() { }.getType());
            rooms.addAll(stored);
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Every device of the room's activities, each once. */
    public static List<Device> getDevices(RoomControl rc) {
        List<Device> devices = new ArrayList<>();
        for (Activity2 activity : rc.getActivities()) {
            for (Device device : activity.getDevices()) {
                if (!devices.contains(device)) {
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    /** Setup is done once a stored room has a device. */
    public static boolean isSetupDone() {
        synchronized (instance) {
            for (RoomControl rc : instance.rooms) {
                if (!getDevices(rc).isEmpty()) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Setup is complete once the current room has a current activity to control. */
    public static boolean isSetupComplete() {
        RoomControl rc = instance.getCurrentRoom();
        return isSetupDone() && rc != null && rc.getCurrentActivity() != null;
    }

    /** Records the network the room was set up on. */
    public void registerRoom(RoomControl rc, int contextId, String bssid, String ssid) {
        rc.getRoomData().setNetwork(ssid, bssid);
    }

    public synchronized void addRoom(RoomControl rc) {
        if (!rooms.contains(rc)) {
            rooms.add(rc);
        }
        store();
    }

    public synchronized List<RoomControl> getRooms() {
        return new ArrayList<>(rooms);
    }

    /** The room of the user's selected content room, else the first room; null with none. */
    public synchronized RoomControl getCurrentRoom() {
        ContentRoom selected = ContentManager.getCurrentRoom();
        for (RoomControl rc : rooms) {
            if (selected != null && rc.getRoomData().getId().equals(selected.getRoomId())) {
                return rc;
            }
        }
        return rooms.isEmpty() ? null : rooms.get(0);
    }

    synchronized void save(RoomControl rc) {
        if (rooms.contains(rc)) {
            store();
        }
    }

    private void store() {
        prefs().edit().putString(KEY_ROOMS, GsonProvider.get().toJson(rooms)).apply();
    }
}

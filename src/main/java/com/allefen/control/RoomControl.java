package com.allefen.control;

import com.allefen.data.Room;

import java.util.ArrayList;
import java.util.List;

/**
 * A room's devices, grouped in activities, with the current activity and the control that sends
 * their commands. Saved through the DeviceRegistry once the room is added to it.
 */
public class RoomControl {
    private final Room room;
    private final List<Activity2> activities = new ArrayList<>();
    private String currentActivityId;
    private transient DeviceControl deviceControl;

    public RoomControl(String name, Room.LocationType locationType) {
        this.room = new Room(name, locationType);
    }

    public Room getRoom() {
        return room;
    }

    public Room getRoomData() {
        return room;
    }

    public void addActivity(Activity2 activity) {
        activities.add(activity);
    }

    public List<Activity2> getActivities() {
        return activities;
    }

    public Activity2 getCurrentActivity() {
        for (Activity2 activity : activities) {
            if (activity.getId().equals(currentActivityId)) {
                return activity;
            }
        }
        return null;
    }

    public void setCurrentActivity(Activity2 activity) {
        currentActivityId = activity.getId();
    }

    public DeviceControl getDeviceControl() {
        if (deviceControl == null) {
            deviceControl = ControlFactory.create(0, null);
        }
        return deviceControl;
    }

    public void setDeviceControl(DeviceControl deviceControl) {
        this.deviceControl = deviceControl;
    }

    /** Stores the room when it is one of the registry's rooms. */
    public void save() {
        DeviceRegistry.instance.save(this);
    }
}

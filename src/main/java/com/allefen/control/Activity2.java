package com.allefen.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An activity of a room ("Watch TV", ...): the devices it uses, each with its input and modes, and
 * the model numbers found for them.
 */
public class Activity2 {

    /** A device in the activity with the input it is set to and its modes. */
    static class Member {
        private final Device device;
        private final String input;
        private final Integer[] modes;

        Member(Device device, String input, Integer[] modes) {
            this.device = device;
            this.input = input;
            this.modes = modes;
        }
    }

    private final String id = UUID.randomUUID().toString();
    private final String name;
    private final List<Member> members = new ArrayList<>();
    private final Map<String, String> models = new HashMap<>();

    private Activity2(String name) {
        this.name = name;
    }

    public static Activity2 create(String name) {
        return new Activity2(name);
    }

    public void addDevice(Device device, String input, Integer[] modes) {
        members.add(new Member(device, input, modes));
    }

    public void setDeviceModel(DeviceData data, String model) {
        models.put(data != null ? data.getId() : "", model);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Device> getDevices() {
        List<Device> devices = new ArrayList<>();
        for (Member member : members) {
            devices.add(member.device);
        }
        return devices;
    }
}

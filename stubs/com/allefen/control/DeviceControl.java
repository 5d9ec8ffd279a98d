/*
 * Stand-in for the device control: on a phone it sends IR or IP commands to the devices. This one
 * records each command it is sent, with the device it was meant for.
 */
package com.allefen.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceControl {
    private static final List<String> SENT = Collections.synchronizedList(new ArrayList<String>());

    private final int kind;
    private final String address;

    public DeviceControl(int kind, String address) {
        this.kind = kind;
        this.address = address;
    }

    /** Sends a command ("Power", "Channel 7", ...) to the device; recorded as "brand type: command". */
    public boolean sendCommand(Device device, String command) {
        SENT.add(device.getBrandName() + " " + device.getType() + ": " + command);
        return true;
    }

    /** What every control has been sent, oldest first. */
    public static List<String> getSentCommands() {
        return new ArrayList<>(SENT);
    }
}

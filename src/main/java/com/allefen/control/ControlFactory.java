package com.allefen.control;

/**
 * Makes the control that sends a room's commands to its devices.
 */
public final class ControlFactory {

    private ControlFactory() {
    }

    /** A control of the given kind (0 IR, 1 IP), reaching the devices at the given address (null: all). */
    public static DeviceControl create(int kind, String address) {
        return new DeviceControl(kind, address);
    }
}

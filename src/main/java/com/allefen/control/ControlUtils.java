package com.allefen.control;

/**
 * Facts about the device control.
 */
public final class ControlUtils {

    /** The version of the command set the control speaks. */
    private static final String VERSION = "1";

    private ControlUtils() {
    }

    public static String getVersion() {
        return VERSION;
    }
}

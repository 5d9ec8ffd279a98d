package com.allefen.ui.powerwall;

/**
 * State the power wall shares with its notification.
 */
public final class PowerWallNotificationUtil {

    private PowerWallNotificationUtil() {
    }

    /** Whether the silent-mode prompt was handled during the current power wall. */
    public static boolean isSilentHandled = false;
}

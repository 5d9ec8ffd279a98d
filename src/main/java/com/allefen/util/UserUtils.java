package com.allefen.util;

import com.allefen.content.ContentManager;

/**
 * Facts about the app's user.
 */
public final class UserUtils {

    private UserUtils() {
    }

    /** A user exists and the app is not restricted on this device. */
    public static boolean isEligible() {
        return ContentManager.getUser() != null && !DeviceMode.isRestrictedMode();
    }
}

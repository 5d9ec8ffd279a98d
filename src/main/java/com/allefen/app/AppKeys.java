package com.allefen.app;

import com.allefen.remo.config.TypedKey;

/**
 * Keys of the user's stored data.
 */
public final class AppKeys {

    private AppKeys() {
    }

    /** The user's preferences (sports teams by channel) as JSON; empty when there are none. */
    public static final TypedKey<String> USER_PREFS = new TypedKey<>("userPrefs", String.class, false, true);
}

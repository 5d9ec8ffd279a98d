package com.allefen.util;

import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;

/**
 * The app's resources without a context at hand.
 */
public final class ResUtil {

    private ResUtil() {
    }

    /** The string resource formatted with the arguments. */
    public static String getString(int id, Object... args) {
        return AppContext.get(ConfigKey.APP_CONTEXT).getString(id, args);
    }
}

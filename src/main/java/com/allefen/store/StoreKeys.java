package com.allefen.store;

import com.allefen.data.WeatherKeys;
import com.allefen.remo.config.TypedKey;
import com.allefen.ui.powerwall.WeatherNow;

/**
 * Keys of what the app stores between runs.
 */
public final class StoreKeys {

    private StoreKeys() {
    }

    /** The same key as WeatherKeys.WEATHER_NOW. */
    public static final TypedKey<WeatherNow> CURRENT_WEATHER = WeatherKeys.WEATHER_NOW;
    /** The same key as WeatherKeys.WEATHER_DETAILS. */
    public static final TypedKey<String> WEATHER_DETAILS = WeatherKeys.WEATHER_DETAILS;
    public static final TypedKey<Boolean> SAVE_BATTERY_OVERLAY_DISMISSED =
            new TypedKey<>("saveBatteryOverlayDismissed", Boolean.class, false, true);
}

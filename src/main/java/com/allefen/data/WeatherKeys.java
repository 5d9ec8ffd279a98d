package com.allefen.data;

import com.allefen.remo.config.TypedKey;
import com.allefen.ui.powerwall.WeatherNow;

/**
 * Keys of the weather the app keeps.
 */
public final class WeatherKeys {

    private WeatherKeys() {
    }

    /** The current weather of the user's location. */
    public static final TypedKey<WeatherNow> WEATHER_NOW = new TypedKey<>("weatherNow", WeatherNow.class, false, true);
    /** The forecast for the days ahead, as the cloud gave it (JSON). */
    public static final TypedKey<String> WEATHER_DETAILS = new TypedKey<>("weatherDetails", String.class, false, true);
}

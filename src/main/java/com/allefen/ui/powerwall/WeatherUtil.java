package com.allefen.ui.powerwall;

import android.preference.PreferenceManager;

import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;
import com.allefen.ui.R;

import java.util.Locale;

/**
 * Weather units and icons.
 */
public final class WeatherUtil {

    /** Preference holding the unit the user chose, "C" or "F". */
    public static final String PREF_UNIT = "weather_unit";

    private WeatherUtil() {
    }

    /** The chosen unit, else Fahrenheit in the United States and Celsius elsewhere. */
    public static boolean isCurrentUnitCelcius() {
        String unit = PreferenceManager.getDefaultSharedPreferences(AppContext.get(ConfigKey.APP_CONTEXT)).getString(PREF_UNIT, null);
        return unit != null ? "C".equals(unit) : !Locale.US.getCountry().equals(Locale.getDefault().getCountry());
    }

    public static int farenhietToCelcius(int fahrenheit) {
        return Math.round((fahrenheit - 32) * 5 / 9f);
    }

    /** The drawable for a weather code ("clear", "clouds", "rain", "snow", ...). */
    public static int getIcon(String code) {
        String c = code == null ? "" : code.toLowerCase(Locale.US);
        if (c.contains("clear") || c.contains("sun")) return R.drawable.weather_clear;
        if (c.contains("rain") || c.contains("storm") || c.contains("drizzle")) return R.drawable.weather_rain;
        if (c.contains("snow")) return R.drawable.weather_snow;
        return R.drawable.weather_clouds;
    }
}

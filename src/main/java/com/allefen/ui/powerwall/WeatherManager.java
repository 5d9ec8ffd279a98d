/*
 * Runs one cloud request per call as a background task and parses the reply into a WeatherNow
 * stored under WEATHER_NOW. It also stores the raw details text under WEATHER_DETAILS when the
 * reply has details. The callback runs on the background thread: it gets true and the WeatherNow
 * on success, or false and the error message on failure.
 */
package com.allefen.ui.powerwall;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.config.AppContext;
import com.allefen.data.WeatherKeys;
import com.allefen.util.BackgroundTasks;
import com.allefen.util.Log2;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Locale;

/**
 * Fetches the weather for a location from the cloud and keeps it under WeatherKeys.
 */
public final class WeatherManager {

    private static final String LOG_TAG = WeatherManager.class.getName();
    /** How long fetched weather stays current. */
    private static final long VALID_MILLIS = 3600000L;
    private static final WeatherManager INSTANCE = new WeatherManager();

    private WeatherManager() {
    }

    public static WeatherManager getInstance() {
        return INSTANCE;
    }

    /** Fetches, stores and hands back (in the background) the weather at the coordinates. */
    public void getCurrentWeatherForLocation(final double latitude, final double longitude,
            final BackgroundTasks.Callback callback) {
        BackgroundTasks.runInBackground(LOG_TAG, "fetch weather", new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                try {
                    // Coordinates are formatted with four decimals under Locale.US, so the decimal
                    // separator is always a dot. For example, 52.52 and 13.405 give
                    // /weather?lat=52.5200&lon=13.4050.
                    JsonObject json = JsonParser.parseString(PeelCloud.get(String.format(Locale.US,
                            "/weather?lat=%.4f&lon=%.4f", latitude, longitude))).getAsJsonObject();
                    // The expiry is one hour after the fetch. A missing field or a wrong type
                    // throws a RuntimeException, which the catch below reports.
                    WeatherNow now = new WeatherNow(json.get("location").getAsString(), json.get("tempCurr").getAsInt(),
                            json.get("icon").getAsString(), System.currentTimeMillis() + VALID_MILLIS);
                    AppContext.put(WeatherKeys.WEATHER_NOW, now);
                    // A reply without details leaves any earlier WEATHER_DETAILS in place.
                    if (json.has("details")) {
                        AppContext.put(WeatherKeys.WEATHER_DETAILS, json.get("details").toString());
                    }
                    callback.execute(true, now, null);
                } catch (IOException | RuntimeException e) {
                    Log2.error(LOG_TAG, "no weather", e);
                    callback.execute(false, null, e.getMessage());
                }
            }
        });
    }
}

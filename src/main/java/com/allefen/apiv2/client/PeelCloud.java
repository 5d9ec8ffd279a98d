/*
 * Reaches the app's cloud in two ways: Retrofit clients that share one instance converting JSON
 * with the app's Gson, and plain HttpURLConnection calls that post JSON or fetch text or bytes.
 * Relative paths are joined to BASE_URL. The network checks read the active network from the
 * connectivity service of the context bound under ConfigKey.APP_CONTEXT, so that key must be set
 * before they are called.
 */
package com.allefen.apiv2.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;
import com.allefen.epg.model.client.UserPrefs;
import com.allefen.powerwall.Categories;
import com.allefen.powerwall.PowerWallBackground;
import com.allefen.powerwall.SleepTrack;
import com.allefen.util.json.GsonProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * The app's cloud: its address, its resource clients, the plain calls made to it, and the network
 * state they need.
 */
public final class PeelCloud {

    public static final String BASE_URL = "http://client.example";

    /** The power wall's resources: backgrounds, sleep music and canvas categories. */
    public interface PowerWallResourceClient {
        @GET("/powerwall/backgrounds")
        Call<PowerWallBackground> getBackgrounds();

        @GET("/powerwall/sleeptracks")
        Call<List<SleepTrack>> getSleepMusicTracks();

        @GET("/powerwall/categories")
        Call<Categories> getCanvasCategories();
    }

    /** The user's ribbon preferences (sports teams by channel). */
    public interface RibbonResourceClient {
        /**
         * userId fills {userId} in the path, and prefs goes out as the JSON body through the
         * shared Gson converter.
         */
        @PUT("/users/{userId}/prefs")
        Call<UserPrefs> putPreferences(@Path("userId") String userId, @Body UserPrefs prefs);

        @DELETE("/users/{userId}/prefs")
        Call<UserPrefs> deletePreferences(@Path("userId") String userId);
    }

    /**
     * Built once, when the class loads, so GsonProvider.get() is read at that moment; every client
     * made by the getters shares this base URL and converter.
     */
    private static final Retrofit RETROFIT = new Retrofit.Builder().baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create(GsonProvider.get())).build();

    private PeelCloud() {
    }

    /**
     * Each call creates a new proxy from the shared instance; the interface's annotations give
     * paths relative to BASE_URL.
     */
    public static PowerWallResourceClient getPowerWallResourceClient() {
        return RETROFIT.create(PowerWallResourceClient.class);
    }

    public static RibbonResourceClient getRibbonResourceClient() {
        return RETROFIT.create(RibbonResourceClient.class);
    }

    public static boolean isWifiConnected() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileNetworkConnected() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    @SuppressWarnings("deprecation")
    private static boolean isConnected(int type) {
        ConnectivityManager cm = (ConnectivityManager) AppContext.get(ConfigKey.APP_CONTEXT)
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service, or no active network, counts as not connected.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // Only the active network is checked, so while Wi-Fi is active isMobileNetworkConnected
        // returns false even if a mobile network is also up.
        return info != null && info.isConnected() && info.getType() == type;
    }

    /** Posts JSON to a path of the cloud; returns the response code. */
    public static int post(String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Output must be enabled before getOutputStream can send a body; the body is written
            // and its stream closed before the response code is read.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        } finally {
            // The connection is released whether the write or the read succeeds or throws.
            connection.disconnect();
        }
    }

    /** Gets a path of the cloud (or a full URL) as text; an error status throws IOException. */
    public static String get(String pathOrUrl) throws IOException {
        // The body is decoded as UTF-8 whatever charset the response declares.
        return new String(getBytes(pathOrUrl), StandardCharsets.UTF_8);
    }

    /** Gets a path of the cloud (or a full URL) as bytes; an error status throws IOException. */
    public static byte[] getBytes(String pathOrUrl) throws IOException {
        String url = pathOrUrl.startsWith("http") ? pathOrUrl : BASE_URL + pathOrUrl;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A status of 400 or more throws, with the URL and the code in the message; any lower
            // status goes on to read the body.
            if (connection.getResponseCode() >= 400) {
                throw new IOException(url + ": " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies in chunks of up to 8192 bytes until read returns -1 at the end of the
                // stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }
}

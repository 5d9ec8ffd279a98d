package com.allefen.apiv2.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The app's cloud: its address, the calls made to it, and the network state they need.
 */
public final class PeelCloud {

    public static final String BASE_URL = "http://client.example";

    private PeelCloud() {
    }

    public static boolean isWifiConnected() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    @SuppressWarnings("deprecation")
    private static boolean isConnected(int type) {
        ConnectivityManager cm = (ConnectivityManager) AppContext.get(ConfigKey.APP_CONTEXT)
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && info.getType() == type;
    }

    /** Posts JSON to a path of the cloud; returns the response code. */
    public static int post(String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}

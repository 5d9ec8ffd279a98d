/*
 * Sends a wifi room registration to the cloud's setup endpoint on a background task and logs
 * either the response code or the failure.
 */
package com.allefen.setup;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.content.ContentManager;
import com.allefen.util.BackgroundTasks;
import com.allefen.util.Log2;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Setup calls to the cloud.
 */
public final class CloudSetupClient {

    private static final String LOG_TAG = CloudSetupClient.class.getName();

    private CloudSetupClient() {
    }

    /** Registers, in the background, the user's room as set up on the given wifi network. */
    public static void registerWifiRoom(final String roomId, final String ssid, final String bssid) {
        // The body is built on the calling thread, so the user id is read when the method is
        // called, not when the post runs; with no current user, userId is set to JSON null.
        final JsonObject body = new JsonObject();
        body.addProperty("userId", ContentManager.getUser() != null ? ContentManager.getUser().getId() : null);
        body.addProperty("roomId", roomId);
        body.addProperty("ssid", ssid);
        body.addProperty("bssid", bssid);
        BackgroundTasks.runInBackground(LOG_TAG, "register wifi room", new Runnable() {
            @Override
            public void run() {
                try {
                    int code = PeelCloud.post("/setup/wifirooms", body.toString());
                    Log2.d(LOG_TAG, "wifi room registered: " + code);
                } catch (IOException e) {
                    // A failed post is only logged and not retried, so this call's registration is
                    // not delivered.
                    Log2.error(LOG_TAG, "wifi room not registered", e);
                }
            }
        });
    }
}

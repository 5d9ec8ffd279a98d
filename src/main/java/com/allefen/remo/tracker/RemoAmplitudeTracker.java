/*
 * Forwards RemoAmplitudeEvent data to a client object supplied from outside. send starts a new
 * thread for each event, skips events without an event id, sets the source from the keyguard
 * state, turns the event map into JSON, builds user properties from the app scope and passes both
 * to the static client. That client must be set through setAmplitudeClient before events run, or
 * they are only logged and dropped. sendContents is a separate path that parses a JSON string and
 * passes it on under a fixed key.
 */
package com.allefen.remo.tracker;

import android.content.Context;

import com.a.a.a_2;
import com.a.a.c_2;
import com.allefen.remo.config.RemoAppKeys;
import com.allefen.remo.config.RemoAppScope;
import com.allefen.remo.util.Log;
import com.allefen.remo.util.Util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoAmplitudeTracker {
    private static RemoAmplitudeTracker amplitudeTracker;
    private static c_2 amplitudeClient;

    private static final String KEY_NAME = "status_payload";
    private static final String LOG_TAG = RemoAmplitudeTracker.class.getName();

    private RemoAmplitudeTracker() {
        /**Not Allowed */
    }

    public static RemoAmplitudeTracker getInstance() {
        if (amplitudeTracker == null) {
            amplitudeTracker = new RemoAmplitudeTracker();
        }
        return amplitudeTracker;
    }

    public static void setAmplitudeClient(c_2 amplitudeLogger) {
        amplitudeClient = amplitudeLogger;
    }

    /**
     * If the string isn't valid JSON, only an error is logged and nothing is passed on.
     */
    public void sendContents(String eventContent) {
        try {
            JSONObject jsonObject = new JSONObject(eventContent);
            a_2.a().b("status_payload", jsonObject);
        } catch (JSONException je) {
            Log.e(LOG_TAG, "JSONException : " + je.getMessage());
        }
    }

    public static void send(final RemoAmplitudeEvent event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> eventDetails = event.getEventMap();
                    // The constructor always puts the event id, so this only rejects a map whose
                    // entries were removed through getEventMap.
                    if (eventDetails == null || eventDetails.size() <= 0 || !eventDetails.containsKey(RemoAmplitudeParams.EVENT_ID)) {
                        return;
                    }

                    // The context is used for the keyguard check and the package name; the source
                    // is written into the event's own map before the JSON below is built, so it is
                    // included and replaces any source the caller set.
                    Context context = RemoAppScope.get(RemoAppKeys.APP_CONTEXT);
                    /**set source just before the amplitude event is sent */
                    event.setUserProperty(RemoAmplitudeParams.SOURCE, Util.isKeyguardLocked(context) ? RemoAmplitudeIds.Source.LOCKSCREEN : RemoAmplitudeIds.Source.HOMESCREEN);

                    /**Prepare event details */
                    JSONObject jsonEvent = new JSONObject(eventDetails);
                    Log.i(LOG_TAG, "sending amplitude");
                    for(Map.Entry<String, String> details : eventDetails.entrySet()) {
                        Log.i(LOG_TAG, "key : " + details.getKey() + ", value : " +details.getValue());
                    }
                    /**preparing user properties*/
                    JSONObject userProp = new JSONObject();
                    userProp.put(RemoAmplitudeParams.PACKAGE, String.valueOf(context.getApplicationInfo().packageName));
                    userProp.put("user_id", RemoAppScope.get(RemoAppKeys.SELFIE_USER_ID));
                    userProp.put(RemoAmplitudeParams.CALLING_USERID, RemoAppScope.get(RemoAppKeys.CALLING_APP_USER_ID));
                    Log.i(LOG_TAG, "User Pros :: "+ userProp.toString());

                    // Without a client the event is dropped after the log line; it is not kept for
                    // later.
                    if (amplitudeClient != null) {
                        amplitudeClient.a(userProp);
                        amplitudeClient.c(RemoAppScope.get(RemoAppKeys.SELFIE_USER_ID));
                        amplitudeClient.a(eventDetails.get(RemoAmplitudeParams.EVENT_ID), jsonEvent);
                    } else {
                        Log.e(LOG_TAG, "Event not logged amplitude not initialized");
                    }
                } catch (Exception e) {
                    // Any exception in the body, such as a JSONException from put or one caused by
                    // a missing app context, ends up here, and the event is lost.
                    Log.e(LOG_TAG, LOG_TAG, e);
                }
            }
        }).start();
    }

}

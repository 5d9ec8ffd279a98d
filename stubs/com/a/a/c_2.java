/*
 * Stand-in for the event tracking client that the app is built against (an outside library,
 * obfuscated). It keeps and logs what it is given: user properties, the user id and each event
 * with its properties.
 */
package com.a.a;

import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class c_2 {
    private static final String TAG = "TrackingClient";

    private final List<String> eventTypes = Collections.synchronizedList(new ArrayList<String>());
    private final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
    private volatile JSONObject userProperties;
    private volatile String userId;

    /** Sets the user properties sent with later events. */
    public void a(JSONObject properties) {
        userProperties = properties;
        Log.i(TAG, "user properties " + properties);
    }

    /** Sets the user id. */
    public void c(String id) {
        userId = id;
        Log.i(TAG, "user id " + id);
    }

    /** Records an event of the given type with its properties. */
    public void a(String eventType, JSONObject properties) {
        eventTypes.add(eventType);
        events.add(properties);
        Log.i(TAG, "event " + eventType + " " + properties);
    }

    /** Records a named payload as an event. */
    public void b(String name, JSONObject payload) {
        a(name, payload);
    }

    public JSONObject getUserProperties() {
        return userProperties;
    }

    public String getUserId() {
        return userId;
    }

    public List<String> getEventTypes() {
        return new ArrayList<>(eventTypes);
    }

    public List<JSONObject> getEvents() {
        return new ArrayList<>(events);
    }
}

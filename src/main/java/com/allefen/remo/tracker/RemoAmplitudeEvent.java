/*
 * Builds one analytics event as a map of string keys to string values, starting from a numeric
 * event id and filled through setters that each write one key from RemoAmplitudeParams and mostly
 * return this for chaining. send hands the event to RemoAmplitudeTracker, which reads the same map
 * on a background thread, adds the source key and forwards it. A later write to a key replaces the
 * earlier value.
 */
package com.allefen.remo.tracker;

import java.util.HashMap;
import java.util.Map;

public class RemoAmplitudeEvent {

    /**
     * This is the object the tracker reads and adds to, not a copy; getEventMap returns it as is.
     */
    Map<String, String> eventMap = new HashMap<String, String>();

    public RemoAmplitudeEvent(int eventId) {
        /** by default put eventId into event map*/
        eventMap.put(RemoAmplitudeParams.EVENT_ID, String.valueOf(eventId));
    }

    /**
     * Stores value without conversion, so a null value stays null, unlike the named setters, where
     * String.valueOf turns a null argument into the text "null".
     */
    public RemoAmplitudeEvent setUserProperty(String key, String value) {
        eventMap.put(key, value);
        return this;
    }

    public RemoAmplitudeEvent setUserProperty(String key, int value) {
        eventMap.put(key, String.valueOf(value));
        return this;
    }

    /**
     * For example, setContextId(161) stores the string "161" under context_id.
     */
    public RemoAmplitudeEvent setContextId(int context_id) {
        eventMap.put(RemoAmplitudeParams.CONTEXT_ID, String.valueOf(context_id));
        return this;
    }

    public RemoAmplitudeEvent setAction(String action) {
        eventMap.put(RemoAmplitudeParams.ACTION, String.valueOf(action));
        return this;
    }

    public RemoAmplitudeEvent setType(String type) {
        eventMap.put(RemoAmplitudeParams.TYPE, String.valueOf(type));
        return this;
    }

    public RemoAmplitudeEvent setName(String name) {
        eventMap.put(RemoAmplitudeParams.NAME, String.valueOf(name));
        return this;
    }

    public RemoAmplitudeEvent setMessage(String message) {
        eventMap.put(RemoAmplitudeParams.MESSAGE, String.valueOf(message));
        return this;
    }

    public RemoAmplitudeEvent setMode(String mode) {
        eventMap.put(RemoAmplitudeParams.MODE, String.valueOf(mode));
        return this;
    }

    public RemoAmplitudeEvent setFilterId(String filterId) {
        eventMap.put(RemoAmplitudeParams.FILTER_ID, String.valueOf(filterId));
        return this;
    }

    public RemoAmplitudeEvent setSource(String source) {
        eventMap.put(RemoAmplitudeParams.SOURCE, String.valueOf(source));
        return this;
    }

    public RemoAmplitudeEvent setState(String state) {
        eventMap.put(RemoAmplitudeParams.STATE, String.valueOf(state));
        return this;
    }

    public Map<String, String> getEventMap() {
        return eventMap;
    }

    /**
     * Sending happens on another thread, so this returns before the event is forwarded.
     */
    public void send() {
        RemoAmplitudeTracker.send(this);
    }

    /**
     * Returns nothing, so it has to end a chain of setters.
     */
    public void setPackageName(String packageName) {
        eventMap.put(RemoAmplitudeParams.PACKAGE, String.valueOf(packageName));
    }

    public void setCallingUserId(String userId) {
        eventMap.put(RemoAmplitudeParams.CALLING_USERID, String.valueOf(userId));
    }

    public RemoAmplitudeEvent setButton(String button) {
        eventMap.put(RemoAmplitudeParams.BUTTON, String.valueOf(button));
        return this;
    }

    public RemoAmplitudeEvent setReferrer(String referrer) {
        eventMap.put(RemoAmplitudeParams.REFERRER, String.valueOf(referrer));
        return this;
    }

    public RemoAmplitudeEvent setResolution(String resolution) {
        eventMap.put(RemoAmplitudeParams.RESOLUTION, String.valueOf(resolution));
        return this;
    }

    public RemoAmplitudeEvent setImageCount(String count) {
        eventMap.put(RemoAmplitudeParams.IMAGE_COUNT, String.valueOf(count));
        return this;
    }
}

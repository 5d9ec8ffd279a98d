/*
 * Builds one insight event as an ordered map of named fields, starting with the creation time in
 * milliseconds, and hands that map to EventRecorder to be queued or sent at once. Each setter
 * stores one field under a fixed name and returns the same event, so calls can be chained. Setting
 * a name again replaces its earlier value but keeps its first position. A static helper turns a
 * retrofit response into an event that carries the status code and the request URL.
 */
package com.allefen.insights.kinesis;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An insight event: named fields set by chained setters, delivered to the cloud by EventRecorder.
 */
public class KinesisEvent {

    /**
     * LinkedHashMap keeps fields in the order they were first set, so the posted JSON lists time
     * first.
     */
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public KinesisEvent() {
        fields.put("time", System.currentTimeMillis());
    }

    /**
     * Calls the no-argument constructor first, so time comes before contextId in the field order.
     */
    public KinesisEvent(int contextId) {
        this();
        setContextId(contextId);
    }

    /**
     * Every setter goes through here; a later call with the same name overwrites the earlier
     * value.
     */
    private KinesisEvent set(String name, Object value) {
        fields.put(name, value);
        return this;
    }

    public KinesisEvent setEventId(int eventId) { return set("eventId", eventId); }
    public KinesisEvent setContextId(int contextId) { return set("contextId", contextId); }
    public KinesisEvent setScreen(String screen) { return set("screen", screen); }
    public KinesisEvent setBrand(String brand) { return set("brand", brand); }
    public KinesisEvent setModel(String model) { return set("model", model); }
    public KinesisEvent setCodesetId(String codesetId) { return set("codesetId", codesetId); }
    public KinesisEvent setBssid(String bssid) { return set("bssid", bssid); }
    public KinesisEvent setSsid(String ssid) { return set("ssid", ssid); }
    public KinesisEvent setDeviceType(int deviceType) { return set("deviceType", deviceType); }
    public KinesisEvent setVersion(String version) { return set("version", version); }
    public KinesisEvent setCommandType(String commandType) { return set("commandType", commandType); }
    public KinesisEvent setSource(String source) { return set("source", source); }
    public KinesisEvent setAction(String action) { return set("action", action); }
    public KinesisEvent setType(String type) { return set("type", type); }
    public KinesisEvent setName(String name) { return set("name", name); }
    public KinesisEvent setMessage(String message) { return set("message", message); }
    public KinesisEvent setDetails(String details) { return set("details", details); }
    public KinesisEvent setItemStates(String itemStates) { return set("itemStates", itemStates); }
    public KinesisEvent setBatteryLevel(int batteryLevel) { return set("batteryLevel", batteryLevel); }
    public KinesisEvent setAudioId(String audioId) { return set("audioId", audioId); }
    public KinesisEvent setAdCacheStatus(String status) { return set("adCacheStatus", status); }

    public KinesisEvent setUserId(String userId) { return set("userId", userId); }
    public KinesisEvent setVideoId(String videoId) { return set("videoId", videoId); }
    public KinesisEvent setVideoTitle(String title) { return set("videoTitle", title); }
    public KinesisEvent setChannelTitle(String title) { return set("channelTitle", title); }
    public KinesisEvent setTags(String tags) { return set("tags", tags); }
    public KinesisEvent setPublishedAt(long publishedAt) { return set("publishedAt", publishedAt); }
    public KinesisEvent setDuration(String duration) { return set("duration", duration); }
    /**
     * BigInteger lets the counts go past the long range; Gson writes them as plain JSON numbers.
     */
    public KinesisEvent setLikeCount(java.math.BigInteger count) { return set("likeCount", count); }
    public KinesisEvent setDislikeCount(java.math.BigInteger count) { return set("dislikeCount", count); }

    /** Marks the event as a video's metadata rather than an app event. */
    public KinesisEvent markAsVideoMetadata() {
        return set("eventType", "video_metadata");
    }

    /**
     * Sets both counts in one call and returns the event from the second set, so chaining
     * continues.
     */
    public KinesisEvent setImageCounts(int imageCount, int personalImageCount) {
        set("imageCount", imageCount);
        return set("personalImageCount", personalImageCount);
    }

    /** Records a cloud response under the given event id: its code and URL. */
    public static void trackResponse(retrofit2.Response<?> response, int eventId) {
        // A null response records nothing. Otherwise the message holds the HTTP status as text,
        // e.g. "404", and details holds the full URL of the request behind the raw OkHttp
        // response.
        if (response != null) {
            new KinesisEvent().setEventId(eventId).setMessage(String.valueOf(response.code()))
                    .setDetails(response.raw().request().url().toString()).send();
        }
    }

    /**
     * Returns the live map, not a copy; the recorder queues this same map object, so fields set
     * after send still change what is posted if they are set before the batch is serialized.
     */
    public Map<String, Object> getFields() {
        return fields;
    }

    /** Queues the event; the recorder sends its queue shortly. */
    public void send() {
        EventRecorder.getInstance().record(this, false);
    }

    /** Sends the event, and whatever is queued, at once. */
    public void sendNow() {
        // The event is still added to the shared queue first, so the immediate flush posts it
        // together with any events already waiting.
        EventRecorder.getInstance().record(this, true);
    }
}

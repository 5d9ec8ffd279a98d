package com.allefen.insights.kinesis;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An insight event: named fields set by chained setters, delivered to the cloud by EventRecorder.
 */
public class KinesisEvent {

    private final Map<String, Object> fields = new LinkedHashMap<>();

    public KinesisEvent() {
        fields.put("time", System.currentTimeMillis());
    }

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

    public Map<String, Object> getFields() {
        return fields;
    }

    /** Queues the event; the recorder sends its queue shortly. */
    public void send() {
        EventRecorder.getInstance().record(this, false);
    }

    /** Sends the event, and whatever is queued, at once. */
    public void sendNow() {
        EventRecorder.getInstance().record(this, true);
    }
}

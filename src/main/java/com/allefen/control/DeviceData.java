package com.allefen.control;

import java.util.UUID;

/**
 * How a device was found and is reached: its connection type (CONNECTION_IR or CONNECTION_IP) and
 * the source that found it.
 */
public class DeviceData {
    public static final int CONNECTION_IR = 0;
    public static final int CONNECTION_IP = 1;

    private final String id = UUID.randomUUID().toString();
    private final int connectionType;
    private final String source;

    public DeviceData(int connectionType, String source) {
        this.connectionType = connectionType;
        this.source = source;
    }

    public String getId() {
        return id;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public String getSource() {
        return source;
    }
}

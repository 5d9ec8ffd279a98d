/*
 * Holds the fixed facts of one controlled device: its int type code, brand, codeset, model,
 * network address and DeviceData. All of them are set once by the constructor and read through
 * getters.
 */
package com.allefen.control;

/**
 * A device the app controls: its type (1 TV, 2 set-top box, 3 DVD, 4 Blu-ray, 5 AV receiver,
 * 6 streaming player, ...), brand, codeset, model and address.
 */
public class Device {
    private final int type;
    private final String brandName;
    private final int codesetId;
    private final String modelNumber;
    private final String ip;
    private final int port;
    /**
     * The DeviceData gives the connection type and the source that found the device; it is stored
     * as passed.
     */
    private final DeviceData data;

    /**
     * Device does not override equals, so list lookups such as contains in
     * DeviceRegistry.getDevices match only the same object, not another device with equal fields.
     */
    public Device(int type, String brandName, int codesetId, String modelNumber, String ip, int port, DeviceData data) {
        this.type = type;
        this.brandName = brandName;
        this.codesetId = codesetId;
        this.modelNumber = modelNumber;
        this.ip = ip;
        this.port = port;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public String getBrandName() {
        return brandName;
    }

    public int getCodesetId() {
        return codesetId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public DeviceData getData() {
        return data;
    }
}

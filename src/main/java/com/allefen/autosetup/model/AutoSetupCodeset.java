/*
 * Holds one immutable codeset record that Gson can map to and from JSON, with the brand, model,
 * device type, control identifiers, provider, and optional address and origin details. Every field
 * is final and is assigned only by the twelve-argument constructor. The seven-argument constructor
 * delegates to it with nulls, and the class has getters but no setters. JSON keys such as
 * "modelname", "controlid" and "serviceprovider" map through SerializedName; unannotated fields
 * use their own field names under Gson's default naming.
 */
package com.allefen.autosetup.model;

import com.google.gson.annotations.SerializedName;

public class AutoSetupCodeset {
    private final String brand;
    private final String manufacturer;
    @SerializedName("modelname")
    private final String modelName;
    private final String description;
    @SerializedName("devicetype")
    private final int deviceType;
    @SerializedName("controlid")
    private final String codesetId;
    @SerializedName("controltype")
    private final String controlType;
    @SerializedName("serviceprovider")
    private final AutoSetupProvider provider;
    @SerializedName("remotecontrolpath")
    private final String remoteControlPath;

    /**
     * ip, port and source have no SerializedName, so their JSON keys are the plain field names
     * "ip", "port" and "source".
     */
    private final String ip;
    private final String port;

    private final String source;

    /**
     * Short form that leaves manufacturer, remoteControlPath, ip, port and source null, so the
     * matching getters return null for objects built this way.
     */
    public AutoSetupCodeset(String brand, String modelName, String description, int deviceType, String codesetId, String controlType, AutoSetupProvider provider) {
        this(brand, null, modelName, description, deviceType, codesetId, controlType, provider, null, null, null, null);
    }

    /**
     * Canonical constructor that every instance passes through; it stores each argument as given,
     * with no null checks or parsing.
     */
    public AutoSetupCodeset(String brand, String manufacturer, String modelName, String description, int deviceType, String codesetId, String controlType, AutoSetupProvider provider, String remoteControlPath, String ip, String port, String source) {
        this.brand             = brand;
        this.manufacturer      = manufacturer;
        this.modelName         = modelName;
        this.description       = description;
        this.deviceType        = deviceType;
        this.codesetId         = codesetId;
        this.controlType       = controlType;
        this.provider          = provider;
        this.remoteControlPath = remoteControlPath;

        this.ip = ip;
        this.port = port;
        this.source = source;
    }

    public String getBrand() {
        return brand;
    }

    public String getModelName() {
        return modelName;
    }

    public String getDescription() {
        return description;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getCodesetId() {
        return codesetId;
    }

    public String getControlType() {
        return controlType;
    }

    public AutoSetupProvider getProvider() {
        return provider;
    }

    public String getRemoteControlPath() {
        return remoteControlPath;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getSource() {
        return source;
    }
}

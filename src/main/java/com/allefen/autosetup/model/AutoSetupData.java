/*
 * Describes a discovered device by brand, model and description, plus any address, discovery
 * source, TXT record and descriptive details known about it. The constructors form chains: the
 * four-argument base sets the final trio and friendlyName; the five-argument form sets source and
 * txtRecord instead; the wider forms call these and then add ip, port, deviceType, manufacturer or
 * the transient detail fields. Any field a chosen constructor skips stays null until a setter
 * fills it. Gson writes only the non-transient fields, so the ten detail fields exist only in
 * memory.
 */
package com.allefen.autosetup.model;

import com.google.gson.annotations.SerializedName;

public class AutoSetupData {
    /**
     * brand, modelName and description are final and have no setters, so they are fixed at
     * construction.
     */
    private final String brand;
    @SerializedName("modelname")
    private final String modelName;
    private final String description;
    /**
     * friendlyName is not final, so it can be assigned after construction; the five- and
     * seven-argument constructors leave it null.
     */
    private String friendlyName;

    private String source;
    @SerializedName("txtrecord")
    private String txtRecord;

    private String ip;
    private String port;
    private String deviceType;
    private String manufacturer;

    /**
     * Gson skips transient fields in both directions, so these are null after a JSON round trip.
     * Only the sixteen-argument constructor sets them, and they have no setters.
     */
    private transient String modelNumber;
    private transient String serialNumber;
    private transient String udn;
    private transient String compatibleId;
    private transient String deviceCategory;
    private transient String modelId;
    private transient String hardwareId;
    private transient String manufacturerUrl;
    private transient String modelUrl;
    private transient String pnpxDevCategory;

    /**
     * Base constructor; source, txtRecord, ip, port, deviceType and manufacturer stay null until a
     * setter fills them.
     */
    public AutoSetupData(String brand, String modelName, String description, String friendlyName) {
        this.brand = brand;
        this.modelName = modelName;
        this.description = description;
        this.friendlyName = friendlyName;
    }

    public AutoSetupData(String brand, String modelName, String description, String friendlyName, String ip, String port) {
        this(brand, modelName, description, friendlyName);
        this.ip = ip;
        this.port = port;
    }

    /**
     * Does not chain to the base constructor, so friendlyName stays null here.
     */
    public AutoSetupData(String brand, String modelName, String description, String source, String txtRecord) {
        this.brand       = brand;
        this.modelName   = modelName;
        this.description = description;
        this.source      = source;
        this.txtRecord  = txtRecord;
    }

    public AutoSetupData(String brand, String modelName, String description, String source, String ip, String port, String txtRecord) {
        this(brand, modelName, description, source, txtRecord);
        this.ip = ip;
        this.port = port;
    }

    /**
     * Chains through the seven-argument form to the five-argument one, then adds three fields.
     * Source precedes deviceType, friendlyName and manufacturer, while ip and port come just
     * before txtRecord. All parameters are String, so swapped arguments still compile.
     */
    public AutoSetupData(String brand, String modelName, String description, String source, String deviceType, String friendlyName, String manufacturer, String ip, String port, String txtRecord) {
        this(brand, modelName, description, source, ip, port, txtRecord);
        this.deviceType = deviceType;
        this.friendlyName = friendlyName;
        this.manufacturer = manufacturer;
    }

    /**
     * Chains to the base constructor, so source, txtRecord, deviceType and manufacturer stay null.
     * This is the only path that sets the transient detail fields.
     */
    public AutoSetupData(String brand, String modelName, String description,
                         String friendlyName, String ip, String port,
                         String modelNumber, String serialNumber,
                         String udn, String compatibleId,
                         String deviceCategory, String modelId,
                         String hardwareId, String manufacturerUrl,
                         String modelUrl, String pnpxDevCategory) {

        this(brand, modelName, description, friendlyName);
        this.ip = ip;
        this.port = port;

        this.modelNumber     = modelNumber;
        this.serialNumber    = serialNumber;
        this.udn             = udn;
        this.compatibleId    = compatibleId;
        this.deviceCategory  = deviceCategory;
        this.modelId         = modelId;
        this.hardwareId      = hardwareId;
        this.manufacturerUrl = manufacturerUrl;
        this.modelUrl        = modelUrl;
        this.pnpxDevCategory = pnpxDevCategory;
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

    public String getTxtRecord() {
        return txtRecord;
    }

    public String getSource() {
        return source;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * Setters exist only for fields that are neither final nor transient, so code can enrich a
     * record after discovery.
     */
    public void setSource(String source) {
        this.source = source;
    }

    public void setTxtRecord(String txtRecord) {
        this.txtRecord = txtRecord;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    /**
     * These getters return null unless the sixteen-argument constructor built the object.
     */
    public String getModelNumber() {
        return modelNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getUdn() {
        return udn;
    }

    public String getCompatibleId() {
        return compatibleId;
    }

    public String getDeviceCategory() {
        return deviceCategory;
    }

    public String getModelId() {
        return modelId;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public String getManufacturerUrl() {
        return manufacturerUrl;
    }

    public String getModelUrl() {
        return modelUrl;
    }

    public String getPnpxDevCategory() {
        return pnpxDevCategory;
    }
}

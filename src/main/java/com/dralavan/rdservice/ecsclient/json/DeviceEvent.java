/*
 * Gson data class for one device-side event, listed in TelemetryPost.deviceEvents. It carries
 * identifiers, event content, location, versions, a signature and timestamps under fixed JSON
 * keys.
 */
package com.dralavan.rdservice.ecsclient.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceEvent {

    @SerializedName("complianceLevel")
    @Expose
    private String complianceLevel;
    @SerializedName("deviceCode")
    @Expose
    private String deviceCode;
    @SerializedName("eventData")
    @Expose
    private String eventData;
    @SerializedName("eventId")
    @Expose
    private String eventId;
    /**
     * The JSON key is "eventSouce" exactly as written. Correcting the spelling in the annotation
     * changes the wire format; renaming only the field does not.
     */
    @SerializedName("eventSouce")
    @Expose
    private String eventSouce;
    /**
     * Integer tops out at 2147483647, so epoch seconds fit, but epoch milliseconds make Gson fail
     * when parsing. DeviceCommand and HostCommand use Long for their timestamp.
     */
    @SerializedName("eventTimestamp")
    @Expose
    private Integer eventTimestamp;
    @SerializedName("eventType")
    @Expose
    private String eventType;
    /**
     * Stored as an opaque string; no format is parsed or checked here.
     */
    @SerializedName("geolocation")
    @Expose
    private String geolocation;
    @SerializedName("modelId")
    @Expose
    private String modelId;
    @SerializedName("rdServiceVersion")
    @Expose
    private String rdServiceVersion;
    @SerializedName("signature")
    @Expose
    private String signature;
    /**
     * Same key name as in TelemetryPost and TelemetryResponse.
     */
    @SerializedName("tenantPublicKeyId")
    @Expose
    private String tenantPublicKeyId;
    /**
     * Integer, with the same range limit as eventTimestamp.
     */
    @SerializedName("timestamp")
    @Expose
    private Integer timestamp;

    public String getComplianceLevel() {
        return complianceLevel;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getEventData() {
        return eventData;
    }

    public String getEventId() {
        return eventId;
    }

    public String getEventSouce() {
        return eventSouce;
    }

    public Integer getEventTimestamp() {
        return eventTimestamp;
    }

    public String getEventType() {
        return eventType;
    }

    public String getGeolocation() {
        return geolocation;
    }

    public String getModelId() {
        return modelId;
    }

    public String getRdServiceVersion() {
        return rdServiceVersion;
    }

    public String getSignature() {
        return signature;
    }

    public String getTenantPublicKeyId() {
        return tenantPublicKeyId;
    }

    public Integer getTimestamp() {
        return timestamp;
    }

    public void setComplianceLevel(String complianceLevel) {
        this.complianceLevel = complianceLevel;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public void setEventData(String eventData) {
        this.eventData = eventData;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setEventSouce(String eventSouce) {
        this.eventSouce = eventSouce;
    }

    public void setEventTimestamp(Integer eventTimestamp) {
        this.eventTimestamp = eventTimestamp;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setGeolocation(String geolocation) {
        this.geolocation = geolocation;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setRdServiceVersion(String rdServiceVersion) {
        this.rdServiceVersion = rdServiceVersion;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setTenantPublicKeyId(String tenantPublicKeyId) {
        this.tenantPublicKeyId = tenantPublicKeyId;
    }

    public void setTimestamp(Integer timestamp) {
        this.timestamp = timestamp;
    }

}

/*
 * Gson request body for a telemetry upload. It carries host and platform identity, the service
 * version and tenant key id, a list of DeviceEvent items, and the ids of server commands still
 * being processed.
 */
package com.dralavan.rdservice.ecsclient.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TelemetryPost {

    /**
     * Lists start as null, and Gson by default omits null fields when serializing, so an unset
     * list is left out of the JSON rather than sent as an empty array.
     */
    @SerializedName("deviceEvents")
    @Expose
    private List<DeviceEvent> deviceEvents = null;
    @SerializedName("hostId")
    @Expose
    private String hostId;
    /**
     * Held as strings, the same type as commandId in DeviceCommand and HostCommand.
     */
    @SerializedName("inProcessServerCommandIds")
    @Expose
    private List<String> inProcessServerCommandIds = null;
    @SerializedName("platform")
    @Expose
    private String platform;
    @SerializedName("platformVersion")
    @Expose
    private String platformVersion;
    /**
     * Same key as DeviceEvent.rdServiceVersion, but here it describes the whole post rather than
     * one event.
     */
    @SerializedName("rdServiceVersion")
    @Expose
    private String rdServiceVersion;
    @SerializedName("tenantPublicKeyId")
    @Expose
    private String tenantPublicKeyId;

    public List<DeviceEvent> getDeviceEvents() {
        return deviceEvents;
    }

    public String getHostId() {
        return hostId;
    }

    public List<String> getInProcessServerCommandIds() {
        return inProcessServerCommandIds;
    }

    public String getPlatform() {
        return platform;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public String getRdServiceVersion() {
        return rdServiceVersion;
    }

    public String getTenantPublicKeyId() {
        return tenantPublicKeyId;
    }

    public void setDeviceEvents(List<DeviceEvent> deviceEvents) {
        this.deviceEvents = deviceEvents;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setInProcessServerCommandIds(List<String> inProcessServerCommandIds) {
        this.inProcessServerCommandIds = inProcessServerCommandIds;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    public void setRdServiceVersion(String rdServiceVersion) {
        this.rdServiceVersion = rdServiceVersion;
    }

    public void setTenantPublicKeyId(String tenantPublicKeyId) {
        this.tenantPublicKeyId = tenantPublicKeyId;
    }

}

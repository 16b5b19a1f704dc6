/*
 * Gson model of the telemetry reply: lists of DeviceCommand and HostCommand entries, the ids of
 * received events, an errors object and a server timestamp. It repeats TelemetryPost's keys, but
 * those echoed fields are typed Object, so they accept whatever JSON value or null the reply
 * holds.
 */
package com.dralavan.rdservice.ecsclient.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TelemetryResponse {

    /**
     * Null, not empty, when the reply omits the key, so code that iterates it needs a null check.
     */
    @SerializedName("deviceCommands")
    @Expose
    private List<DeviceCommand> deviceCommands = null;
    /**
     * Object fields get Gson's generic mapping: strings stay String, numbers become Double, arrays
     * become lists and objects become maps.
     */
    @SerializedName("deviceEvents")
    @Expose
    private Object deviceEvents;
    @SerializedName("errors")
    @Expose
    private Errors_ errors;
    @SerializedName("hostCommands")
    @Expose
    private List<HostCommand> hostCommands = null;
    @SerializedName("hostId")
    @Expose
    private Object hostId;
    @SerializedName("inProcessServerCommandIds")
    @Expose
    private Object inProcessServerCommandIds;
    @SerializedName("platform")
    @Expose
    private Object platform;
    @SerializedName("platformVersion")
    @Expose
    private Object platformVersion;
    @SerializedName("rdServiceVersion")
    @Expose
    private Object rdServiceVersion;
    /**
     * String ids, the same type as DeviceEvent.eventId.
     */
    @SerializedName("receivedEventIds")
    @Expose
    private List<String> receivedEventIds = null;
    @SerializedName("tenantPublicKeyId")
    @Expose
    private Object tenantPublicKeyId;
    /**
     * Long, so millisecond epoch values fit.
     */
    @SerializedName("timestamp")
    @Expose
    private Long timestamp;

    public List<DeviceCommand> getDeviceCommands() {
        return deviceCommands;
    }

    public Object getDeviceEvents() {
        return deviceEvents;
    }

    public Errors_ getErrors() {
        return errors;
    }

    public List<HostCommand> getHostCommands() {
        return hostCommands;
    }

    public Object getHostId() {
        return hostId;
    }

    public Object getInProcessServerCommandIds() {
        return inProcessServerCommandIds;
    }

    public Object getPlatform() {
        return platform;
    }

    public Object getPlatformVersion() {
        return platformVersion;
    }

    public Object getRdServiceVersion() {
        return rdServiceVersion;
    }

    public List<String> getReceivedEventIds() {
        return receivedEventIds;
    }

    public Object getTenantPublicKeyId() {
        return tenantPublicKeyId;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setDeviceCommands(List<DeviceCommand> deviceCommands) {
        this.deviceCommands = deviceCommands;
    }

    public void setDeviceEvents(Object deviceEvents) {
        this.deviceEvents = deviceEvents;
    }

    public void setErrors(Errors_ errors) {
        this.errors = errors;
    }

    public void setHostCommands(List<HostCommand> hostCommands) {
        this.hostCommands = hostCommands;
    }

    public void setHostId(Object hostId) {
        this.hostId = hostId;
    }

    public void setInProcessServerCommandIds(Object inProcessServerCommandIds) {
        this.inProcessServerCommandIds = inProcessServerCommandIds;
    }

    public void setPlatform(Object platform) {
        this.platform = platform;
    }

    public void setPlatformVersion(Object platformVersion) {
        this.platformVersion = platformVersion;
    }

    public void setRdServiceVersion(Object rdServiceVersion) {
        this.rdServiceVersion = rdServiceVersion;
    }

    public void setReceivedEventIds(List<String> receivedEventIds) {
        this.receivedEventIds = receivedEventIds;
    }

    public void setTenantPublicKeyId(Object tenantPublicKeyId) {
        this.tenantPublicKeyId = tenantPublicKeyId;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

}

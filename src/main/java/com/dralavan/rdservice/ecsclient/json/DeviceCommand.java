/*
 * Gson data class for one command addressed to a device. Each field is bound to a JSON key by
 * @SerializedName and marked @Expose for Gson instances that include only exposed fields.
 */
package com.dralavan.rdservice.ecsclient.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceCommand {

    /**
     * The annotation string, not the Java field name, fixes the JSON key, so renaming a field
     * leaves the wire format unchanged while editing a key string changes it.
     */
    @SerializedName("command")
    @Expose
    private String command;
    @SerializedName("commandData")
    @Expose
    private String commandData;
    @SerializedName("commandId")
    @Expose
    private String commandId;
    @SerializedName("deviceCode")
    @Expose
    private String deviceCode;
    /**
     * Declared as Object, so Gson fills it with whatever JSON shape arrives: a String, Double,
     * Boolean, list or map.
     */
    @SerializedName("encSessionKey")
    @Expose
    private Object encSessionKey;
    @SerializedName("errors")
    @Expose
    private Errors errors;
    @SerializedName("modelId")
    @Expose
    private String modelId;
    /**
     * Boxed types stay null when the key is absent from the JSON, rather than defaulting to zero.
     */
    @SerializedName("priority")
    @Expose
    private Integer priority;
    @SerializedName("signature")
    @Expose
    private String signature;
    /**
     * Long holds values beyond 2147483647, such as epoch milliseconds.
     */
    @SerializedName("timestamp")
    @Expose
    private Long timestamp;

    public String getCommand() {
        return command;
    }

    public String getCommandData() {
        return commandData;
    }

    public String getCommandId() {
        return commandId;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public Object getEncSessionKey() {
        return encSessionKey;
    }

    public Errors getErrors() {
        return errors;
    }

    public String getModelId() {
        return modelId;
    }

    public Integer getPriority() {
        return priority;
    }

    public String getSignature() {
        return signature;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setCommandData(String commandData) {
        this.commandData = commandData;
    }

    public void setCommandId(String commandId) {
        this.commandId = commandId;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public void setEncSessionKey(Object encSessionKey) {
        this.encSessionKey = encSessionKey;
    }

    public void setErrors(Errors errors) {
        this.errors = errors;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

}

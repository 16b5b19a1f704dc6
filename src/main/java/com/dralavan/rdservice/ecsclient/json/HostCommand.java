/*
 * Gson data class for one command aimed at the host. Unlike DeviceCommand it has no device code,
 * model or session key fields, and its errors use the Errors__ type.
 */
package com.dralavan.rdservice.ecsclient.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HostCommand {

    @SerializedName("command")
    @Expose
    private String command;
    @SerializedName("commandData")
    @Expose
    private String commandData;
    @SerializedName("commandId")
    @Expose
    private String commandId;
    @SerializedName("errors")
    @Expose
    private Errors__ errors;
    /**
     * Boxed, so it is null rather than zero when the JSON omits it.
     */
    @SerializedName("priority")
    @Expose
    private Integer priority;
    @SerializedName("signature")
    @Expose
    private String signature;
    /**
     * Long like DeviceCommand's timestamp, so millisecond values fit.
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

    public Errors__ getErrors() {
        return errors;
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

    public void setErrors(Errors__ errors) {
        this.errors = errors;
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

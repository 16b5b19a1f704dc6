/*
 * Mutable bean of string fields plus a nested DeviceInfo, filled one field at a time through
 * setters and read back through getters. It declares no constructor, so every field stays null
 * until its setter runs. Nothing here links the error fields to the data fields, so any mix of
 * them can be set at once.
 */
package com.dralavan.rdservice.ecsclient.models;

public class EncryptedDataContainer {
    private String certificateIdentifier;
    /**
     * Holds the reference passed to setDeviceInfo; DeviceInfo has no setters, so changing device
     * details means setting a new instance.
     */
    private DeviceInfo deviceInfo;
    private String encryptedHMAC;
    private String encryptedPid;
    private String errorCode;
    private String errorInfo;
    private String minutiae;
    /**
     * The timestamp is kept as a plain string and its format is not checked here.
     */
    private String pidTimeStamp;
    private String qScore;
    private String sessionKey;
    private String signature;

    public String getCertificateIdentifier() {
        return certificateIdentifier;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public String getEncryptedHMAC() {
        return encryptedHMAC;
    }

    public String getEncryptedPid() {
        return encryptedPid;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getMinutiae() {
        return minutiae;
    }

    public String getPidTimeStamp() {
        return pidTimeStamp;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * These accessors keep the field's lowercase q, giving getqScore and setqScore; renaming them
     * changes the method names that callers use.
     */
    public String getqScore() {
        return qScore;
    }

    public void setCertificateIdentifier(String certificateIdentifier) {
        this.certificateIdentifier = certificateIdentifier;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setEncryptedHMAC(String encryptedHMAC) {
        this.encryptedHMAC = encryptedHMAC;
    }

    public void setEncryptedPid(String encryptedPid) {
        this.encryptedPid = encryptedPid;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public void setMinutiae(String minutiae) {
        this.minutiae = minutiae;
    }

    public void setPidTimeStamp(String pidTimeStamp) {
        this.pidTimeStamp = pidTimeStamp;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setqScore(String qScore) {
        this.qScore = qScore;
    }
}

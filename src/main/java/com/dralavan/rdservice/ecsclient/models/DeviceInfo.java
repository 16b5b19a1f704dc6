/*
 * Plain holder of seven device strings, set once through the constructor and read back through
 * getters; EncryptedDataContainer carries one as its deviceInfo.
 */
package com.dralavan.rdservice.ecsclient.models;

public class DeviceInfo {

    private String dpid;
    private String rdsid;
    private String rdsver;
    private String dc;
    private String mi;
    private String mc;
    private String deviceSerialNumber;

    /**
     * Arguments are taken in field order and stored as given, null included; there are no setters,
     * so a changed value needs a new instance.
     */
    public DeviceInfo(String dpid, String rdsid, String rdsver, String dc, String mi, String mc, String deviceSerialNumber) {
        this.dpid = dpid;
        this.rdsid = rdsid;
        this.rdsver = rdsver;
        this.dc = dc;
        this.mi = mi;
        this.mc = mc;
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public String getDc() {
        return dc;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public String getDpid() {
        return dpid;
    }

    public String getMc() {
        return mc;
    }

    public String getMi() {
        return mi;
    }

    public String getRdsid() {
        return rdsid;
    }

    public String getRdsver() {
        return rdsver;
    }
}

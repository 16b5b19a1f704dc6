/*
 * Simple XML model of a root element named Pid. The attributes ts and ver are required, wadh is
 * optional, and the Pv, Bios and Demo children may each be absent. The empty constructor serves
 * the framework when it reads XML, the full constructor fills every field for writing, and the
 * getters expose each part.
 */
package com.dralavan.rdservice.ecsclient.models;

import com.dralavan.rdservice.models.PidDemoOptionInfo;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Pid")
public class PidDataContainer {

    @Attribute
    private String ts;

    @Attribute
    private String ver;

    /**
     * required=false lets wadh be missing from the XML and null here; ts and ver keep the
     * annotation's required default.
     */
    @Attribute(required = false)
    private String wadh;

    @Element(name = "Pv", required = false)
    private OtpDataContainer otpDataContainer;

    @Element(name = "Bios", required = false)
    private BiosDataContainer biosDataContainer;


    @Element(name = "Demo", required = false)
    private PidDemoOptionInfo pidDemoOptionInfo;

    public PidDataContainer() {
    }

    public PidDataContainer(String ts, String ver, String wadh, OtpDataContainer otpDataContainer, BiosDataContainer biosDataContainer, PidDemoOptionInfo pidDemoOptionInfo) {
        this.ts = ts;
        this.ver = ver;
        this.wadh = wadh;
        this.otpDataContainer = otpDataContainer;
        this.biosDataContainer = biosDataContainer;
        this.pidDemoOptionInfo = pidDemoOptionInfo;
    }

    public BiosDataContainer getBiosDataContainer() {
        return biosDataContainer;
    }

    public OtpDataContainer getOtpDataContainer() {
        return otpDataContainer;
    }

    public PidDemoOptionInfo getPidDemoOptionInfo() {
        return pidDemoOptionInfo;
    }

    public String getTs() {
        return ts;
    }

    public String getVer() {
        return ver;
    }

    public String getWadh() {
        return wadh;
    }
}

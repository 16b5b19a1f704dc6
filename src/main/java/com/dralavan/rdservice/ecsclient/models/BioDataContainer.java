/*
 * Simple XML model of one element with attributes type, posh and bs and with biometric as its
 * text; BiosDataContainer lists these under the entry name Bio.
 */
package com.dralavan.rdservice.ecsclient.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

public class BioDataContainer {

    @Attribute
    private String type;

    @Attribute
    private String posh;

    @Attribute
    private String bs;

    @Text
    private String biometric;

    /**
     * The empty constructor lets the framework build an instance when it reads XML.
     */
    public BioDataContainer() {
    }

    public BioDataContainer(String type, String posh, String bs, String biometric) {
        this.type = type;
        this.posh = posh;
        this.bs = bs;
        this.biometric = biometric;
    }


    public String getBiometric() {
        return biometric;
    }

    public String getBs() {
        return bs;
    }

    public String getPosh() {
        return posh;
    }

    public String getType() {
        return type;
    }
}

/*
 * Simple XML model holding the dih attribute and a list of BioDataContainer entries;
 * PidDataContainer embeds it as its Bios element.
 */
package com.dralavan.rdservice.ecsclient.models;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class BiosDataContainer {

    @Attribute
    private String dih;

    /**
     * With inline set, each entry is written as a Bio child directly inside this element, with no
     * wrapping list element.
     */
    @ElementList(inline = true, entry = "Bio")
    private List<BioDataContainer> bioDataContainerList;

    public BiosDataContainer() {
    }

    public BiosDataContainer(String dih, List<BioDataContainer> bioDataContainerList) {
        this.dih = dih;
        this.bioDataContainerList = bioDataContainerList;
    }

    public List<BioDataContainer> getBioDataContainerList() {
        return bioDataContainerList;
    }

    public String getDih() {
        return dih;
    }

}

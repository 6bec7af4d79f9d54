/*
 * Plain bean for one link between a station and a time offset, which JAXB reads through its getter
 * and setter pairs.
 */
package com.garribex.linkedvideo;

import javax.xml.bind.annotation.XmlTransient;

public class StationTimeLink {

    @XmlTransient
    private String stationFileName;
    @XmlTransient
    private int stationID;
    @XmlTransient
    private int duration;
    @XmlTransient
    private int AGGstationID;

    public int getAGGstationID() {
        return AGGstationID;
    }

    public void setAGGstationID(int AGGstationID) {
        this.AGGstationID = AGGstationID;
    }

    /**
     * JAXB needs this no-argument constructor. Its defaults mark an unset link: IDs of -1, an
     * empty file name and zero duration.
     */
    public StationTimeLink() {
        this.stationFileName = "";
        this.stationID = -1;
        this.AGGstationID = -1;
        this.duration = 0;
    }

    /**
     * AGGstationID comes third in the arguments, before duration, which is the reverse of the
     * field order.
     */
    public StationTimeLink(String stationFileName, int stationID, int aggstationID, int duration) {
        this.stationFileName = stationFileName;
        this.stationID = stationID;
        this.duration = duration;
        this.AGGstationID = aggstationID;
    }

    public String getStationFileName() {
        return stationFileName;
    }

    public void setStationFileName(String stationFileName) {
        this.stationFileName = stationFileName;
    }

    public int getStationID() {
        return stationID;
    }

    public void setStationID(int stationID) {
        this.stationID = stationID;
    }

    /**
     * LinkedVideo's station lookups compare this against the playback time in seconds.
     */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}

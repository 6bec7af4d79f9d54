package com.garribex.cavelib.aggregator;

/**
 * Source of an aggregated station: its ID in the member project and that project's name.
 */
public class StationIDLink {

    public int ID = -1;
    public String projectName = "";

    public StationIDLink() {
    }

    public StationIDLink(int ID, String projectName) {
        this.ID = ID;
        this.projectName = projectName;
    }
}

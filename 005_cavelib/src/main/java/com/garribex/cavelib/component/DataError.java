package com.garribex.cavelib.component;

/**
 * One incoherence found in the survey data: a message and the ID of the station concerned.
 */
public final class DataError {

    private final String message;
    private final int stationID;

    public DataError(String message, int stationID) {
        this.message = message;
        this.stationID = stationID;
    }

    public int getStationID() {
        return stationID;
    }
}

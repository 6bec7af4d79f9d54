package com.garribex.cavelib.api;

/**
 * A computed station as plugins see it.
 */
public interface StationInterface {

    double getLongitude();

    double getLatitude();

    double getAbsoluteElevation();

    double getRelativeElevation();

    int getID();

    String getSection();

    String getComment();
}

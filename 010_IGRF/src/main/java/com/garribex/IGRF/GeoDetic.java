package com.garribex.IGRF;

public class GeoDetic {

    /**
     * GeoDetic for geodetic conformation
     * @param colatitude
     * @param alt
     */
    public GeoDetic(double colatitude, double alt) {
        this.colatitude = colatitude;
        this.alt = alt;
    }

    private double colatitude;
    private double alt;

    /**
     * @return double
     */
    public double getColatitude() {
        return colatitude;
    }

    /**
     * @return double
     */
    public double getAlt() {
        return alt;
    }
}

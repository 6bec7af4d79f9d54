package com.garribex.IGRF;

public class GeoCentric {

    /**
     * GeoCenter used for geodetic conversion
     * 
     * @param gccolat
     * @param d
     * @param r
     */
    public GeoCentric(double gccolat, double d, double r) {
        this.gccolat = gccolat;
        this.d = d;
        this.r = r;
    }

    double gccolat;
    double d;
    double r;

    /**
     * @return double
     */
    public double getGccolat() {
        return gccolat;
    }

    /**
     * @return double
     */
    public double getD() {
        return d;
    }

    /**
     * @return double
     */
    public double getR() {
        return r;
    }
}

/*
 * Immutable point holding latitude, longitude and altitude; the no-argument and two-argument
 * constructors leave altitude at zero.
 */
package com.garribex.types;

// A location is a point on Earth with coordinate an altitude
public final class Location {

    public final double longitude;
    public final double latitude;
    private final double altitude;

    public Location(){
        longitude = 0;
        latitude = 0;
        altitude = 0;
    }

    /**
     * Arguments are latitude first, then longitude, the reverse of the field order.
     */
    public Location(double Latitude, double Longitude, double Altitude){
        this.longitude = Longitude;
        this.latitude = Latitude;
        this.altitude = Altitude;
    }

    public Location(double Latitude, double Longitude){
        this.longitude = Longitude;
        this.latitude = Latitude;
        this.altitude = 0;
    }

    public double getLongitude()  {
        return longitude;
    }

    public double getLatitude()  {
        return latitude;
    }

    public double getAltitude()  {
        return altitude;
    }

    /**
     * An overload, not Object.equals, so hash-based collections ignore it; all three values must
     * be exactly equal, and a null argument throws.
     */
    Boolean equals(Location location){
        return this.longitude == location.longitude && this.latitude == location.latitude && this.altitude == location.altitude;
    }
}

/*
 * An immutable cache key made of latitude, longitude, altitude and year. equals compares all four
 * fields exactly, and hashCode hashes the same four, so two keys match only for identical values.
 */
package com.garribex.IGRF;

import java.util.Objects;

/**
 * The key of the declination cache: a place and a year.
 */
public final class DeclinationCorrection {
    final double lat;
    final double lon;
    final double alt;
    final int year;

    public DeclinationCorrection(double lat, double lon, double alt, int year) {
        this.lat = lat;
        this.lon = lon;
        this.alt = alt;
        this.year = year;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DeclinationCorrection)) {
            return false;
        }
        DeclinationCorrection other = (DeclinationCorrection) o;
        // Doubles are compared with ==, so 44.5 and 44.5000001 are different keys, and callers
        // must pass exactly the same values to find a cached entry.
        return lat == other.lat && lon == other.lon && alt == other.alt && year == other.year;
    }

    @Override
    public int hashCode() {
        return Objects.hash(lat, lon, alt, year);
    }
}

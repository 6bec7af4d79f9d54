/*
 * Converts between WGS84 geographic coordinates and UTM through proj4j. A shared factory and WGS84
 * system are used, and a UTM system is built from zone and hemisphere on every call. ToUTM derives
 * the zone and hemisphere from the point itself; ToLatLon takes them from the caller. Both methods
 * put longitude in x and latitude in y.
 */
package com.garribex.cavelib.utils;

import javafx.geometry.Point2D;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * WGS84 latitude/longitude to and from UTM (standard 6° zones, false northing 10 000 km south).
 */
public final class GeoUTMConverter {

    private static final CRSFactory CRS_FACTORY = new CRSFactory();
    /**
     * proj4's longlat system orders coordinates longitude first, latitude second.
     */
    private static final CoordinateReferenceSystem WGS84 = CRS_FACTORY.createFromParameters("WGS84", "+proj=longlat +datum=WGS84");

    private GeoUTMConverter() {
    }

    private static CoordinateReferenceSystem utm(int zone, Hemisphere hemisphere) {
        // The +south flag selects the southern hemisphere's false northing.
        return CRS_FACTORY.createFromParameters("UTM", "+proj=utm +zone=" + zone + " +datum=WGS84" + (hemisphere == Hemisphere.Southern ? " +south" : ""));
    }

    /** @return x = easting, y = northing, in the zone and hemisphere of the point. */
    public static Point2D ToUTM(double latitude, double longitude) {
        // Longitude -87 gives floor(93 / 6) = 15, which is zone 16. Longitude 180 gives 60 % 60 =
        // 0, which wraps to zone 1. A latitude of exactly 0 counts as northern.
        CoordinateReferenceSystem utm = utm((int) Math.floor((longitude + 180) / 6) % 60 + 1, latitude < 0 ? Hemisphere.Southern : Hemisphere.Northern);
        // ProjCoordinate takes x = longitude and y = latitude, matching the WGS84 axis order.
        ProjCoordinate p = new CoordinateTransformFactory().createTransform(WGS84, utm).transform(new ProjCoordinate(longitude, latitude), new ProjCoordinate());
        return new Point2D(p.x, p.y);
    }

    /** @return x = longitude, y = latitude. */
    public static Point2D ToLatLon(double easting, double northing, int utmZone, Hemisphere hemisphere) {
        ProjCoordinate p = new CoordinateTransformFactory().createTransform(utm(utmZone, hemisphere), WGS84).transform(new ProjCoordinate(easting, northing), new ProjCoordinate());
        return new Point2D(p.x, p.y);
    }
}

/*
 * Tag names the overlay loaders search for in parsed KML: line strings, ground overlays,
 * placemarks and points.
 */
package com.garribex.overlay;

public class KMLConstant {

    public static final String LINE_STRING = "LineString";
    public static final String GOUND_OVERLAY = "GroundOverlay";
    public static final String PLACEMARK_POINT = "Point";
    public static final String PLACEMARK = "Placemark";


}

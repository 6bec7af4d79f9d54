/*
 * Library-wide constants: unit definitions and meter/foot factors, sentinel IDs, spline and 3D
 * radius tolerances, a CSV separator and a preset color list.
 */
package com.garribex.cavelib;

import com.garribex.types.Unit;

public final class Constant {

    public final static String[] PREDEFINED_COLOR = new String[]{"#777777", "#FF0000", "#00FF00", "#0000FF", "#FFFF00", "#FF00FF", "#00FFFF"};

    /**
     * Marks an absent from-station or closure target; CaveSurvey leaves links equal to it
     * unchanged when renumbering and skips them when checking.
     */
    public final static int NOT_DEFINED = -1;
    public final static double CONVERT_FT_M = 0.3048;
    public final static double CONVERT_M_FT = 3.28083989;
    public final static Unit METERUNIT = new Unit("Meter", "m");
    public final static Unit FEETUNIT = new Unit("Feet", "ft");

    public final static double SPLINE_TENSION = 0.5;
    public final static double SPLINE_TOLERANCE_PERCENT = 1;
    public final static double SPLINE_TOLERANCE = 0.005;

    public final static double MINRADIUS3D = 0.10;
    public final static double MIN_DISTANCE_WALL = 0.1;
    public final static String CSVSEPARATOR = ",";


    public final static int STATION_NOTFOUND = -1;
    public final static double TOLERANCE_AUTOCORRECT = 0.05;
    public final static double MINIMALRADIUS = 0.01;

}

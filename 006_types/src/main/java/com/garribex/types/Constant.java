/*
 * Shared constants: a station limit, public profiling switches that other code may flip at run
 * time, meter and feet units with their factors, and file-location names.
 */
package com.garribex.types;

import java.io.File;

public class Constant {
    public static final int MAX_STATIONS = 100000;
    public static boolean PROFILING_CAVELIB = false;
    public static boolean PROFILING_MAPTILE = false;
    public static boolean PROFILING_CORE = false;

    public static final Unit METERUNIT = new Unit("Meter", "m");
    public static final Unit FEETUNIT = new Unit("Feet", "ft");

    public static final double CONVERT_FT_M = 0.3048;
    public static final double CONVERT_M_FT = 3.28083989;


    /**
     * Built once at class load from the user.home property plus the platform separator.
     */
    public static final String ARIANE_ROOT_DIR = System.getProperty("user.home") + File.separator + ".ariane";
    public static final String FILE_SEPARATOR = File.separator;
    public static final String PLUGIN_DIR = "Plugins";
}

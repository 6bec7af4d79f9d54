/*
 * Immutable holder of one station's length, angle and depth, set once in the constructor.
 */
package com.garribex.cavelib.utils;

public final class DataStationFast {
    public final double length;
    public final double angle;
    public final double depth;

    public DataStationFast(double Length, double Angle, double Depth)
    {
        length = Length;
        angle = Angle;
        depth = Depth;
    }
}

/*
 * Fixed sizes, factors, an opacity and a paper name for drawing grips, magnets, selected strokes
 * and constraint spinners, plus a paper unit conversion.
 */
package com.garribex.cavelib.carto;

public class Constant {
    public static final double GRIP_SIZE = 5;
    public static final double MAGNET_SIZE = 6;
    /**
     * 5 times 1.8 is 9.0, and the int cast truncates, so the value is 9.
     */
    public static final double SPLINEGRIP_SIZE = (int) (GRIP_SIZE * 1.8);
    static final double SELECTED_STROKE_FACTOR = 1.2;
    static final double CONSTRAINT_SPINNER_REDUCE_FACTOR = 1.2;
    static final double CONSTRAINT_SPINNER_WIDTH = 75;
    static final double CONSTRAINT_SPINNER_HEIGHT = 23;
    static final double GRIP_OPACITY = 0.9;
    static final String CUSTOMPAPER = "Custom Size";
    // Millimetres per typographic point (25.4 / 72)
    static final double POINTTOMILLI = 0.35277777777777775;
}

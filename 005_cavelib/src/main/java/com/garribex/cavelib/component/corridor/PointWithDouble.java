/*
 * Immutable pairing of a 2D point with a double value, where the point is a public field and the
 * value comes from getValue.
 */
package com.garribex.cavelib.component.corridor;

import javafx.geometry.Point2D;

public final class PointWithDouble {

    public final Point2D point;
    private final double doublevalue;

    public PointWithDouble(Point2D point, double doublevalue) {
        this.point = point;
        this.doublevalue = doublevalue;
    }

    public double getValue() {
        return this.doublevalue;
    }
    
}

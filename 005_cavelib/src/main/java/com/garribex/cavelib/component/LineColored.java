/*
 * A colored segment between two 2D points, with depths at both ends, a start ID, a section name
 * and an ID. Only section and ID stay mutable. The no-arg constructor gives zero points, zero
 * depths, a null section and ID 0.
 */
package com.garribex.cavelib.component;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

public final class LineColored {

    public final int IDStart;
    public final Point2D start, end;
    public final Color color;
    public final double depthStart, depthEnd;
    public String section;
    public int ID;

    public LineColored() {
        start = new Point2D(0, 0);
        end = new Point2D(0, 0);
        // An alpha of 0 makes this default color fully transparent.
        color = new Color(0, 0, 0, 0);
        depthStart = 0;
        depthEnd = 0;
        IDStart = 0;
    }

    public LineColored(int ID, String sectionname, Point2D start, Point2D end, Color color, double depthStart, double depthEnd, int idstart) {
        section = sectionname;
        this.start = start;
        this.end = end;
        this.color = color;
        this.depthStart = depthStart;
        this.depthEnd = depthEnd;
        this.ID = ID;
        IDStart = idstart;
    }

    public int getID() {
        return this.ID;
    }
}

/*
 * A survey station with an ID, a start ID, a 3D position, a name, a section, a locked flag, a
 * correction offset and a color. The no-arg constructor gives ID −1, the origin, empty strings,
 * not locked, a zero correction and a null color. The copy constructor copies references; since
 * Point3D is immutable, later reassigning position on either station does not affect the other.
 */
package com.garribex.cavelib.component;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.paint.Color;

public final class Station {

    public final int IDStation;
    public int IDStart;
    public Point3D position;
    public final String name;
    public final String section;
    public final boolean locked;
    /**
     * The correction is private and has no accessor in this class.
     */
    private final Point2D correction;
    public Color color;

    public Station() {
        IDStation = -1;
        position = new Point3D(0, 0, 0);
        name = "";
        section = "";
        locked = false;
        correction = new Point2D(0, 0);
    }

    public Station(int idstation, double cx, double cy, double cz, String stname, Color col, int idstart, String section, boolean locked, Point2D correction) {
        IDStation = idstation;
        position = new Point3D(cx, cy, cz);
        name = stname;
        color = col;
        IDStart = idstart;
        this.section = section;
        this.locked = locked;
        this.correction = correction;
    }

    public Station(Station st) {
        IDStation = st.IDStation;
        position = st.position;
        name = st.name;
        color = st.color;
        IDStart = st.IDStart;
        section = st.section;
        locked = st.locked;
        correction = st.correction;
    }
}

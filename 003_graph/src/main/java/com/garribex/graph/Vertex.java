/*
 * Holds one vertex: an integer ID, a 3D position, the last correction applied and a position
 * state. Graph's solvers replace position, correction and state together, keeping z.
 */
package com.garribex.graph;

import javafx.geometry.Point3D;

public class Vertex {
    /**
     * Graph indexes its ID table with this, so it must lie in 0 to Constant.MAX_STATIONS - 1.
     */
    int ID;
    Point3D position;
    Point3D correction;
    TypePosition typePosition;

    /**
     * Leaves correction null until a solver sets it.
     */
    public Vertex(int ID, Point3D position, TypePosition typePosition) {
        this.ID = ID;
        this.position = position;
        this.typePosition = typePosition;
    }

    public Vertex(int ID) {
        this.ID = ID;
        this.position = new Point3D(0.0, 0.0, 0.0);
        this.typePosition = TypePosition.UNKNOWN;
        this.correction = new Point3D(0.0, 0.0, 0.0);
    }


    public Point3D getCorrection() {
        return correction;
    }

    public void setCorrection(Point3D correction) {
        this.correction = correction;
    }

    public Point3D getPosition() {
        return position;
    }

    public void setPosition(Point3D position) {
        this.position = position;
    }

    public TypePosition getTypePosition() {
        return typePosition;
    }

    public void setTypePosition(TypePosition typePosition) {
        this.typePosition = typePosition;
    }

    public int getID() {
        return ID;
    }

}

/*
 * An ordered ring of 3D profile points with a parallel list of angles, where entry i of each
 * belongs to the same point. Corridor reads both by index and uses the estimated plane normal for
 * its spline handles.
 */
package com.garribex.cavelib.component.corridor;

import java.util.ArrayList;

import javafx.geometry.Point3D;

public final class ProfilePoints {

    private ArrayList<Point3D> listPoints = new ArrayList<>();
    private ArrayList<Double> listAngle = new ArrayList<>();

    public ArrayList<Double> getListAngle() {
        return listAngle;
    }

    public void setListAngle(ArrayList<Double> listAngle) {
        this.listAngle = listAngle;
    }

    public ArrayList<Point3D> getListPoints() {
        return listPoints;
    }

    public void setListPoints(ArrayList<Point3D> value) {
        this.listPoints = value;
    }

    public void addPoint(Point3D p) {
        this.listPoints.add(p);
    }

    /**
     * Estimates the plane normal as AB × AC, with A, B and C at indices 0, n/3 and 2n/3. For n = 9
     * these are 0, 3 and 6. The sign follows the point order, and fewer than four points give the
     * zero vector.
     */
    public Point3D getProfileNormalizedNormalVector() {
        if (getListPoints().size() < 4) {
            return new Point3D(0, 0, 0);
        }
        // soit A B C d'indices 0, maxindice/3 et 2.maxindice/3
        int maxIndice = getListPoints().size();
        int indiceA = 0;
        int indiceB = maxIndice / 3;
        int indiceC = 2 * maxIndice / 3;

        Point3D ptA = getListPoints().get(indiceA);
        Point3D ptB = getListPoints().get(indiceB);
        Point3D ptC = getListPoints().get(indiceC);

        Point3D vectAC = ptC.subtract(ptA);
        Point3D vectAB = ptB.subtract(ptA);

        return vectAB.crossProduct(vectAC).normalize();
    }

}

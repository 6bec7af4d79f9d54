/*
 * Samples one cubic Bézier curve from four 3D control points into a point list when the object is
 * built. The curve runs from the first to the fourth point, pulled toward the two middle ones.
 */
package com.garribex.cavelib.component.corridor;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point3D;

/**
 *
 * This class can be instanciated to store Points on a Bezier Cubic curve
 * This is a 3D implementation
 */
public class BezierCubicSpline3D {

    private List<Point3D> points = new ArrayList<>();

    /**
     * A null array or fewer than four points leaves the list empty, and points after the fourth
     * are ignored.
     */
    public BezierCubicSpline3D(Point3D[] pts, double tolerance) {

        if (pts == null || pts.length < 4) {
            return;
        }

        Segment3D(
                getPoints(),
                pts[0],
                pts[1],
                pts[2],
                pts[3],
                tolerance);

    }

    public List<Point3D> getPoints() {
        return points;
    }

    public void setPoints(List<Point3D> points) {
        this.points = points;
    }

    private void Segment3D(List<Point3D> points, Point3D pt0, Point3D pt1, Point3D pt2, Point3D pt3, double tolerance) {
        // The sample count is the Manhattan distance between the end points divided by tolerance,
        // and at least 2 so that both end points are kept.
        // For example, a span of 2 with tolerance 0.5 gives 4 samples at t = 0, 1/3, 2/3 and 1.
        int num = Math.max(2, (int) ((Math.abs(pt0.getX() - pt3.getX()) + Math.abs(pt0.getY() - pt3.getY()) + Math.abs(pt0.getZ() - pt3.getZ())) / tolerance));
        for (int i = 0; i < num; i++) {
            double t = (double) (i) / (num - 1);
            Point3D pt = pt0.multiply((1 - t) * (1 - t) * (1 - t))
                    .add(pt1.multiply(3 * (1 - t) * (1 - t) * t))
                    .add(pt2.multiply(3 * (1 - t) * t * t))
                    .add(pt3.multiply(t * t * t));
            points.add(pt);
        }

    }
} // END OF BezierCubicSpline3D

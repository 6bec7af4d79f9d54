/*
 * Samples a smooth 3D curve through the given points as cubic Hermite spans, collected into a list
 * of Point3D. Span i runs from pts[i] to pts[i+1] with tangents of tension times the neighbour
 * chord. Open curves repeat end points as neighbours, while closed curves wrap and add a closing
 * span. All sampling happens in the constructor, appending to the points field.
 */
package com.garribex.cavelib.component.corridor;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point3D;

public class HermiteSpline3D {

    private List<Point3D> points = new ArrayList<>();

    /**
     * A null array or fewer than two points leaves the list empty.
     */
    public HermiteSpline3D(Point3D[] pts, double tension, double[] tensions, boolean isClosed, boolean isFilled, double tolerance) {

        if (pts == null || pts.length < 1) {
            return;
        }

        if (pts.length < 2) {
            return;
        }
        // Spans skip their start, so an open curve adds its first point itself.
        if (!isClosed) {
            getPoints().add(pts[0]);
        }

        // Two points give one open span with the ends as their own neighbours, or two spans, there
        // and back, when closed.
        if (pts.length == 2) {
            if (!isClosed) {
                Segment3D(
                        getPoints(),
                        pts[0],
                        pts[0],
                        pts[1],
                        pts[1],
                        tension, tension,
                        tolerance);
            } else {
                Segment3D(
                        getPoints(),
                        pts[1],
                        pts[0],
                        pts[1],
                        pts[0],
                        tension, tension,
                        tolerance);
                Segment3D(
                        getPoints(),
                        pts[0],
                        pts[1],
                        pts[0],
                        pts[1],
                        tension, tension,
                        tolerance);
            }
        } else {
            // A non-empty tensions array replaces tension and is read cyclically: T1 comes from
            // index i and T2 from i+1, both modulo its length.
            final boolean useTensionCollection = tensions != null && tensions.length > 0;
            for (int i = 0; i < pts.length; i++) {
                final double T1 = useTensionCollection ? tensions[i % tensions.length] : tension;
                final double T2 = useTensionCollection ? tensions[(i + 1) % tensions.length] : tension;
                // The opening span borrows the last point as its previous neighbour only when
                // closed.
                if (i == 0) {
                    Segment3D(
                            getPoints(),
                            isClosed ? pts[pts.length - 1] : pts[0],
                            pts[0],
                            pts[1],
                            pts[2],
                            T1, T2,
                            tolerance);
                } else if (i == pts.length - 2) {
                    Segment3D(
                            getPoints(),
                            pts[i - 1],
                            pts[i],
                            pts[i + 1],
                            isClosed ? pts[0] : pts[i + 1],
                            T1, T2,
                            tolerance);
                } else if (i == pts.length - 1) {
                    // The final index adds a span back to pts[0] only when closed.
                    if (isClosed) {
                        Segment3D(
                                getPoints(),
                                pts[i - 1],
                                pts[i],
                                pts[0],
                                pts[1],
                                T1, T2,
                                tolerance);
                    }
                } else {
                    Segment3D(
                            getPoints(),
                            pts[i - 1],
                            pts[i],
                            pts[i + 1],
                            pts[i + 2],
                            T1, T2,
                            tolerance);
                }

            }
        }

    }

    private List<Point3D> getPoints() {
        return points;
    }

    public void setPoints(List<Point3D> points) {
        this.points = points;
    }

    /**
     * Evaluates P(t) = A t³ + B t² + S1 t + D per axis, with A and B set so that P(0) = pt1, P(1)
     * = pt2 and the end tangents are S1 and S2.
     */
    private void Segment3D(List<Point3D> points, Point3D pt0, Point3D pt1, Point3D pt2, Point3D pt3, double T1, double T2, double tolerance) {
        final double SX1 = T1 * (pt2.getX() - pt0.getX());
        final double SY1 = T1 * (pt2.getY() - pt0.getY());
        final double SZ1 = T1 * (pt2.getZ() - pt0.getZ());
        final double SX2 = T2 * (pt3.getX() - pt1.getX());
        final double SY2 = T2 * (pt3.getY() - pt1.getY());
        final double SZ2 = T2 * (pt3.getZ() - pt1.getZ());

        final double AX = SX1 + SX2 + 2 * pt1.getX() - 2 * pt2.getX();
        final double AY = SY1 + SY2 + 2 * pt1.getY() - 2 * pt2.getY();
        final double AZ = SZ1 + SZ2 + 2 * pt1.getZ() - 2 * pt2.getZ();
        final double BX = -2 * SX1 - SX2 - 3 * pt1.getX() + 3 * pt2.getX();
        final double BY = -2 * SY1 - SY2 - 3 * pt1.getY() + 3 * pt2.getY();
        final double BZ = -2 * SZ1 - SZ2 - 3 * pt1.getZ() + 3 * pt2.getZ();
        final double DX = pt1.getX();
        final double DY = pt1.getY();
        final double DZ = pt1.getZ();

        // Samples are counted as the Manhattan span length over tolerance, at least 2 so that the
        // span's end is kept. Starting at i = 1 skips t = 0, so joined spans do not repeat a point:
        // length 2 with tolerance 0.5 gives t = 1/3, 2/3 and 1.
        int num = Math.max(2, (int) ((Math.abs(pt1.getX() - pt2.getX()) + Math.abs(pt1.getY() - pt2.getY()) + Math.abs(pt1.getZ() - pt2.getZ())) / tolerance));
        for (int i = 1; i < num; i++) {
            double t = (double) i / (num - 1);

            final Point3D pt = new Point3D(AX * t * t * t + BX * t * t + SX1 * t + DX, AY * t * t * t + BY * t * t + SY1 * t + DY, AZ * t * t * t + BZ * t * t + SZ1 * t + DZ);
            points.add(pt);
        }
    }
}

/*
 * Draws a smooth 2D curve through the given points as a JavaFX Polyline built from cubic Hermite
 * spans. Each span from pts[i] to pts[i+1] uses tangents equal to a tension times the chord
 * between that point's neighbours. An open curve repeats its end points as their own neighbours,
 * while a closed curve wraps to the other end and adds a closing span. Samples from every span go
 * into one flat x, y list that is copied into this polyline at the end; getPoints2D reads them
 * back as pairs.
 */
package com.garribex.cavelib.component.corridor;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.shape.Polyline;

public final class HermiteSpline extends Polyline {

    public HermiteSpline(Point2D[] pts, double tension, double[] tensions, boolean isClosed, boolean isFilled, double tolerance) {

        // A null array or one with fewer than two points leaves the polyline empty.
        if (pts == null || pts.length < 1) {
            return;
        }
        // Samples are collected in a scratch polyline and then added to this one in a single
        // addAll.
        final Polyline polyLineSegment = new Polyline();

        if (pts.length < 2) {
            return;
        }
        // Spans skip their start, so an open curve adds its first point itself.
        if (!isClosed) {
            polyLineSegment.getPoints().addAll(pts[0].getX(), pts[0].getY());
        }

        // With two points, an open curve is one span whose ends act as their own neighbours. A
        // closed curve is two spans, there and back.
        if (pts.length == 2) {
            if (!isClosed) {
                Segment(
                        polyLineSegment.getPoints(),
                        pts[0],
                        pts[0],
                        pts[1],
                        pts[1],
                        tension, tension,
                        tolerance);
            } else {
                Segment(
                        polyLineSegment.getPoints(),
                        pts[1],
                        pts[0],
                        pts[1],
                        pts[0],
                        tension, tension,
                        tolerance);
                Segment(
                        polyLineSegment.getPoints(),
                        pts[0],
                        pts[1],
                        pts[0],
                        pts[1],
                        tension, tension,
                        tolerance);
            }
        } else {
            // A non-empty tensions array overrides tension and is read cyclically. For example,
            // with tensions {0.5, 1.0} and i = 1, T1 is 1.0 and T2 is 0.5.
            final boolean useTensionCollection = tensions != null && tensions.length > 0;
            for (int i = 0; i < pts.length; i++) {
                final double T1 = useTensionCollection ? tensions[i % tensions.length] : tension;
                final double T2 = useTensionCollection ? tensions[(i + 1) % tensions.length] : tension;
                // The first span's previous neighbour is the last point when closed, and pts[0]
                // itself when open.
                if (i == 0) {
                    Segment(
                            polyLineSegment.getPoints(),
                            isClosed ? pts[pts.length - 1] : pts[0],
                            pts[0],
                            pts[1],
                            pts[2],
                            T1, T2,
                            tolerance);
                } else if (i == pts.length - 2) {
                    Segment(
                            polyLineSegment.getPoints(),
                            pts[i - 1],
                            pts[i],
                            pts[i + 1],
                            isClosed ? pts[0] : pts[i + 1],
                            T1, T2,
                            tolerance);
                } else if (i == pts.length - 1) {
                    if (isClosed) {
                        Segment(
                                polyLineSegment.getPoints(),
                                pts[i - 1],
                                pts[i],
                                pts[0],
                                pts[1],
                                T1, T2,
                                tolerance);
                    }
                } else {
                    Segment(
                            polyLineSegment.getPoints(),
                            pts[i - 1],
                            pts[i],
                            pts[i + 1],
                            pts[i + 2],
                            T1, T2,
                            tolerance);
                }

            }
        }

        getPoints().addAll(polyLineSegment.getPoints());
    }

    /**
     * Evaluates P(t) = A t³ + B t² + S1 t + D, with S1 the tangent at pt1 and S2 the tangent at
     * pt2. A and B are chosen so that P(0) = pt1, P(1) = pt2, P'(0) = S1 and P'(1) = S2. pt0 and
     * pt3 only shape the tangents.
     */
    private void Segment(ObservableList<Double> points, Point2D pt0, Point2D pt1, Point2D pt2, Point2D pt3, double T1, double T2, double tolerance) {
        final double SX1 = T1 * (pt2.getX() - pt0.getX());
        final double SY1 = T1 * (pt2.getY() - pt0.getY());
        final double SX2 = T2 * (pt3.getX() - pt1.getX());
        final double SY2 = T2 * (pt3.getY() - pt1.getY());

        final double AX = SX1 + SX2 + 2 * pt1.getX() - 2 * pt2.getX();
        final double AY = SY1 + SY2 + 2 * pt1.getY() - 2 * pt2.getY();
        final double BX = -2 * SX1 - SX2 - 3 * pt1.getX() + 3 * pt2.getX();
        final double BY = -2 * SY1 - SY2 - 3 * pt1.getY() + 3 * pt2.getY();
        final double DX = pt1.getX();
        final double DY = pt1.getY();

        // The sample count is the Manhattan span length divided by tolerance, and at least 2 so
        // that the span's end is emitted. The loop starts at 1, so t = 0 is skipped and a span's
        // start is not added again after the previous span's end. A span of 2 with tolerance 0.5
        // yields t = 1/3, 2/3 and 1.
        int num = Math.max(2, (int) ((Math.abs(pt1.getX() - pt2.getX()) + Math.abs(pt1.getY() - pt2.getY())) / tolerance));
        for (int i = 1; i < num; i++) {
            double t = (double) i / (num - 1);

            final Point2D pt = new Point2D(AX * t * t * t + BX * t * t + SX1 * t + DX, AY * t * t * t + BY * t * t + SY1 * t + DY);
            points.addAll(pt.getX(), pt.getY());
        }
    }

    /**
     * Pairs the flat list back into Point2D values. Segment always adds x and y together, so the
     * list length is even.
     */
    public ArrayList<Point2D> getPoints2D() {
        List<Double> points = getPoints();

        ArrayList<Point2D> result = new ArrayList<>();
        for (int i = 0; i < points.size(); i += 2) {
            result.add(new Point2D(points.get(i), points.get(i + 1)));
        }

        return result;
    }

}

package com.garribex.cavelib.carto;

import com.garribex.types.LineType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javafx.geometry.Point2D;
import javafx.scene.shape.Polyline;

/**
 * Draws a cubic Hermite spline curve as a polyline.
 */
public final class HermiteSplineWithTangent extends Polyline {

    private final ArrayList<Point2D> controlPoints = new ArrayList<>();
    private final ArrayList<Point2D> derivateIn = new ArrayList<>();
    private final ArrayList<Point2D> derivateOut = new ArrayList<>();
    private final int steps = 20;
    private final LineType lineType;
    private final double styleScale;
    private double distanceAccumulator = 0;
    private Point2D formerPoint = null;

    public HermiteSplineWithTangent(LineType lineType, double lineTypeScaleStyle, List<Point2D> listPoint,
                                    List<Point2D> listDerivateIn, List<Point2D> listDerivateOut) {
        super();
        this.lineType = lineType;
        this.styleScale = lineTypeScaleStyle;
        this.controlPoints.addAll(listPoint);
        this.derivateIn.addAll(listDerivateIn);
        this.derivateOut.addAll(listDerivateOut);
        build();
    }

    private void build() {
        int nbControlPoints = controlPoints.size();
        distanceAccumulator = 0;
        IntStream.rangeClosed(0, nbControlPoints - 2).forEach(
                index -> buildSegment(index, index + 1, lineType, styleScale));
    }

    private void buildSegment(int startIndex, int endIndex, LineType lineType, double scaleStyle) {
        for (int s = 0; s <= steps; s++) {
            Point2D newPoint = getSplinePointCoordinatesAt(startIndex, endIndex, (double) s / steps);
            getPoints().addAll(newPoint.getX(), newPoint.getY());
            // additional processing for slope line type
            if (lineType.equals(LineType.SLOPE_LEFT) || lineType.equals(LineType.SLOPE_RIGHT)) {
                // compute approximate distance along spline between each step
                if (formerPoint != null) {
                    distanceAccumulator += formerPoint.distance(newPoint);
                    // once more than (scaleStyle) has been covered since the last slope, draw a slope
                    double interspaceSlopStroke = 1.0;
                    if (distanceAccumulator > scaleStyle) {
                        // direction of the current segment, normalized then scaled by the style scale
                        Point2D normalizeDirection = newPoint.subtract(formerPoint).normalize().multiply(scaleStyle);
                        // length of the slope stroke relative to the scaled direction
                        double strokeLength = 0.5 * interspaceSlopStroke;
                        // to compute slope to left
                        if (lineType.equals(LineType.SLOPE_LEFT)) {
                            getPoints().addAll(
                                    newPoint.getX() + normalizeDirection.getY() * strokeLength,
                                    newPoint.getY() - normalizeDirection.getX() * strokeLength);
                        }
                        // to compute slope to right
                        else {
                            getPoints().addAll(
                                    newPoint.getX() - normalizeDirection.getY() * strokeLength,
                                    newPoint.getY() + normalizeDirection.getX() * strokeLength);
                        }
                        // draw the return to the current spline point
                        getPoints().addAll(newPoint.getX(), newPoint.getY());
                        // reset the distance accumulator from the latest slope
                        distanceAccumulator = 0;

                    }
                }
                formerPoint = newPoint;
            }
        }
    }

    private Point2D getSplinePointCoordinatesAt(
            int startIndex, int endIndex, double t) {
        Point2D startPoint = controlPoints.get(startIndex);
        Point2D endPoint = controlPoints.get(endIndex);
        Point2D startDerivate = derivateOut.get(startIndex);
        Point2D endDerivate = derivateIn.get(endIndex);
        Point2D retValue;
        if (startPoint.equals(startDerivate) && endPoint.equals(endDerivate)) {
            retValue = startPoint.add(endPoint.subtract(startPoint).multiply(t));
        } else {
            // an end without active tangent passes its own position: it leaves or enters with no tangent
            startDerivate = startPoint.equals(startDerivate) ? Point2D.ZERO : startDerivate;
            endDerivate = endPoint.equals(endDerivate) ? Point2D.ZERO : endDerivate;
            // Cubic Hermite basis functions
            double B1t = 2.0 * t * t * t - 3.0 * t * t + 1.0;
            double B2t = -2.0 * t * t * t + 3.0 * t * t;
            double B3t = t * t * t - 2.0 * t * t + t;
            double B4t = t * t * t - t * t;
            retValue = startPoint.multiply(B1t).
                    add(endPoint.multiply(B2t)).add(startDerivate.multiply(B3t)).
                    add(endDerivate.multiply(B4t));
        }

        return retValue;
    }

    private ArrayList<Point2D> getPoints2D() {
        List<Double> points = getPoints();
        ArrayList<Point2D> result = new ArrayList<>();
        for (int i = 0; i < points.size(); i += 2) {
            result.add(new Point2D(points.get(i), points.get(i + 1)));
        }
        return result;
    }

    private Point2D getClosestPoint(final Point2D clickPoint) {
        return getPoints2D().stream().min(
                (o1, o2) -> (int) (((o1.distance(clickPoint) - o2.distance(clickPoint)) * 10_000))).orElse(new Point2D(0.0, 0.0));
    }

    public int getInControlPointIndex(final Point2D refPoint) {
        ArrayList<Point2D> points = getPoints2D();
        int index = points.indexOf(getClosestPoint(refPoint));
        // a slope tick adds its tip and the return to its curve point, neither of which is a step
        long ticks = IntStream.range(1, index).filter(i -> points.get(i - 1).equals(points.get(i + 1))
                && !points.get(i).equals(points.get(i - 1))).count();
        return (int) Math.floor((double) (index - 2 * ticks) / (steps + 1));
    }
}

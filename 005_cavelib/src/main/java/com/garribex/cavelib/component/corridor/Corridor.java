/*
 * Builds a triangle mesh for a tube joining an in profile to an out profile, where point i of one
 * pairs with point i of the other. build makes totaltranches + 1 rings of vertices with normals.
 * The rings follow either one cubic Bézier curve per point pair or a straight line, and
 * consecutive rings are then stitched with two triangles per quad. On the curved path, each
 * curve's handles point along the profile plane normals and are scaled by tension values
 * interpolated by angle from tensionIn and tensionOut. build appends to the vertex and triangle
 * lists without clearing them, and the triangle indices count from zero.
 */
package com.garribex.cavelib.component.corridor;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;

public final class Corridor {

    private static final double SPLINE_TENSION = 0.5;
    /**
     * Picks the curved path in build when true (the default) and the straight linear path when
     * false.
     */
    private boolean usesSpline = true;
    private int buildParameterFromStationID;
    private Point2D buildParameterRelativeToFirstStartPosition;
    private double buildParameterBetaAngleFrom;
    private int buildParameterStationID;

    /**
     * The ring where the corridor starts; outProfile is the ring where it ends, and both need the
     * same point count and matching angle lists.
     */
    private ProfilePoints inProfile = new ProfilePoints();
    private int ID;
    private ProfilePoints outProfile = new ProfilePoints();
    /**
     * Vertices are stored ring by ring: profile point i of tranche k sits at index k *
     * profilecount + i, which the triangle indices rely on.
     */
    private ArrayList<PointWithNormal> listPointsWithNormal = new ArrayList<>();
    private ArrayList<TriangleIndices> listTriangleIndices = new ArrayList<>();
    /**
     * Tension samples keyed by angle, used for the handle at the out end, as tensionIn is for the
     * in end.
     */
    private ArrayList<RadiusVector> tensionOut;

    // Ici le n° de la section d'où provient ce corridor
    private int fromID;

    // Indicateur pour ne pas afficher ce corridor
    private boolean noShow;

    private ArrayList<RadiusVector> tensionIn = new ArrayList<>();

    private int buildParameterToStationID;
    
    public Corridor() {
        this.tensionOut = new ArrayList<>();
        this.noShow = false;
    }

    public Point2D getBuildParameterRelativeToFirstStartPosition() {
        return buildParameterRelativeToFirstStartPosition;
    }

    public void setBuildParameterRelativeToFirstStartPosition(Point2D buildParameterRelativeToFirstStartPosition) {
        this.buildParameterRelativeToFirstStartPosition = buildParameterRelativeToFirstStartPosition;
    }

    public double getBuildParameterBetaAngleFrom() {
        return buildParameterBetaAngleFrom;
    }

    public void setBuildParameterBetaAngleFrom(double buildParameterBetaAngleFrom) {
        this.buildParameterBetaAngleFrom = buildParameterBetaAngleFrom;
    }

    public int getBuildParameterStationID() {
        return buildParameterStationID;
    }

    public void setBuildParameterStationID(int buildParameterStationID) {
        this.buildParameterStationID = buildParameterStationID;
    }

    public boolean isUsesSpline() {
        return usesSpline;
    }

    public void setUsesSpline(boolean usesSpline) {
        this.usesSpline = usesSpline;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public ProfilePoints getInProfile() {
        return inProfile;
    }

    public void setInProfile(ProfilePoints profile) {
        this.inProfile = profile;
    }

    public ProfilePoints getOutProfile() {
        return outProfile;
    }

    public void setOutProfile(ProfilePoints profile) {
        this.outProfile = profile;
    }

    public ArrayList<PointWithNormal> getListPointswithNormal() {
        return listPointsWithNormal;
    }

    public void setListPointswithNormal(ArrayList<PointWithNormal> value) {
        this.listPointsWithNormal = value;
    }

    public ArrayList<TriangleIndices> getListTriangleIndices() {
        return listTriangleIndices;
    }

    public void setListTriangleIndices(ArrayList<TriangleIndices> value) {
        this.listTriangleIndices = value;
    }

    /**
     * totaltranches is the number of steps from the in profile to the out profile. Tranche k uses
     * factor k / totaltranches, so tranche 0 lies on the in profile and the last tranche on the
     * out profile.
     */
    public void build(int totaltranches) {

        // The count comes from the in profile alone, so the out profile and both angle lists must
        // hold at least this many entries.
        int profilecount = inProfile.getListPoints().size();
        if (usesSpline) {

            // A concurrent map is used because the parallel stream below writes from several
            // threads. Keying by profile index lets the sequential loop read the splines back in
            // order.
            final ConcurrentHashMap<Integer, BezierCubicSpline3D> splineMap = new ConcurrentHashMap<>();

            IntStream.range(0, profilecount)
                    .parallel()
                    .forEach((int index)
                            -> {

                        final Point3D inPoint = this.inProfile.getListPoints().get(index);
                        final Point3D outPoint = this.outProfile.getListPoints().get(index);

                        // angles of this point in the in and out profiles
                        final double angleIn = this.getInProfile().getListAngle().get(index);
                        final double angleOut = this.getOutProfile().getListAngle().get(index);

                        // Half the straight distance between the paired points, so the handles
                        // grow with the corridor. For example, points 4 apart with tension 0.5 put
                        // the inner control point 2 × 0.5 = 1 unit along the normal.
                        final double normalMultipplier = inPoint.distance(outPoint) / 2;

                        // The control points are: the in point, the in point pushed along the
                        // in-profile normal, the out point pulled back along the out-profile
                        // normal, and the out point. The curve therefore leaves and arrives
                        // roughly perpendicular to each profile. When a profile has fewer than
                        // four points its normal is the zero vector, and that handle collapses
                        // onto its end point.
                        final Point3D[] controlPoints = {
                            inPoint,
                            inPoint.add(this.inProfile.getProfileNormalizedNormalVector().multiply(normalMultipplier * getExtrapolatedTension(this.tensionIn, angleIn))),
                            outPoint.subtract(this.outProfile.getProfileNormalizedNormalVector().multiply(normalMultipplier * getExtrapolatedTension(this.tensionOut, angleOut))),
                            outPoint
                        };

                        // building the spline 
                        splineMap.put(index, new BezierCubicSpline3D(controlPoints, 0.005));

                    });

            // All splines must already be in the map, so this loop runs only after the parallel
            // stream has finished.
            for (int tranche = 0; tranche <= totaltranches; tranche++) {
                final double factor = (double) tranche / (double) totaltranches;
                for (int i = 0; i < profilecount; i++) {
                    final BezierCubicSpline3D spline = splineMap.get(i);
                    final int nbPoints = spline.getPoints().size();
                    final int indice;
                    // The first and last tranches take the exact end samples. Middle tranches take
                    // the sample at floor(nbPoints × factor), clamped into range: with 300 samples
                    // and 4 tranches, tranche 1 reads index 75. The samples are evenly spaced in
                    // t, not in arc length.
                    if (tranche == 0) {
                        indice = 0;
                    } else if (tranche == totaltranches) {
                        indice = spline.getPoints().size() - 1;
                    } else {
                        indice = (int) Math.max(0, Math.min(nbPoints - 1, Math.floor((double) nbPoints * factor)));
                    }
                    final Point3D point = spline.getPoints().get(indice);
                    final Point3D corridorvector = outProfile.getListPoints().get(i).subtract(inProfile.getListPoints().get(i));
                    // The normal is the corridor direction crossed with the profile tangent, taken
                    // from neighbour i-1 to neighbour i+1. modulo wraps the neighbours, so each
                    // profile is treated as a closed ring.
                    final Point3D innormalvector = corridorvector.normalize().crossProduct(inProfile.getListPoints().get(modulo(i + 1, profilecount)).subtract(inProfile.getListPoints().get(modulo(i - 1, profilecount))).normalize());
                    final Point3D outnormalvector = corridorvector.normalize().crossProduct(outProfile.getListPoints().get(modulo(i + 1, profilecount)).subtract(outProfile.getListPoints().get(modulo(i - 1, profilecount))).normalize());
                    // The in-profile normal plus the out-profile normal scaled by factor, then
                    // normalized. At tranche 0 only the in normal counts, and at the last tranche
                    // both weigh equally.
                    final Point3D vector = innormalvector.add(outnormalvector.multiply(factor));
                    listPointsWithNormal.add(new PointWithNormal(point, vector.normalize()));
                }
            }

        } else {
            for (int tranche = 0; tranche <= totaltranches; tranche++) {
                final double factor = (double) tranche / (double) totaltranches;
                for (int i = 0; i < profilecount; i++) {
                    final Point3D corridorvector = outProfile.getListPoints().get(i).subtract(inProfile.getListPoints().get(i));
                    final Point3D innormalvector = corridorvector.normalize().crossProduct(inProfile.getListPoints().get(modulo(i + 1, profilecount)).subtract(inProfile.getListPoints().get(modulo(i - 1, profilecount))).normalize());
                    final Point3D outnormalvector = corridorvector.normalize().crossProduct(outProfile.getListPoints().get(modulo(i + 1, profilecount)).subtract(outProfile.getListPoints().get(modulo(i - 1, profilecount))).normalize());
                    // Straight interpolation from the in point to the out point; factor 0.5 gives
                    // the midpoint.
                    final Point3D point = inProfile.getListPoints().get(i).add(corridorvector.multiply(factor));
                    final Point3D vector = innormalvector.add(outnormalvector.multiply(factor));
                    listPointsWithNormal.add(new PointWithNormal(point, vector.normalize()));
                }
            }
        }

        // Each quad joins point i and point i+1 (wrapped) on ring k to the same points on ring
        // k+1. For example, with profilecount 4, tranche 0 and i = 3, the triangles are (3, 0, 7)
        // and (0, 4, 7).
        for (int tranche = 0; tranche < totaltranches; tranche++) {
            for (int i = 0; i < profilecount; i++) {

                final TriangleIndices trianglea = new TriangleIndices(i + (tranche * profilecount),
                        modulo(i + 1, profilecount) + (tranche * profilecount),
                        i + profilecount + (tranche * profilecount));
                final TriangleIndices triangleb = new TriangleIndices(modulo(i + 1, profilecount) + (tranche * profilecount),
                        modulo(i + 1, profilecount) + profilecount + (tranche * profilecount),
                        i + profilecount + (tranche * profilecount));

                listTriangleIndices.add(trianglea);
                listTriangleIndices.add(triangleb);
            }
        }

    }

    /**
     * Returns the tension for an angle by linear interpolation between the nearest sampled angles
     * below and above it, wrapping through 360, and returns an exact match directly. Angles are
     * compared with ==. The list must not be empty, because getAsDouble throws on an empty stream.
     * Example: samples at 10° (tension 1.0) and 350° (tension 2.0) with angle 0. No sample lies
     * below 0, so low falls back to 350 and then shifts to -10, and high is 10. The result is
     * 10/20 × 1.0 + 10/20 × 2.0 = 1.5.
     */
    private double getExtrapolatedTension(ArrayList<RadiusVector> radiusVectors, double angle) {

        // extrapolate tension between angle values of tensionArray
        double minAngle = radiusVectors.stream()
                .mapToDouble(RadiusVector::getAngle)
                .min()
                .getAsDouble();

        double maxAngle = radiusVectors.stream()
                .mapToDouble(RadiusVector::getAngle)
                .max()
                .getAsDouble();

        final RadiusVector exactValue = radiusVectors.stream()
                .filter((RadiusVector rv) -> rv.getAngle() == angle)
                .findFirst()
                .orElse(null);

        if (exactValue != null) {
            return exactValue.getTensionCorridor();
        }

        // With no sample below the angle, the largest angle is used and shifted down by 360 below;
        // the high bound falls back the same way to the smallest angle.
        double closestLow = radiusVectors.stream()
                .filter((RadiusVector rv) -> rv.getAngle() < angle)
                .mapToDouble(RadiusVector::getAngle)
                .max()
                .orElse(maxAngle);

        double closestHigh = radiusVectors.stream()
                .filter((RadiusVector rv) -> rv.getAngle() > angle)
                .mapToDouble(RadiusVector::getAngle)
                .min()
                .orElse(minAngle);

        // between closestLow and closestHigh
        double finalClosestLow = closestLow;
        // Tensions are looked up before the ±360 shift, because the shifted bounds no longer equal
        // any stored angle.
        double closestLowTension = radiusVectors.stream()
                .filter((RadiusVector rv) -> rv.getAngle() == finalClosestLow)
                .findFirst()
                .get()
                .getTensionCorridor();

        double finalClosestHigh = closestHigh;
        double closestHighTension = radiusVectors.stream()
                .filter((RadiusVector rv) -> rv.getAngle() == finalClosestHigh)
                .findFirst()
                .get()
                .getTensionCorridor();

        // fixe les manques lorsqu'une des bornes tourne autours de l'origine
        if (closestLow > angle) {
            closestLow -= 360.0d;
        }
        if (closestHigh < angle) {
            closestHigh += 360.0d;
        }

        return (((angle - closestLow) / (closestHigh - closestLow)) * closestHighTension) + (((closestHigh - angle) / (closestHigh - closestLow)) * closestLowTension);

    }

    /**
     * Wraps a into [0, b) by repeated adding or subtracting; b must be positive. Callers only pass
     * offsets of ±1, so at most one pass runs.
     */
    private int modulo(int a, int b) {
        while (a < 0) {
            a += b;
        }
        while (a >= b) {
            a -= b;
        }
        return a;
    }

    /**
     * True only when both profiles hold no points.
     */
    public boolean isEmpty() {
        return Stream.concat(inProfile.getListPoints().stream(), outProfile.getListPoints().stream()).count() == 0;
    }

    public ArrayList<RadiusVector> getTensionOut() {
        return tensionOut;
    }

    public void setTensionOut(ArrayList<RadiusVector> tensionOut) {
        this.tensionOut = tensionOut;
    }

    public ArrayList<RadiusVector> getTensionIn() {
        return tensionIn;
    }

    public void setTensionIn(ArrayList<RadiusVector> tensionIn) {
        this.tensionIn = tensionIn;
    }

    public int getFromID() {
        return fromID;
    }

    public void setFromID(int fromID) {
        this.fromID = fromID;
    }

    public boolean getNoShow() {
        return noShow;
    }

    public void setNoShow(boolean noShow) {
        this.noShow = noShow;
    }

    public int getBuildParameterFromStationID() {
        return buildParameterFromStationID;
    }

    public void setBuildParameterFromStationID(int buildParameterFromStationID) {
        this.buildParameterFromStationID = buildParameterFromStationID;
    }

    public int getBuildParameterToStationID() {
        return buildParameterToStationID;
    }

    public void setBuildParameterToStationID(int buildParameterToStationID) {
        this.buildParameterToStationID = buildParameterToStationID;
    }

    private boolean buildParameterFirstOfNewSection;
    
    public boolean getBuildParameterFirstOfNewSection() {
        return buildParameterFirstOfNewSection;
    }

    public void setBuildParameterFirstOfNewSection(boolean buildParameterFirstOfNewSection) {
        this.buildParameterFirstOfNewSection = buildParameterFirstOfNewSection;
    }
    
} // END OF CORRIDOR....

/*
 * Holds a cave's 3D meshing settings (two slice counts and a spline tolerance), its corridors, and
 * a per-station cache of section radii from which a profile area is derived. It also contains a
 * small Wavefront OBJ mesh model. OBJObject keeps parallel lists of points, point tags and
 * normals, plus triangles as IndiceSets, and can merge, scale and write itself to a file. waterOBJ
 * and coneOBJ fill those lists in their constructors with 1-based indices, as OBJ files expect.
 * Merging shifts incoming triangles by the current point count so they keep pointing at their own
 * vertices.
 */
package com.garribex.cavelib;

import com.garribex.cavelib.component.corridor.Corridor;
import com.garribex.cavelib.component.corridor.RadiusVector;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javafx.geometry.Point3D;

public class Cave3D extends CaveGeo {
    // Cache of the section profiles already calculated, keyed by station ID.
    private final HashMap<Integer, List<RadiusVector>> radiusListCache = new HashMap<>();
    private int circularslices = 80;
    private ArrayList<Corridor> corridors;
    private int inlineslices = 5;
    private double splineTolerancePercentage = Constant.SPLINE_TOLERANCE_PERCENT;

    Cave3D() {
        corridors = new ArrayList<>();
    }

    public double getSplineTolerancePercentage() {
        return splineTolerancePercentage;
    }

    public void setSplineTolerancePercentage(double splineTolerancePercentage) {
        this.splineTolerancePercentage = splineTolerancePercentage;
    }

    public HashMap<Integer, List<RadiusVector>> getRadiusListCache() {
        return radiusListCache;
    }

    public int getCircularslices() {
        return circularslices;
    }

    public void setCircularslices(int circularslices) {
        this.circularslices = circularslices;
    }

    public int getInlineslices() {
        return inlineslices;
    }

    public void setInlineslices(int inlineslices) {
        this.inlineslices = inlineslices;
    }

    public ArrayList<Corridor> getCorridors() {
        return corridors;
    }

    public void setCorridors(ArrayList<Corridor> value) {
        corridors = value;
    }

    /**
     * The two counts are truncated toward zero, so 80.9 becomes 80 and 4.99 becomes 4; the
     * tolerance is stored unchanged.
     */
    public void setSlices(double circularslices, double inlineslices, double splineTolerance) {
        this.circularslices = (int) circularslices;
        this.inlineslices = (int) inlineslices;
        this.splineTolerancePercentage = splineTolerance;
    }

    /**
     * The area is the mean of the circle areas π·r² over all cached radii, summed as π·r²/n each.
     * Example: radii 1 and 3 give π·(1+9)/2 ≈ 15.71. The station must already be in
     * radiusListCache, because a missing entry makes rlist null and the call fails. An empty list
     * yields 0.
     */
    public double getProfileSurface(int stationID) {
        List<RadiusVector> rlist = getRadiusListCache().get(stationID);

        // ici on a temporairement mis la surface du profil en classe
        // 1/numberOfSpoke fois la surface du cercle des rayons.
        // correction pour prendre en compte le fait que on s'assis
        // pas sur la section mais on choppe que les points du tour.
        final int rlistSize = rlist.size();
        return rlist.stream().mapToDouble(rv -> Math.PI * Math.pow(rv.getLength(), 2) / rlistSize).sum();
    }

    /**
     * Builds a flat, jittered disc in the z = 0 plane. It has 40 rim points, each radius scaled by
     * a random factor in (0.7, 1], then a centre point, then 40 fan triangles. Every point gets
     * normal (0,0,1) and the tag WATER.
     */
    private static class waterOBJ extends OBJObject {
        waterOBJ(double sizeX, double sizeY) {
            // model the Water as a flat irregular disc at Z = 0
            // SECTION POINT
            final int steps = 40;
            for (int ct = 0; ct < steps; ct++) {
                double sizeFactor = 1;
                pointList.add(
                        new Point3D(
                                (1 - Math.random() * 0.3) * sizeFactor * sizeX * Math.cos((2 * Math.PI / steps) * ct),
                                (1 - Math.random() * 0.3) * sizeFactor * sizeY * Math.sin((2 * Math.PI / steps) * ct),
                                0));
                this.normalList.add(new Point3D(0, 0, 1));
                this.parameterList.add("WATER");
            }
            // The centre is appended after the 40 rim points, so its 1-based index is steps + 1 =
            // 41, the first corner of every triangle.
            pointList.add(new Point3D(0, 0, 0));
            this.normalList.add(new Point3D(0, 0, 1));
            this.parameterList.add("WATER");

            // Each corner is added twice, as vertex index and as normal index, because saveOBJ
            // writes v//vn pairs and there is one normal per point. The modulo closes the disc:
            // for ct = 39 the last corner wraps to index 1.
            for (int ct = 0; ct < steps; ct++) {
                IndiceSet indiceSet = new IndiceSet();
                indiceSet.indices.add(1 + steps);
                indiceSet.indices.add(1 + steps);
                indiceSet.indices.add(1 + ct);
                indiceSet.indices.add(1 + ct);
                indiceSet.indices.add(1 + (ct + 1) % steps);
                indiceSet.indices.add(1 + (ct + 1) % steps);
                this.indiceSetList.add(indiceSet);
            }
        }
    }


    /**
     * Builds a jittered cone of 40 rings of 40 points, stacked upward from center in steps of
     * sizeZ/40, with every point tagged STATION.
     */
    private static class coneOBJ extends OBJObject {
        coneOBJ(Point3D center, double sizeX, double sizeY, double sizeZ) {
            // model as a cone along the Z axis
            final int steps = 40;
            final int stepsZ = 40;
            for (int ctZ = 0; ctZ < stepsZ; ctZ++) {
                for (int ct = 0; ct < steps; ct++) {
                    // Ring radius shrinks with height as sqrt((40 - ctZ)/40); ring 10, for
                    // example, gets sqrt(0.75) ≈ 0.87 of sizeX and sizeY. Rings 0 and 39 collapse
                    // onto the axis, and ring 1 is reduced to 2/3 of its factor.
                    double sizeFactor = Math.sqrt(((double) (stepsZ - ctZ) / stepsZ));
                    if (ctZ == 0 || ctZ == stepsZ - 1)
                        sizeFactor = 0;
                    if (ctZ == 1)
                        sizeFactor *= (2.0 / 3.0);

                    pointList.add(new Point3D(
                            center.getX() + (1 - Math.random() * 0.1) * sizeFactor * sizeX * Math.cos((2 * Math.PI / steps) * ct),
                            center.getY() + (1 - Math.random() * 0.1) * sizeFactor * sizeY * Math.sin((2 * Math.PI / steps) * ct),
                            center.getZ() + (sizeZ / stepsZ) * ctZ));
                    this.normalList.add(new Point3D(
                            sizeX * Math.cos((2 * Math.PI / steps) * ct),
                            sizeY * Math.sin((2 * Math.PI / steps) * ct),
                            0));
                    this.parameterList.add("STATION");
                }
            }
            // INDICE SET
            for (int ctZ = 0; ctZ < stepsZ - 1; ctZ++) {
                for (int ct = 0; ct < steps; ct++) {
                    IndiceSet indiceSet = new IndiceSet();
                    int e = 1 + ctZ * steps + ct;
                    indiceSet.indices.add(e);
                    indiceSet.indices.add(e);
                    int e1 = 1 + ctZ * steps + ((ct + 1) % steps);
                    indiceSet.indices.add(e1);
                    indiceSet.indices.add(e1);
                    int e2 = 1 + (ctZ + 1) * steps + ct;
                    indiceSet.indices.add(e2);
                    indiceSet.indices.add(e2);
                    this.indiceSetList.add(indiceSet);

                    indiceSet = new IndiceSet();
                    indiceSet.indices.add(e2);
                    indiceSet.indices.add(e2);
                    indiceSet.indices.add(e1);
                    indiceSet.indices.add(e1);
                    int e3 = 1 + (ctZ + 1) * steps + ((ct + 1) % steps);
                    indiceSet.indices.add(e3);
                    indiceSet.indices.add(e3);
                    this.indiceSetList.add(indiceSet);
                }
            }
        }
    }


    /**
     * Point i, its tag and its normal share index i across the three lists. Each IndiceSet holds
     * six 1-based indices for one triangle, alternating vertex and normal.
     */
    static class OBJObject {
        final ArrayList<Point3D> pointList;
        final ArrayList<String> parameterList;
        final ArrayList<Point3D> normalList;
        final ArrayList<IndiceSet> indiceSetList;

        OBJObject() {
            pointList = new ArrayList<>();
            parameterList = new ArrayList<>();
            normalList = new ArrayList<>();
            indiceSetList = new ArrayList<>();
        }

        /**
         * Writes all v lines, then all vn lines, then all f lines, with each point's tag placed
         * after its three coordinates. parameterList must be at least as long as pointList and
         * every IndiceSet must hold six indices, or the write throws partway through.
         */
        void saveOBJ(File file) throws IOException {
            try (FileWriter outstream = new FileWriter(file);
                 BufferedWriter writer = new BufferedWriter(outstream)) {
                for (int ct = 0; ct < pointList.size(); ct++) {
                    writer.write("v "
                            + String.format(Locale.ROOT, "%f", pointList.get(ct).getX()) + " "
                            + String.format(Locale.ROOT, "%f", pointList.get(ct).getY()) + " "
                            + String.format(Locale.ROOT, "%f", pointList.get(ct).getZ()) + " "
                            + parameterList.get(ct));
                    writer.newLine();
                }

                for (Point3D normal : normalList) {
                    writer.write("vn "
                            + String.format(Locale.ROOT, "%f", normal.getX()) + " "
                            + String.format(Locale.ROOT, "%f", normal.getY()) + " "
                            + String.format(Locale.ROOT, "%f", normal.getZ()));
                    writer.newLine();
                }

                for (IndiceSet indiceSet : indiceSetList) {
                    writer.write(String.format(Locale.ROOT, "f %d//%d %d//%d %d//%d",
                            indiceSet.indices.get(0),
                            indiceSet.indices.get(1),
                            indiceSet.indices.get(2),
                            indiceSet.indices.get(3),
                            indiceSet.indices.get(4),
                            indiceSet.indices.get(5)));
                    writer.newLine();
                }
            }
        }

        /**
         * Appends another mesh and offsets its triangle indices by this mesh's point count taken
         * before the append; with 41 points here, the other's index 1 becomes 42. The same offset
         * fits the normals only because there is one normal per point. The other mesh keeps its own
         * IndiceSets; shifted copies are added here.
         */
        void merge(OBJObject object) {
            int decalage = this.pointList.size();
            this.pointList.addAll(object.pointList);
            this.normalList.addAll(object.normalList);
            this.parameterList.addAll(object.parameterList);
            object.indiceSetList.forEach(set -> this.indiceSetList.add(set.shifted(decalage)));
        }


        /**
         * Rebuilds the point list because Point3D is immutable; normals are left unscaled.
         */
        void stretch(double sx, double sy, double sz) {
            ArrayList<Point3D> tpList = new ArrayList<>();
            pointList.forEach(s -> tpList.add(new Point3D(s.getX() * sx, s.getY() * sy, s.getZ() * sz)));
            pointList.clear();
            pointList.addAll(tpList);
        }


    }

    public static class IndiceSet {
        final ArrayList<Integer> indices = new ArrayList<>();


        /**
         * Returns a copy with the offset added to every index; this set is left unchanged.
         */
        IndiceSet shifted(int decalage) {
            IndiceSet copy = new IndiceSet();
            for (int ct = 0; ct < indices.size(); ct++)
                copy.indices.add(indices.get(ct) + decalage);
            return copy;
        }
    }
}

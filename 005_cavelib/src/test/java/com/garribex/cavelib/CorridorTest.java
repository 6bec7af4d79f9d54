/*
 * These tests build a three-station survey running due east and run ProfileCorridorTask
 * synchronously through call(). They then check the wall profiles, the 3D corridor meshes and the
 * rebuild of one corridor on a single-station update. With 3D walls ignored, only profiles are
 * built. Otherwise each corridor, found by the ID of its end station, gets a mesh that ends in a
 * ring around that station. Two tests call static helpers directly: the beta angle of a vertical
 * shot and the end points of an open HermiteSpline.
 */
package com.garribex.cavelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.Corridor;
import com.garribex.cavelib.component.corridor.HermiteSpline;
import com.garribex.cavelib.component.corridor.PointWithNormal;
import com.garribex.cavelib.component.corridor.Profile;
import com.garribex.cavelib.component.corridor.ProfileType;
import com.garribex.cavelib.task.ProfileCorridorTask;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Wall profiles and 3D corridors: E0 (start) → E1 (walls L1 R2 U1 D1) → E2 (no walls), due east. */
class CorridorTest {

    /**
     * Filled by buildCave at the start of each test; the station fields hold the IDs that
     * addStation returns.
     */
    private CaveFile cf;
    private int e0;
    private int e1;
    private int e2;

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test class
        }
    }

    /**
     * Each shot runs 10 m at azimuth 90, chaining E0, E1 and E2 by parent ID, with -1 as the
     * parent of the start. Only E1 carries walls. buildDisplayData must run before the task so
     * that station coordinates exist.
     */
    private void buildCave() throws Exception {
        cf = new CaveFile();
        cf.setUnit("m");
        cf.setUseMagneticAzimuth(false);
        String v = ProfileType.VERTICAL.name();
        LocalDate d = LocalDate.of(2020, 1, 15);
        e0 = cf.addStation("S", "x", d, "E0", 0, 0, 0, 0, -1, -1, TypeShot.START.name(), Color.BLUE, -87, 20, 0, 0, 0, 0, "", v, false);
        e1 = cf.addStation("S", "x", d, "E1", 90, 10, 0, 0, e0, -1, TypeShot.REAL.name(), Color.BLUE, 0, 0, 1, 1, 1, 2, "", v, false);
        e2 = cf.addStation("S", "x", d, "E2", 90, 10, 0, 0, e1, -1, TypeShot.REAL.name(), Color.BLUE, 0, 0, 0, 0, 0, 0, "", v, false);
        cf.buildDisplayData(false);
    }

    private void runTask(boolean ignore3DWalls) {
        runTask(ignore3DWalls, -1);
    }

    /**
     * A singleID of -1 updates every station.
     */
    private void runTask(boolean ignore3DWalls, int singleID) {
        runTask(ignore3DWalls, singleID, false);
    }

    private void runTask(boolean ignore3DWalls, int singleID, boolean usesSpline) {
        ProfileCorridorTask task = new ProfileCorridorTask(ignore3DWalls);
        task.setCaveFile(cf);
        task.setUsesSpline(usesSpline);
        task.setSingleIDtoUpdate(singleID);
        // The task is run directly on the test thread, so its results are in place when call
        // returns.
        task.call();
    }

    @Test
    void profilesOnlyWhen3DWallsIgnored() throws Exception {
        buildCave();

        runTask(true);

        // Selects the profile that starts at E1 and leads to E2.
        Profile p = cf.listProfile.stream().filter(x -> x.IDStation == e1 && x.toID == e2).findFirst().orElseThrow();
        assertEquals(0, p.leftWall.distance(10, -1, 0), 1e-9, "left is north (-y) when heading east");
        // E1 lies at x 10; the right wall of 2 puts it 2 to the south, at y = 2.
        assertEquals(0, p.rightWall.distance(10, 2, 0), 1e-9);
        // With 3D walls ignored, no corridor mesh is built at all.
        assertTrue(cf.getCorridors().isEmpty());
    }

    @Test
    void corridorsAndDefaultWallOfAStationWithoutLrud() throws Exception {
        buildCave();

        runTask(false);

        // One radius entry per station, 3 here.
        assertEquals(3, cf.getRadiusListCache().size());
        assertTrue(cf.getProfileSurface(e1) > 1);
        Corridor toE2 = cf.getCorridors().stream().filter(c -> c.getID() == e2).findFirst().orElseThrow();
        assertFalse(toE2.getListTriangleIndices().isEmpty());
        // the last ring of the mesh is the default wall round E2: a regular polygon of radius 0.01
        List<PointWithNormal> mesh = toE2.getListPointswithNormal();
        // The ring is the last n points of the mesh, one per circular slice.
        int n = cf.getCircularslices();
        List<PointWithNormal> ring = mesh.subList(mesh.size() - n, mesh.size());
        Point3D station = cf.getCoordinateStation(e2);
        // Each side of a regular n-gon of radius r is 2r·sin(π/n); for n = 4 this gives about
        // 0.01414.
        double side = 2 * 0.01 * Math.sin(Math.PI / n);
        for (int i = 0; i < n; i++) {
            assertEquals(0.01, ring.get(i).point.distance(station), 1e-9);
            assertEquals(side, ring.get(i).point.distance(ring.get((i + 1) % n).point), 1e-9, "side " + i);
        }
    }

    @Test
    void singleUpdateOfTheLastStationRebuildsItsCorridor() throws Exception {
        buildCave();
        runTask(false);
        Corridor toE2 = cf.getCorridors().stream().filter(c -> c.getID() == e2).findFirst().orElseThrow();
        // Clearing the mesh means a non-empty list afterwards can only come from the single
        // update.
        toE2.setListPointswithNormal(new ArrayList<>());

        runTask(false, e2);

        assertFalse(toE2.getListPointswithNormal().isEmpty());
    }

    @Test
    void singleUpdateOfTheStartStationRebuildsTheNextCorridor() throws Exception {
        buildCave();
        runTask(false);
        Corridor toE1 = cf.getCorridors().stream().filter(c -> c.getID() == e1).findFirst().orElseThrow();
        toE1.setListPointswithNormal(new ArrayList<>());

        // Updating the start station rebuilds the corridor that leaves it, which carries E1's ID.
        runTask(false, e0);

        assertFalse(toE1.getListPointswithNormal().isEmpty());
    }

    @Test
    void profileOfAVerticalShotIsNotTilted() {
        Point3D top = new Point3D(0, 0, 0);
        // All three points lie on the z axis, so the shot is vertical and the angle is exactly 0.
        assertEquals(0, ProfileCorridorTask.getBetaAngle(top, new Point3D(0, 0, 10), new Point3D(0, 0, 20)));
    }

    @Test
    void splineCorridorOfAShotShorterThanTheSampleStep() throws Exception {
        buildCave();
        // E3: 7 mm east of E1 with the same walls, so each wall point moves less than two 5 mm steps
        int e3 = cf.addStation("S", "x", LocalDate.of(2020, 1, 15), "E3", 90, 0.007, 0, 0, e1, -1, TypeShot.REAL.name(), Color.BLUE, 0, 0, 1, 1, 1, 2, "",
                ProfileType.VERTICAL.name(), false);
        cf.buildDisplayData(false);

        // This run samples the walls along splines instead of straight lines.
        runTask(false, -1, true);

        Corridor toE3 = cf.getCorridors().stream().filter(c -> c.getID() == e3).findFirst().orElseThrow();
        assertFalse(toE3.getListPointswithNormal().isEmpty());
        // A shot shorter than the sample step must still give real coordinates, with no NaN.
        assertTrue(toE3.getListPointswithNormal().stream().noneMatch(p -> Double.isNaN(p.point.getX())));
        // The mesh starts exactly at the first point of its incoming profile.
        assertEquals(0, toE3.getListPointswithNormal().get(0).point.distance(toE3.getInProfile().getListPoints().get(0)), 1e-9);
    }

    @Test
    void openWallSplineStartsAtItsFirstPoint() {
        Point2D[] points = {new Point2D(0, 0), new Point2D(1, 1), new Point2D(2, 0)};
        // The false and null arguments give an open curve sampled at 0.1; its ends must match the
        // first and last input points.
        List<Point2D> curve = new HermiteSpline(points, 0.5, null, false, false, 0.1).getPoints2D();

        assertEquals(points[0], curve.get(0));
        assertEquals(points[2], curve.get(curve.size() - 1));
    }
}

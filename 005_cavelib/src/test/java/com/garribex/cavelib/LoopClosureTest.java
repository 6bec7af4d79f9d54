package com.garribex.cavelib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garribex.cavelib.component.Loop;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.ProfileType;

import java.time.LocalDate;
import java.util.List;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

class LoopClosureTest {

    static final double S = 0.6 * 10 / 39.4; // share of a 10 m shot in the 0.6 m misclosure of the square

    static CaveFile cave(String unit) {
        CaveFile c = new CaveFile();
        c.setUnit(unit);
        c.setCaveName("CAVE");
        c.setUseMagneticAzimuth(false);
        return c;
    }

    static int start(CaveFile c, double lon, double lat, String comment) {
        return c.addStation("S1", "x", LocalDate.of(2020, 1, 15), "E" + c.getSurveyData().size(), 0, 0, 0, 0, -1, -1,
                TypeShot.START.name(), Color.BLUE, lon, lat, 0, 0, 0, 0, comment, ProfileType.VERTICAL.name(), false);
    }

    static int shot(CaveFile c, int from, double azimut, double length, double depth) {
        return c.addStation("S1", "x", LocalDate.of(2020, 1, 15), "E" + c.getSurveyData().size(), azimut, length, 0, depth, from, -1,
                TypeShot.REAL.name(), Color.BLUE, 0, 0, 1, 1, 1, 1, "", ProfileType.VERTICAL.name(), false);
    }

    /** 10 m square whose last shot is 9.4 m: station 4 is drawn 0.6 m south of the start 0 (north is -y). */
    static CaveFile square() {
        CaveFile c = cave("m");
        shot(c, shot(c, shot(c, shot(c, start(c, -87, 20, ""), 90, 10, 0), 180, 10, 0), 270, 10, 0), 0, 9.4, 0);
        return c;
    }

    static void assertAt(CaveFile c, int id, double x, double y) {
        assertEquals(x, c.getCoordinateStation(id).getX(), 1e-4, "x of " + id);
        assertEquals(y, c.getCoordinateStation(id).getY(), 1e-4, "y of " + id);
    }

    @Test
    void proportionalClosureSpreadsTheMisclosureAlongTheLoop() throws Exception {
        CaveFile c = square();
        c.addClosing(4, 0);
        c.buildDisplayData(false);
        assertAt(c, 4, 0, 0.6);
        c.buildLoop();
        assertEquals(1, c.listLoop.size());
        assertEquals("L", c.listLoop.get(0).typeLoop);

        c.closeLoop(c.listLoop.get(0));
        c.buildDisplayData(true);

        assertAt(c, 1, 10, -S);
        assertAt(c, 2, 10, 10 - 2 * S);
        assertAt(c, 3, 0, 10 - 3 * S);
        assertAt(c, 4, 0, 0);
        c.resetCorrection();
        c.buildDisplayData(true);
        assertAt(c, 4, 0, 0.6);
    }

    @Test
    void closureDirectionLockedStationsAndConnectionsBetweenEntrances() throws Exception {
        // closure written from the start to the end: the path is walked against the shots, same result
        CaveFile reverse = square();
        reverse.addClosing(0, 4);
        reverse.buildDisplayData(false);
        reverse.buildLoop();
        reverse.closeLoop(reverse.listLoop.get(0));
        reverse.buildDisplayData(true);
        assertAt(reverse, 1, 10, -S);
        assertAt(reverse, 4, 0, 0);

        // a locked station keeps its shot: the three others share the 0.6 m
        CaveFile locked = square();
        locked.addClosing(4, 0);
        locked.getSurveyData().get(2).setLocked(true);
        locked.buildDisplayData(false);
        locked.buildLoop();
        locked.closeLoop(locked.listLoop.get(0));
        locked.buildDisplayData(true);
        double share = 0.6 * 10 / 29.4;
        assertAt(locked, 1, 10, -share);
        assertAt(locked, 2, 10, 10 - share);
        assertAt(locked, 3, 0, 10 - 2 * share);
        assertAt(locked, 4, 0, 0);

        // two entrances: B lies 12 m east of A, A's station 1 is drawn 10 m east of A and tied to B
        CaveFile two = cave("m");
        double dLon = 12 / (40075160.0 / 360 * Math.cos(Math.toRadians(20)));
        int a1 = shot(two, start(two, -87, 20, ""), 90, 10, 0);
        int b = start(two, -87 + dLon, 20, "");
        two.addClosing(a1, b);
        two.buildDisplayData(false);
        two.buildLoop();
        Loop connection = two.listLoop.get(0);
        assertEquals("C", connection.typeLoop);
        two.closeLoop(connection);
        two.buildDisplayData(true);
        assertAt(two, a1, 12, 0);
        assertEquals(-87 + dLon, two.stationGeolocation[a1].getLongitude(), 1e-9);
        assertEquals(20, two.stationGeolocation[a1].getLatitude(), 1e-9);
    }

    @Test
    void leastSquaresClosureThroughTheGraph() throws Exception {
        CaveFile c = square();
        c.addClosing(4, 0);                 // ID 5
        int side = shot(c, 2, 90, 5, 0);    // dangling side passage from station 2
        c.buildDisplayData(false);

        c.buildGraph(List.of(5));
        c.simplifyGraph();
        c.getGraph().solveLeastSquare();
        c.buildCorrectionFromGraph();
        c.buildDisplayData(true);

        // weights 1/length: a single loop is spread in proportion to the shot lengths
        assertAt(c, 1, 10, -S);
        assertAt(c, 2, 10, 10 - 2 * S);
        assertAt(c, 3, 0, 10 - 3 * S);
        assertAt(c, 4, 0, 0);
        assertAt(c, side, 15, 10 - 2 * S); // pruned from the graph, it follows its parent
    }
}

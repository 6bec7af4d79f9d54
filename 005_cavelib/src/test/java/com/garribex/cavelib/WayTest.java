package com.garribex.cavelib;

import static com.garribex.cavelib.LoopClosureTest.cave;
import static com.garribex.cavelib.LoopClosureTest.shot;
import static com.garribex.cavelib.LoopClosureTest.start;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.cavelib.component.WayResult;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class WayTest {

    /**
     * Exit 0; 1 is 10 m east, 2 a 10 m slope 6 m down (8 m east), 3 is 5 m south of 2.
     * A second entrance 4 marked #CRL# (not an exit) has one 4 m shot to 5, and 5 is tied to 3 by closure 6.
     */
    static CaveFile network(String unit) throws Exception {
        CaveFile c = cave(unit);
        int s3 = shot(c, shot(c, shot(c, start(c, -87, 20, ""), 90, 10, 0), 90, 10, 6), 180, 5, 6);
        int s5 = shot(c, start(c, -87.001, 20.001, "#CRL#"), 0, 4, 0);
        c.addClosing(s5, s3);
        c.buildDisplayData(false);
        return c;
    }

    @Test
    void distanceToExitAndShortestWays() throws Exception {
        CaveFile c = network("m");
        c.buildFastDistancefromExitWalker();
        double[] d = c.getDistanceFromExitArray();
        // walked lengths from the only exit 0; the closure 5-3 adds nothing
        assertArrayEquals(new double[]{10, 20, 25, 29, 25}, Arrays.copyOfRange(d, 1, 6), 1e-9);

        assertEquals(25, c.getShortestWay(0, 3).getAsDouble(), 1e-9);
        c.buildNeighbourNodesReal();
        WayResult way = c.getShortestWayReal(3, 0);
        assertEquals(25, way.distance.getAsDouble(), 1e-9);
        assertEquals(2, way.array[1]);   // predecessors lead back towards 3
        assertEquals(3, way.array[2]);
        assertEquals(25, c.getShortestWayToExitReal(3), 1e-9);
    }

    @Test
    void entrancesWithoutExitAndUnreachableStations() throws Exception {
        CaveFile c = network("m");
        c.buildNeighbourNodesReal();
        assertEquals(4, c.getEntryofStation(5));
        assertEquals(0, c.getEntryofStation(3));
        // 5 reaches the exit only through the closure: no survey-only way
        assertTrue(c.getShortestWayReal(5, 0).distance.isEmpty());
        assertEquals(Double.MAX_VALUE, c.getShortestWayToExitReal(5));
        assertEquals(Double.MAX_VALUE, c.getShortestWayToExitReal(4));
        assertEquals(4, c.getShortestWayToExit(5, false).distance.getAsDouble(), 1e-9);
    }

    @Test
    void gasRouteDependsOnDepthAndUnit() throws Exception {
        // RMV 15, speed 10: hop 0-1 at mean depth 0 costs 15, hop 1-2 at mean depth 3 costs 15 * (1 + 3/10)
        CaveFile m = network("m");
        m.buildNeighbourNodes();
        assertEquals(34, m.getShortestWayGas(0, 2, 15, 10).getAsDouble()); // 34.5 truncated
        assertEquals(0, m.getShortestWayGas(2, 2, 15, 10).getAsDouble());
        // feet: one atmosphere per 33 ft, 15 + 15 * (1 + 3/33) = 31.4
        CaveFile ft = network("ft");
        ft.buildNeighbourNodes();
        assertEquals(31, ft.getShortestWayGas(0, 2, 15, 10).getAsDouble());
    }

    @Test
    void exitWalkerKeepsTheShortestDistance() throws Exception {
        CaveFile c = cave("m");
        int exit = start(c, -87, 20, "");
        shot(c, shot(c, exit, 90, 10, 0), 90, 10, 0);
        shot(c, exit, 270, 3, 0);
        c.buildDisplayData(false);
        c.buildFastDistancefromExitWalker();
        double[] d = c.getDistanceFromExitArray();
        assertArrayEquals(new double[]{0, 10, 20, 3}, d, 1e-9, Arrays.toString(d));
    }

    @Test
    void exitWalkerKeepsAShorterDistanceReachedFirst() throws Exception {
        // exit 0: 1 is 3 m away, 2 is 10 m away, 3 hangs 10 m from 2 and is tied to 1 by closure 4
        CaveFile c = cave("m");
        int exit = start(c, -87, 20, "");
        int s1 = shot(c, exit, 90, 3, 0);
        int s3 = shot(c, shot(c, exit, 0, 10, 0), 90, 10, 0);
        c.addClosing(s1, s3);
        c.buildDisplayData(false);
        c.buildFastDistancefromExitWalker();
        double[] d = c.getDistanceFromExitArray();
        assertArrayEquals(new double[]{0, 3, 10, 3}, Arrays.copyOfRange(d, 0, 4), 1e-9, Arrays.toString(d));
    }
}

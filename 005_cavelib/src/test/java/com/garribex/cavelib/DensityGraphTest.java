/*
 * Checks the density graph that scatters simulated stations. A three-shot survey is built through
 * CaveFile, and the way from its entrance to E2 is turned into a list of shots. simulate replays
 * that way with noise from seeded normal distributions and bins each end position into cells, and
 * counts sums cell counts by centre so two simulations can be compared with their merge. Other
 * tests check that azimuth noise spreads deep shots as well as shallow ones, and that resize keeps
 * every count when the cell limit is small.
 */
package com.garribex.cavelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.cavelib.component.DensityCell;
import com.garribex.cavelib.component.DensityGraph;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.ProfileType;
import com.garribex.cavelib.utils.DataStationFast;
import com.garribex.types.tools.NormalDistribution;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

class DensityGraphTest {

    /**
     * Builds a graph around center with the 0.5 and 1000 arguments. It then adds samples
     * positions, each drawn by replaying way from the origin with noise on length, azimuth and
     * depth; only x and y are kept for binning.
     */
    private static DensityGraph simulate(List<DataStationFast> way, Point2D center, long seed, int samples) {
        DensityGraph graph = new DensityGraph(center, 0.5, 1000);
        // The seeds are offset by one and two so the three distributions draw different streams,
        // while the same seed still rebuilds the same graph; each has mean zero and the graph's
        // own standard deviation.
        NormalDistribution length = new NormalDistribution(seed, 0, graph.stdLength);
        NormalDistribution azimut = new NormalDistribution(seed + 1, 0, graph.stdAzimut);
        NormalDistribution depth = new NormalDistribution(seed + 2, 0, graph.stdDepth);
        for (int i = 0; i < samples; i++) {
            Point3D p = DensityGraph.getPositionSimulatedStation(way, Point3D.ZERO, length, azimut, depth);
            graph.addSimulatedStation(new Point2D(p.getX(), p.getY()));
        }
        return graph;
    }

    /**
     * Sums counts per cell centre with merge, so cells sharing a centre fold into one entry; the
     * test compares this map before and after merging graphs.
     */
    private static Map<Point2D, Integer> counts(DensityGraph graph) {
        Map<Point2D, Integer> counts = new HashMap<>();
        for (DensityCell c : graph.getCells()) {
            counts.merge(c.getCenter(), c.getCount(), Integer::sum);
        }
        return counts;
    }

    @Test
    void simulatedPositionsSpreadAroundTheStationAndMergeByCell() throws Exception {
        CaveFile cf = new CaveFile();
        cf.setUnit("m");
        cf.setUseMagneticAzimuth(false);
        String v = ProfileType.VERTICAL.name();
        LocalDate d = LocalDate.of(2020, 1, 15);
        // E0 is the start with no parent (-1); E1 (azimuth 90, length 10, depth 6) and E2 (azimuth
        // 180, length 5) each hang from the previous id, so the way from E2 to the exit runs
        // through both real shots.
        int e0 = cf.addStation("S", "x", d, "E0", 0, 0, 0, 0, -1, -1, TypeShot.START.name(), Color.BLUE, -87, 20, 0, 0, 0, 0, "", v, false);
        int e1 = cf.addStation("S", "x", d, "E1", 90, 10, 0, 6, e0, -1, TypeShot.REAL.name(), Color.BLUE, 0, 0, 0, 0, 0, 0, "", v, false);
        int e2 = cf.addStation("S", "x", d, "E2", 180, 5, 0, 6, e1, -1, TypeShot.REAL.name(), Color.BLUE, 0, 0, 0, 0, 0, 0, "", v, false);
        // Display data and the real neighbour nodes must be built before the shortest way to the
        // exit can be asked for.
        cf.buildDisplayData(false);
        cf.buildNeighbourNodesReal();
        List<DataStationFast> way = cf.buildWayFromArray(cf.getEntryofStation(e2), e2, cf.getShortestWayToExit(e2, false).array);
        Point3D station = cf.getCoordinateStation(e2);
        // With null distributions the replay adds no noise and lands exactly on E2's computed
        // coordinate, which anchors center for the checks below.
        assertEquals(0, station.distance(DensityGraph.getPositionSimulatedStation(way, Point3D.ZERO, null, null, null)), 1e-9);
        Point2D center = new Point2D(station.getX(), station.getY());

        // Two runs with different seeds give two graphs with one centre; expected is the
        // per-centre sum of both, taken before merge changes first.
        DensityGraph first = simulate(way, center, 1, 200);
        DensityGraph second = simulate(way, center, 7, 200);
        Map<Point2D, Integer> expected = counts(first);
        counts(second).forEach((c, n) -> expected.merge(c, n, Integer::sum));
        // The noise has zero mean, so the densest cell of the first run must lie within 1 unit of
        // the exact station.
        int densest = first.getCells().stream().mapToInt(DensityCell::getCount).max().orElse(0);
        DensityCell top = first.getCells().stream().filter(c -> c.getCount() == densest).findFirst().orElseThrow();
        assertTrue(top.getCenter().distance(center) <= 1.0, "densest cell " + top.getCenter());

        // After merge, first must hold all 400 samples, one cell per distinct centre, and exactly
        // the summed counts.
        first.merge(second);

        assertEquals(400, first.getCells().stream().mapToInt(DensityCell::getCount).sum());
        assertEquals(expected.size(), first.getCells().size(), "one cell per centre");
        assertEquals(expected, counts(first));
    }

    @Test
    void deepShotsSpreadLikeShallowOnes() {
        // two level 10 m shots at 30 m depth, north then east
        List<DataStationFast> way = List.of(new DataStationFast(10, 0, 30), new DataStationFast(10, 90, 30));
        Point3D start = new Point3D(0, 0, 30);
        // Replayed without noise, north then east gives x 10 and y -10 (north is -y), with the
        // start's z of 30 carried through unchanged.
        Point3D exact = DensityGraph.getPositionSimulatedStation(way, start, null, null, null);
        assertEquals(0, exact.distance(10, -10, 30), 1e-9);
        // Only the azimuth gets noise (seed 3, standard deviation 5); the largest of 200
        // deviations must exceed 0.5, so shots at depth still spread sideways.
        NormalDistribution azimut = new NormalDistribution(3, 0, 5);
        double spread = 0;
        for (int i = 0; i < 200; i++) {
            spread = Math.max(spread, exact.distance(DensityGraph.getPositionSimulatedStation(way, start, null, azimut, null)));
        }
        assertTrue(spread > 0.5, "spread " + spread);
    }

    @Test
    void resizeKeepsEveryCountOfOneRow() {
        // a graph centred on a station off the grid, four cells in one row, at most two cells
        DensityGraph graph = new DensityGraph(new Point2D(10.3, -4.7), 1, 2);
        // Four stations 1 m apart, starting on the centre, fill four cells, and the fifth lands in
        // the last one, giving five counts.
        for (int x = 0; x < 4; x++) {
            graph.addSimulatedStation(new Point2D(10.3 + x, -4.7));
        }
        graph.addSimulatedStation(new Point2D(13.3, -4.7));

        // resize must bring the graph down to its limit of two cells while the counts, summed into
        // the coarser cells, still total five.
        graph.resize();

        assertEquals(2, graph.getCells().size());
        assertEquals(5, graph.getCells().stream().mapToInt(DensityCell::getCount).sum());
    }
}

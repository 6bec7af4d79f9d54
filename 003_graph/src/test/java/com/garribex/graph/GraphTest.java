/*
 * Tests Graph's least-squares adjustment, terminal-vertex pruning and GraphML output, and
 * SparseMatrix solving before and after a line and column are removed. The link helper adds a
 * measured forward edge between two vertices already in the graph. Its shot vector is flat, with z
 * always 0.
 */
package com.garribex.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.graph.JAMA.Matrix;
import com.garribex.graph.JAMA.SparseMatrix;

import java.io.ByteArrayOutputStream;
import java.util.List;

import javafx.geometry.Point3D;

import org.junit.jupiter.api.Test;

class GraphTest {

    /**
     * Both IDs must already be in the graph; otherwise findVertex supplies a null endpoint to the
     * edge.
     */
    private static void link(Graph g, int from, int to, double x, double y) {
        g.addEdge(new DirectedEdge(g.findVertex(from), g.findVertex(to), new Point3D(x, y, 0), TypeVector.MEASURED, Direction.FORWARD));
    }

    @Test
    void leastSquareSpreadsLoopMisclosure() {
        Graph g = new Graph();
        // the fixed vertex is not first, so the removed row sits in the middle
        g.addVertex(new Vertex(1, new Point3D(10, 0, 1), TypePosition.UNKNOWN));
        g.addVertex(new Vertex(0, new Point3D(0, 0, 0), TypePosition.FIXED));
        g.addVertex(new Vertex(2, new Point3D(10, 10, 2), TypePosition.UNKNOWN));
        link(g, 0, 1, 10, 0);
        link(g, 1, 2, 0, 10);
        // The loop sums to 10 + 0 - 10 = 0 in x and 0 + 10 - 9.4 = 0.6 in y, so only y has a
        // misclosure.
        link(g, 2, 0, -10, -9.4);
        g.solveLeastSquare();

        // the 0.6 misclosure in y is shared in proportion to the shot lengths
        double r = -0.6 * 10 / (20 + Math.hypot(10, 9.4));
        Vertex v1 = g.findVertex(1);
        Vertex v2 = g.findVertex(2);
        assertEquals(10, v1.getPosition().getX(), 1e-6);
        assertEquals(r, v1.getPosition().getY(), 1e-6);
        // Z keeps its starting value of 1 exactly, although every shot has z 0.
        assertEquals(1, v1.getPosition().getZ());
        assertEquals(10, v2.getPosition().getX(), 1e-6);
        assertEquals(10 + 2 * r, v2.getPosition().getY(), 1e-6);
        // The correction holds the shift from the starting y of 10 to the adjusted 10 + 2r.
        assertEquals(2 * r, v2.getCorrection().getY(), 1e-6);
        assertEquals(TypePosition.ADJUSTED, v2.getTypePosition());
        // The fixed vertex keeps both its position and its FIXED type.
        assertEquals(new Point3D(0, 0, 0), g.findVertex(0).getPosition());
        assertEquals(TypePosition.FIXED, g.findVertex(0).getTypePosition());
    }

    @Test
    void removeTerminalVerticesPrunesDanglingChainOnly() {
        Graph g = new Graph();
        for (int id = 0; id <= 4; id++) {
            g.addVertex(new Vertex(id));
        }
        // Vertex 5 is fixed, so the branch 1 -> 5 survives pruning even though 5 has only one
        // edge.
        g.addVertex(new Vertex(5, new Point3D(0, 0, 0), TypePosition.FIXED));
        g.findVertex(0).setTypePosition(TypePosition.FIXED);
        link(g, 0, 1, 1, 0);
        link(g, 1, 2, 1, 0);
        link(g, 2, 0, 1, 0);
        link(g, 2, 3, 1, 0);
        link(g, 3, 4, 1, 0);
        link(g, 1, 5, 1, 0);

        // The chain 2 -> 3 -> 4 is peeled from its far end, so IDs come back in removal order: 4,
        // then 3.
        assertEquals(List.of(4, 3), g.removeTerminalVertices());
        assertNull(g.findVertex(3));
        assertNull(g.findVertex(4));
        // What remains is vertices 0, 1, 2 and 5, with edges 0-1, 1-2, 2-0 and 1-5.
        assertEquals(4, g.getVertices().size());
        assertEquals(4, g.getEdges().size());
        assertTrue(g.hasVerticeByID(2) && g.hasVerticeByID(5));
    }

    @Test
    void removeTerminalVerticesPrunesEveryChainEveryTime() {
        // Rebuilding and pruning 200 fresh graphs makes a result that depends on iteration order
        // show up as a failure.
        for (int run = 0; run < 200; run++) {
            Graph g = new Graph();
            // a fixed loop of 40 vertices, each with a dead-end chain of 3
            for (int id = 0; id < 160; id++) {
                g.addVertex(new Vertex(id));
            }
            g.findVertex(0).setTypePosition(TypePosition.FIXED);
            for (int i = 0; i < 40; i++) {
                link(g, i, (i + 1) % 40, 1, 0);
                // Loop vertex i gets chain 40+3i, 41+3i, 42+3i. For i = 39 that is 157 to 159, so
                // all 160 IDs are used exactly once.
                link(g, i, 40 + 3 * i, 0, 1);
                link(g, 40 + 3 * i, 41 + 3 * i, 0, 1);
                link(g, 41 + 3 * i, 42 + 3 * i, 0, 1);
            }

            // 40 chains of 3 vertices give 120 removals, leaving the 40-vertex loop and its 40
            // edges.
            assertEquals(120, g.removeTerminalVertices().size());
            assertEquals(40, g.getVertices().size());
            assertEquals(40, g.getEdges().size());
        }
    }

    @Test
    void saveGraphMLWritesNodesAndEdges() throws Exception {
        Graph g = new Graph();
        g.addVertex(new Vertex(7));
        g.addVertex(new Vertex(9));
        link(g, 7, 9, 1, 1);
        // This edge has no target. The expected XML lists only the 7 -> 9 edge, so an edge without
        // a target is not written.
        g.addEdge(new Edge(g.findVertex(7), null, new Point3D(1, 0, 0), TypeVector.MEASURED));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        g.saveGraphML(out);
        String xml = out.toString();
        assertTrue(xml.contains("<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\"><graph edgedefault=\"directed\" id=\"G\">"
                + "<node id=\"7\"/><node id=\"9\"/><edge source=\"7\" target=\"9\"/></graph></graphml>"), xml);
    }

    @Test
    void sparseMatrixSolveAlsoAfterRemovingLineColumn() {
        SparseMatrix a = new SparseMatrix(3, 3);
        // The matrix is symmetric tridiagonal and x = (1, 2, 3) solves it: 4+2 = 6, 1+6+3 = 10,
        // 2+6 = 8.
        double[][] values = {{4, 1, 0}, {1, 3, 1}, {0, 1, 2}};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                a.set(i, j, values[i][j]);
            }
        }
        Matrix b = new Matrix(3, 1);
        b.set(0, 0, 6);
        b.set(1, 0, 10);
        b.set(2, 0, 8);
        Matrix x = a.solve(b);
        assertEquals(1, x.get(0, 0), 1e-9);
        assertEquals(2, x.get(1, 0), 1e-9);
        assertEquals(3, x.get(2, 0), 1e-9);

        // without line and column 1 the system is 4 x = 8, 2 y = 6
        a.removeLineColumns(List.of(1));
        // Row 1 of b keeps its old value; it is dropped on the next step.
        b.set(0, 0, 8);
        b.set(2, 0, 6);
        // Indices are original row numbers. Removing the same index as in a keeps b's row count
        // equal to a's, which is 2.
        b.removeLines(List.of(1));
        x = a.solve(b);
        assertEquals(2, x.getRowDimension());
        assertEquals(2, x.get(0, 0), 1e-9);
        assertEquals(3, x.get(1, 0), 1e-9);

        // clear empties every remaining line, the last one too
        a.clear();
        assertEquals(0, a.getNumNZ());
        // A cell of an emptied line reads as 0, not as a missing entry.
        assertEquals(0, a.get(1, 1));
    }
}

/*
 * Tests MeshViewBuilder reading Wavefront OBJ files, with their MTL material files, and
 * whitespace-separated CSV point files into a NodeList of scene nodes. The helper build picks one
 * of the two readers and passes the same double property for all four property arguments. OBJ
 * input yields one TriangleMesh view, and each CSV point becomes a Box node; the tests check their
 * axis mapping and node ids.
 */
package com.garribex.OBJLib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Node;
import javafx.scene.shape.Box;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MeshViewBuilderTest {

    @TempDir
    Path dir;

    /**
     * The same property instance fills all four property slots.
     */
    private static NodeList build(File f, boolean obj) throws Exception {
        SimpleDoubleProperty p = new SimpleDoubleProperty();
        return obj ? MeshViewBuilder.buildFromOBJ(f, false, p, p, p, p) : MeshViewBuilder.buildFromPLYCSV(f, false, p, p, p, p);
    }

    @Test
    void objTriangleWithMaterial() throws Exception {
        Files.writeString(dir.resolve("tri.mtl"), "newmtl rock\nKd 0.5 0.5 0.5\nKs 0.1 0.1 0.1\nmap_Kd rock.png\n");
        Path obj = Files.writeString(dir.resolve("tri.obj"), "mtllib tri.mtl\nv 0 0 0\nv 1 0 0\nv 0 1 2\nusemtl rock\nf 1 2 3\n");
        NodeList list = build(obj.toFile(), true);
        assertEquals(1, list.getMeshViews().size());
        MeshView view = (MeshView) list.getMeshViews().get(0);
        TriangleMesh mesh = (TriangleMesh) view.getMesh();
        // OBJ z values are negated, so zeros come out as -0f; the float array check without a
        // delta tells -0f from 0, so the expected values must keep the sign.
        assertArrayEquals(new float[] {0, 0, -0f, 1, 0, -0f, 0, 1, -2}, mesh.getPoints().toArray(null));
        // Faces are pairs of point index and texture index; the 1-based OBJ indices become
        // 0-based, and with no vt lines every texture index is 0.
        assertArrayEquals(new int[] {0, 0, 1, 0, 2, 0}, mesh.getFaces().toArray(null));
        assertEquals("OBJOVERLAY", view.getId());
    }

    @Test
    void objMaterialMissingFromMtlFile() throws Exception {
        Files.writeString(dir.resolve("tri.mtl"), "newmtl rock\nKd 0.5 0.5 0.5\n");
        Path obj = Files.writeString(dir.resolve("tri.obj"), "mtllib tri.mtl\nv 0 0 0\nv 1 0 0\nv 0 1 2\nusemtl clay\nf 1 2 3\n");
        // A usemtl that names a material missing from the MTL file still yields a mesh.
        assertEquals(1, build(obj.toFile(), true).getMeshViews().size());
    }

    @Test
    void csvPointsBecomeBoxesUntilEmptyLine() throws Exception {
        Path csv = Files.writeString(dir.resolve("p.csv"),
                "1.0 2.0 3.0 0 0 0 255 255 255\nskip this line\n-4 5 6 1 2 3 4 5 6\n\n7 8 9 0 0 0 0 0 0\n");
        NodeList list = build(csv.toFile(), false);
        assertEquals(2, list.getMeshViews().size());
        Node first = list.getMeshViews().get(0);
        assertEquals("CSVOVERLAY", first.getId());
        // The point (1, 2, 3) ends up at (2, -1, 3): x takes the file's y, y takes minus the
        // file's x, and z stays.
        assertArrayEquals(new double[] {2, -1, 3}, new double[] {first.getTranslateX(), first.getTranslateY(), first.getTranslateZ()});
        Box second = (Box) list.getMeshViews().get(1);
        // Likewise (-4, 5, 6) maps to (5, 4, 6).
        assertArrayEquals(new double[] {5, 4, 6}, new double[] {second.getTranslateX(), second.getTranslateY(), second.getTranslateZ()});
    }
}

/*
 * Exercises SVG export of a CaveFile: the viewBox that is derived from a caller-given bounding
 * box, and number formatting of spline points under a locale that uses a comma as its decimal
 * separator. Each test builds a small project in memory with addStation, calls buildDisplayData,
 * and writes the SVG into a byte buffer. It then parses that buffer with the JDK DOM parser and
 * reads attributes back, so a malformed document fails at the parse step before any assertion
 * runs.
 */
package com.garribex.cavelib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.cavelib.carto.Layer;
import com.garribex.cavelib.carto.Point;
import com.garribex.cavelib.carto.SplineElement;
import com.garribex.cavelib.carto.SplineGrip;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.ProfileType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Locale;

import javafx.geometry.BoundingBox;
import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class SvgExportTest {

    @Test
    void viewBoxFramesTheBoundingBoxWithAMargin() throws Exception {
        CaveFile cf = new CaveFile();
        cf.setUnit("m");
        cf.setCaveName("CAVE");
        cf.setUseMagneticAzimuth(false);
        String v = ProfileType.VERTICAL.name();
        LocalDate d = LocalDate.of(2020, 1, 15);
        // The first station has no predecessor (-1, -1), is typed START and carries longitude -87
        // and latitude 20; its returned index becomes the from-station of E1.
        int e0 = cf.addStation("S", "x", d, "E0", 0, 0, 0, 0, -1, -1, TypeShot.START.name(), Color.BLUE, -87, 20, 0, 0, 0, 0, "", v, false);
        cf.addStation("S", "x", d, "E1", 90, 30, 0, 0, e0, -1, TypeShot.REAL.name(), Color.BLUE, 0, 0, 0, 0, 0, 0, "", v, false);
        cf.buildDisplayData(false);
        BitSet all = new BitSet();
        // BitSet.set uses an exclusive upper end, so stations 0 and 1 are both selected.
        all.set(0, 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The bounding box has minX 0, minY -5, width 30 and height 10, and the expected viewBox
        // below is checked against it.
        cf.exportSVGFile(out, all, 0.1, 0.2, false, Color.RED, Color.YELLOW, new BoundingBox(0, -5, 30, 10));

        String viewBox = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement().getAttribute("viewBox");
        double[] box = Arrays.stream(viewBox.split(" ")).mapToDouble(Double::parseDouble).toArray();
        // Against the box (0, -5, 30, 10) the width grows by 3 and the height by 1; the viewBox
        // string is passed as the message so that a failure shows the raw attribute.
        assertArrayEquals(new double[]{-3, -1, 33, 11}, box, 1e-9, viewBox);
    }

    @Test
    void splinePointsUseADotWhateverTheLocale() throws Exception {
        CaveFile cf = new CaveFile();
        cf.setUnit("m");
        cf.setCaveName("CAVE");
        // This project has only a start station, so the spline added below is the only drawn
        // content of note.
        cf.addStation("S", "x", LocalDate.of(2020, 1, 15), "E0", 0, 0, 0, 0, -1, -1, TypeShot.START.name(), Color.BLUE, -87, 20, 0, 0, 0, 0, "", ProfileType.VERTICAL.name(), false);
        cf.buildDisplayData(false);
        Layer layer = cf.getLayerList().get(1);
        SplineElement spline = new SplineElement();
        // The grip coordinates have fractional parts, so the output has to show a decimal
        // separator.
        spline.getSplineGrips().add(new SplineGrip(new Point(new Point2D(0.5, 0.25)), spline));
        spline.getSplineGrips().add(new SplineGrip(new Point(new Point2D(10.5, 0.25)), spline));
        spline.setLayer(layer);
        spline.setStyle(layer.getStyle());
        cf.addElement(spline);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Locale locale = Locale.getDefault();
        // The French locale formats decimals with a comma. It is set only around the export and
        // restored in finally, so the test's own assertions, and other tests in the same JVM,
        // still get the original locale even if the export throws.
        Locale.setDefault(Locale.FRANCE);
        try {
            // An empty BitSet selects no stations.
            cf.exportSVGFile(out, new BitSet(), 0.1, 0.2, false, Color.RED, Color.YELLOW, new BoundingBox(0, 0, 20, 20));
        } finally {
            Locale.setDefault(locale);
        }

        NodeList polylines = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toByteArray())).getElementsByTagName("polyline");
        // The test reads the last polyline in the document, which it takes to be the spline that
        // was added last.
        String points = ((Element) polylines.item(polylines.getLength() - 1)).getAttribute("points");
        // The points must read "0.50,0.25 ", with two decimals, a dot as decimal separator, a
        // comma between x and y, and a space before the next point; a locale-sensitive format
        // would have produced "0,50".
        assertTrue(points.startsWith("0.50,0.25 "), points);
    }
}

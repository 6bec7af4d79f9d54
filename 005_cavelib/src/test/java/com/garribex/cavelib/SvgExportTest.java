package com.garribex.cavelib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.ProfileType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.BitSet;

import javafx.geometry.BoundingBox;
import javafx.scene.paint.Color;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

class SvgExportTest {

    @Test
    void viewBoxFramesTheBoundingBoxWithAMargin() throws Exception {
        CaveFile cf = new CaveFile();
        cf.setUnit("m");
        cf.setCaveName("CAVE");
        cf.setUseMagneticAzimuth(false);
        String v = ProfileType.VERTICAL.name();
        LocalDate d = LocalDate.of(2020, 1, 15);
        int e0 = cf.addStation("S", "x", d, "E0", 0, 0, 0, 0, -1, -1, TypeShot.START.name(), Color.BLUE, -87, 20, 0, 0, 0, 0, "", v, false);
        cf.addStation("S", "x", d, "E1", 90, 30, 0, 0, e0, -1, TypeShot.REAL.name(), Color.BLUE, 0, 0, 0, 0, 0, 0, "", v, false);
        cf.buildDisplayData(false);
        BitSet all = new BitSet();
        all.set(0, 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        cf.exportSVGFile(out, all, 0.1, 0.2, false, Color.RED, Color.YELLOW, new BoundingBox(0, -5, 30, 10));

        String viewBox = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement().getAttribute("viewBox");
        double[] box = Arrays.stream(viewBox.split(" ")).mapToDouble(Double::parseDouble).toArray();
        assertArrayEquals(new double[]{-3, -1, 33, 11}, box, 1e-9, viewBox);
    }
}

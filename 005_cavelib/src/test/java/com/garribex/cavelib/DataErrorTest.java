/*
 * These tests open a two-station project and break its second shot on purpose. Then reportError
 * names the station and buildDisplayData throws a DrawingException whose message is that station's
 * ID. correctDataInconsistency stretches the shot to fit its depth and records the change in the
 * comment, after which drawing works. They also check that drawing absorbs a small excess, and
 * that an unknown parent ID is reported. A TML load of a row with no Type or Comment gives a real
 * shot.
 */
package com.garribex.cavelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garribex.cavelib.component.DataError;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.exceptions.DrawingException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class DataErrorTest {

    @Test
    void depthErrorIsReportedAndCorrected() throws Exception {
        CaveFile cave = ProjectFileTest.open("/two-stations.xml");
        SurveyData e1 = cave.getSurveyData().get(1);
        // A depth of 15 on a 10 m shot cannot be reached, so the shot is inconsistent.
        e1.setDepth(15);
        assertEquals(List.of(1), cave.reportError().stream().map(DataError::getStationID).toList());
        assertEquals("1", assertThrows(DrawingException.class, () -> cave.buildDisplayData(false)).getMessage());

        cave.correctDataInconsistency();
        // The new length is the depth plus 0.01, and the note records the old and new lengths
        // after the original comment "end".
        assertEquals(15.01, e1.getLength());
        assertEquals("end****Length10.0->15.01****", e1.getComment());
        cave.buildDisplayData(false);
        // The horizontal reach is √(15.01² − 15²) = √0.3001, about 0.548.
        assertEquals(Math.sqrt(15.01 * 15.01 - 225), cave.getCoordinateStation(1).getX(), 1e-9);
    }

    @Test
    void errorRules() throws Exception {
        CaveFile cave = ProjectFileTest.open("/two-stations.xml");
        SurveyData e1 = cave.getSurveyData().get(1);
        // an excess under 0.05 is absorbed by the drawing: the length grows by 0.05
        e1.setLength(5.98);
        cave.buildDisplayData(false);
        assertEquals(6.03, e1.getLength(), 1e-9);
        // a closure is not checked for depth, an unknown parent is reported
        cave.addClosing(1, 0);
        e1.setFromID(7);
        assertEquals(List.of(1), cave.reportError().stream().map(DataError::getStationID).toList());
    }

    @Test
    void shotWithoutTypeOrCommentIsReadAsARealShot() throws Exception {
        String xml;
        try (InputStream in = DataErrorTest.class.getResourceAsStream("/two-stations.xml")) {
            // Removes the Type and Comment elements from the row of station 1.
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("<Type>REAL</Type>", "").replace("<Comment>end</Comment>", "");
        }
        CaveFile cave = new CaveFile();
        cave.loadTMLFile(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), false);

        cave.buildDisplayData(false);

        assertEquals(TypeShot.REAL.name(), cave.getSurveyData().get(1).getType());
        // The shot is drawn at its full length of 10, so it is treated as a real shot.
        assertEquals(10, cave.getCoordinateStation(1).distance(cave.getCoordinateStation(0)), 1e-9);
    }
}

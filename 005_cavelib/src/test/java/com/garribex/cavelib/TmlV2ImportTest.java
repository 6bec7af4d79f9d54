/*
 * Covers two XML paths of CaveFile: importing a TMLv2 dataset through the JavaFX Task returned by
 * getImportTMLv2FileTask, and saving then reloading a native project. The import test needs a
 * fixed order of calls: initTaskImportTMLFileV2 first, then the input stream in inStream, and only
 * then fetching and running the task. The round trip writes the project to a byte buffer and loads
 * that buffer into a fresh CaveFile, so the loaded object shares no state with the saved one.
 */
package com.garribex.cavelib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.ProfileType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Project XML formats: the TMLv2 import and the native project save/load. */
class TmlV2ImportTest {

    /**
     * Platform.startup may run only once per JVM and throws IllegalStateException on a second
     * call, which is caught so that several test classes can each start the toolkit.
     */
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
     * Builds one ArianeDS record. Only the id, name, from-id, type, length, azimuth and depthout
     * vary; the cave name, section, explorer, date, colour and GPS values are the same in every
     * record, and goesto is always -1.
     */
    private static String record(int id, String name, int from, String type, double length, double az, double depth) {
        return "<ArianeDS><ID>" + id + "</ID><nomsegment>" + name + "</nomsegment><nomtopo>Cave</nomtopo>"
                + "<comesfrom>" + from + "</comesfrom><goesto>-1</goesto><nomsection>S</nomsection>"
                + "<typesegment>" + type + "</typesegment><nomexplorateur>x</nomexplorateur>"
                + "<datexplo>2010-05-01T00:00:00</datexplo><colorsection>#FF0000FF</colorsection>"
                + "<taille>" + length + "</taille><direction>" + az + "</direction><depthout>" + depth + "</depthout>"
                + "<depthin>0</depthin><GPSLong>-87</GPSLong><GPSLat>20</GPSLat><Comment></Comment></ArianeDS>";
    }

    @Test
    void importsStationNamesAndCaveName() throws Exception {
        CaveFile cf = new CaveFile();
        cf.initTaskImportTMLFileV2();
        cf.inStream = new ByteArrayInputStream(("<DataSetTopo>" + record(0, "A0", -1, "START", 0, 0, 0)
                + record(1, "A1", 0, "REAL", 10, 90, 6) + "</DataSetTopo>").getBytes(StandardCharsets.UTF_8));
        // The task is fetched only after inStream is set.
        Task<Void> task = cf.getImportTMLv2FileTask();

        // run executes the import on the test thread, and get then rethrows any failure from it
        // wrapped in an ExecutionException, so an import error fails the test instead of being
        // lost.
        task.run();
        task.get();

        assertEquals("Cave", cf.getCaveName());
        // The import leaves the unit at "ft".
        assertEquals("ft", cf.getUnit());
        // The depth comes from depthout, so A1's 6 becomes 6.0, and the from-id comes from
        // comesfrom, with -1 for the START record.
        assertEquals(List.of("0 A0 -1 START 0.0", "1 A1 0 REAL 6.0"), cf.getSurveyData().stream()
                .map(s -> s.getID() + " " + s.getName() + " " + s.getFromID() + " " + s.getType() + " " + s.getDepth())
                .collect(Collectors.toList()));
        SurveyData a1 = cf.getSurveyData().get(1);
        assertEquals(10.0, a1.getLength());
        assertEquals(90.0, a1.getAzimut());
        // Only the day part of the datexplo timestamp is kept.
        assertEquals("2010-05-01", a1.getDate());
    }

    @Test
    void savedProjectLoadsBackItsFirstStartElevation() throws Exception {
        CaveFile cf = new CaveFile();
        cf.setUnit("m");
        cf.setCaveName("Cave");
        cf.addStation("S", "x", LocalDate.of(2020, 1, 15), "E0", 0, 0, 0, 0, -1, -1, TypeShot.START.name(), Color.BLUE,
                -87, 20, 0, 0, 0, 0, "", ProfileType.VERTICAL.name(), false);
        // The elevation is set after the first START station exists.
        cf.setFirstStartAbsoluteElevation(123.5);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cf.saveTMLFile(out, false, false, null);

        CaveFile loaded = new CaveFile();
        // The saved bytes are reloaded into a separate CaveFile, so the assertion reads only what
        // went through the file.
        loaded.loadTMLFile(new ByteArrayInputStream(out.toByteArray()), false);

        assertEquals(123.5, loaded.getFirstStartAbsoluteElevation());
    }
}

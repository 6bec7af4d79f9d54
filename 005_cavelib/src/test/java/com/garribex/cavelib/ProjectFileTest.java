/*
 * Round-trips project files through CaveFile's XML load and save: a project is read from a test
 * resource, edited, written to a byte array and read back. The tests cover a full save, a filtered
 * save, the short-tag form read back through the live import Task, and a stream whose writes
 * always fail. They also cover the defaults that loading applies to walls and shot types. The
 * JavaFX toolkit is started once before the tests.
 */
package com.garribex.cavelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.corridor.RadiusVector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProjectFileTest {

    @BeforeAll
    static void startToolkit() {
        try {
            // An IllegalStateException here means the toolkit is already running, so it is
            // ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
    }

    /** Opens a project file of src/test/resources as the program does. */
    static CaveFile open(String resource) throws Exception {
        CaveFile cave = new CaveFile();
        try (InputStream in = ProjectFileTest.class.getResourceAsStream(resource)) {
            cave.loadTMLFile(in, false);
        }
        return cave;
    }

    /**
     * Picks the radius vector at exactly the given angle; get throws when the shape has none
     * there, which fails the test.
     */
    private static RadiusVector radius(SurveyData data, double angle) {
        return data.getShape().getRadiusCollection().stream().filter(r -> r.getAngle() == angle).findFirst().get();
    }

    @Test
    void openEditSaveAndReopen() throws Exception {
        CaveFile cave = open("/two-stations.xml");
        SurveyData e1 = cave.getSurveyData().get(1);
        // The profile azimuth and one radius tension are changed so the save and reload must carry
        // them, along with the LRUD values already in the resource.
        e1.getShape().setHasProfileAzimut(true);
        e1.getShape().setProfileAzimut(45);
        radius(e1, 270).setTensionProfile(0.8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The two false flags and the null filter give the full save with long tags.
        cave.saveTMLFile(out, false, false, null);

        CaveFile reopened = new CaveFile();
        reopened.loadTMLFile(new ByteArrayInputStream(out.toByteArray()), false);
        SurveyData r1 = reopened.getSurveyData().get(1);
        assertEquals("m", reopened.getUnit());
        assertEquals("E1", r1.getName());
        assertEquals(List.of(1.0, 1.0, 2.0, 2.0), List.of(r1.getUp(), r1.getDown(), r1.getLeft(), r1.getRight()));
        assertEquals(4, r1.getShape().getRadiusCollection().size());
        assertTrue(r1.getShape().isHasProfileAzimut());
        assertEquals(45, r1.getShape().getProfileAzimut());
        assertEquals(0.8, radius(r1, 270).getTensionProfile());
    }

    @Test
    void filteredSaveKeepsTheEntranceElevation() throws Exception {
        CaveFile cave = open("/two-stations.xml");
        cave.setFirstStartAbsoluteElevation(250.5);
        // Only bit 0 is set, so the filtered save keeps just the entrance, yet the first start's
        // absolute elevation must still be written.
        BitSet first = new BitSet();
        first.set(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cave.saveTMLFile(out, false, true, first);

        CaveFile reopened = new CaveFile();
        reopened.loadTMLFile(new ByteArrayInputStream(out.toByteArray()), false);
        assertEquals(1, reopened.getSurveyData().size());
        assertEquals(250.5, reopened.getFirstStartAbsoluteElevation());
    }

    @Test
    void aFailedSaveIsReported() throws Exception {
        // Every write throws, so both the long-tag and the short-tag save must report false rather
        // than throw, while a working stream still returns true.
        OutputStream broken = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        };
        CaveFile cave = open("/two-stations.xml");
        assertFalse(cave.saveTMLFile(broken, false, false, null));
        assertFalse(cave.saveTMLFile(broken, true, false, null));
        assertTrue(cave.saveTMLFile(new ByteArrayOutputStream(), false, false, null));
    }

    @Test
    void shortTagsOpenThroughImportTask() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With the second argument true the save writes abbreviated tags: every short tag in the
        // abbreviation list must appear, and the long SurveyData, RadiusVector and angle tags must
        // not.
        open("/two-stations.xml").saveTMLFile(out, true, false, null);
        String xml = out.toString();
        for (String tag : CaveFile.XMLAbbreviation.getShortList()) {
            assertTrue(xml.contains(tag), tag);
        }
        assertFalse(xml.contains("<SurveyData>") || xml.contains("<RadiusVector>") || xml.contains("<angle>"));

        CaveFile reopened = new CaveFile();
        // The import task reads from the inStream field, so it is set before
        // initTaskImportTMLLiveFile; run executes the task on this thread, and get rethrows any
        // failure.
        reopened.inStream = new ByteArrayInputStream(out.toByteArray());
        reopened.initTaskImportTMLLiveFile();
        Task<Void> task = reopened.getImportTMLFileTask();
        task.run();
        task.get();
        assertEquals(2, reopened.getSurveyData().size());
        assertEquals(2.0, reopened.getSurveyData().get(1).getLeft());
    }

    @Test
    void loadingFixesWallsAndTypes() throws Exception {
        // Templates for hand-written shots (ID, from ID, type, optional shape). The second shot
        // has the type walk with both walls 0.01; the third is REAL with one 0.01 wall and one 3 m
        // wall.
        String shot = "<SurveyData><ID>%d</ID><FromID>%d</FromID><ClosureToID>-1</ClosureToID><Name>N</Name><Section>S</Section>"
                + "<Type>%s</Type><Color>0x0000ffff</Color><Profiletype>VERTICAL</Profiletype><Length>1</Length><Comment></Comment>%s</SurveyData>";
        String shape = "<Shape><RadiusCollection><RadiusVector><angle>0</angle><length>%s</length></RadiusVector>"
                + "<RadiusVector><angle>90</angle><length>%s</length></RadiusVector></RadiusCollection></Shape>";
        String xml = "<CaveFile><Data>" + String.format(shot, 0, -1, "START", "")
                + String.format(shot, 1, 0, "walk", String.format(shape, "0.01", "0.01"))
                + String.format(shot, 2, 1, "REAL", String.format(shape, "0.01", "3")) + "</Data><unit>m</unit></CaveFile>";
        CaveFile cave = new CaveFile();
        cave.loadTMLFile(new ByteArrayInputStream(xml.getBytes()), false);
        List<SurveyData> data = cave.getSurveyData();
        // no walls: up, down, right and left of length 0
        assertEquals(List.of(0.0, 180.0, 90.0, 270.0), data.get(0).getShape().getRadiusCollection().stream().map(RadiusVector::getAngle).toList());
        assertTrue(data.get(0).getShape().getRadiusCollection().stream().allMatch(r -> r.getLength() == 0));
        // placeholder walls become real zeros, measured walls are kept
        assertEquals("REAL", data.get(1).getType());
        assertEquals(0.0, radius(data.get(1), 90).getLength());
        assertEquals(0.01, radius(data.get(2), 0).getLength());
    }
}

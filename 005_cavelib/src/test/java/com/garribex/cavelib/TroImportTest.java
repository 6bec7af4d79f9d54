/*
 * Writes .tro survey text to a temporary file, loads it, and checks the survey records and, after
 * buildDisplayData, the station coordinates. The text is a five-line header, then sections that
 * each open with a Param line and one skipped line, then shot lines, and a Configuration line at
 * the end. Each shot line holds from, to, length, azimuth, a fifth value and four LRUD columns.
 * The tests cover clinometer and depth sections, shots whose only known station is the to-station,
 * shots between two stations that are both known, which add a starred copy plus a CLOSURE record,
 * and shots from stations of an earlier section.
 */
package com.garribex.cavelib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garribex.cavelib.component.SurveyData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TroImportTest {

    private static final String HEADER = "h1\nh2\nh3\nh4\nh5\n";
    /**
     * "Clino" makes the fifth column an inclination, and the line after Param is skipped.
     */
    private static final String PARAM = "Param Deca Degd Clino Degd 0.0000 Dir,Dir,Dir Std\nignored\n";
    /**
     * A0 to A1 is 10 m at azimuth 90 sloping -30°, which gives 10·sin 30 = 5 m of depth and 10·cos
     * 30 = √75 ≈ 8.66 m east. A1 to A2 is 5 m south on the flat, with all LRUD values at 0.5. The
     * blank line ends the section.
     */
    private static final String CLINO_SECTION = PARAM
            + "A0 A1 10.00 90.00 -30.00 1.00 2.00 3.00 4.00\n"
            + "A1 A2 5.00 180.00 0.00 0.50 0.50 0.50 0.50\n\n";

    @TempDir
    Path dir;

    /**
     * Unit and azimuth mode are set after the load, so they take effect for the coordinate build,
     * not for the parse.
     */
    private CaveFile load(String tro) throws Exception {
        File file = dir.resolve("cave.tro").toFile();
        Files.writeString(file.toPath(), tro);
        CaveFile cave = new CaveFile();
        cave.loadTROFile(file);
        cave.setUnit("m");
        cave.setUseMagneticAzimuth(false);
        return cave;
    }

    @Test
    void importAndDraw() throws Exception {
        CaveFile cave = load(HEADER + CLINO_SECTION + "[Configuration 5.0]\n");
        List<SurveyData> data = cave.getSurveyData();
        assertEquals(List.of("A0", "A1", "A2"), data.stream().map(SurveyData::getName).toList());
        // The first station of the first section becomes START with from-id -1.
        assertEquals("START", data.get(0).getType());
        assertEquals(List.of(-1, 0, 1), data.stream().map(SurveyData::getFromID).toList());
        assertEquals(5.0, data.get(1).getDepth());
        // A2 keeps A1's depth of 5 because its shot has no slope.
        assertEquals(5.0, data.get(2).getDepth());
        // LEFT RIGHT UP DOWN columns
        assertEquals(List.of(1.0, 2.0, 3.0, 4.0), List.of(data.get(1).getLeft(), data.get(1).getRight(), data.get(1).getUp(), data.get(1).getDown()));
        cave.buildDisplayData(false);
        assertEquals(Math.sqrt(75), cave.getCoordinateStation(1).getX(), 1e-9);
        assertEquals(Math.sqrt(75), cave.getCoordinateStation(2).getX(), 1e-9);
        // A2 lies at y 5 after a 5 m shot at azimuth 180, so south is positive y and north
        // negative.
        assertEquals(5, cave.getCoordinateStation(2).getY(), 1e-9);
    }

    @Test
    void shotsEndingAtKnownStationsInBothPasses() throws Exception {
        // T0 to T1 runs 10 m east and T1 to T2 5 m east, which puts T2 at (15, 0). T5 is unknown
        // while T2 is known, so T5 is hung off T2. T5 to T1 joins two known stations and becomes a
        // loop.
        CaveFile cave = load(HEADER + PARAM
                + "T0 T1 10.00 90.00 0.00 0 0 0 0\n"
                + "T1 T2 5.00 90.00 0.00 0 0 0 0\n"
                + "T5 T2 4.00 180.00 0.00 0 0 0 0\n"
                + "T5 T1 6.40 231.34 0.00 0 0 0 0\n\n"
                // first station unknown, last one known: read from the end
                + PARAM
                + "U1 U2 3.00 0.00 0.00 0 0 0 0\n"
                + "U2 X 1.00 0.00 0.00 0 0 0 0\n"
                + "U2 T1 12.00 90.00 0.00 0 0 0 0\n"
                + "U2 T0 2.00 90.00 0.00 0 0 0 0\n\n[Configuration 5.0]\n");
        cave.buildDisplayData(false);

        List<SurveyData> data = cave.getSurveyData();
        assertEquals(List.of("T0", "T1", "T2", "T5", "T1*", "CLOSURE:T1", "U2", "T1*", "CLOSURE:T1", "X", "U1"),
                data.stream().map(SurveyData::getName).toList());
        // T5 hangs off T2 (id 2) because the shot is taken from its known end.
        assertEquals(2, data.get(3).getFromID());
        // The shot from T5 to T2 points south, so T5 sits 4 m north of T2, at (15, -4).
        assertEquals(0, cave.getCoordinateStation(3).distance(15, -4, 0), 1e-9);
        // U2 is placed from T0 (id 0), the last shot of the second section, because that section
        // is read from its end.
        assertEquals(0, data.get(6).getFromID());
        // each loop end is tied to T1 and stands on it
        for (int i : new int[] {4, 7}) {
            // Each loop adds a record named "CLOSURE:T1" of type CLOSURE right after the starred
            // copy.
            assertEquals("CLOSURE", data.get(i + 1).getType());
            // The closure runs from the starred copy (i) to the real T1 (id 1).
            assertEquals(List.of(i, 1), List.of(data.get(i + 1).getFromID(), data.get(i + 1).getClosureToID()));
            // A tolerance of 0.01 absorbs the rounding in 6.40 m at 231.34°, which is about 5 m
            // west and 4 m south of T5.
            assertEquals(0, cave.getCoordinateStation(i).distance(10, 0, 0), 0.01);
        }
        // U2 is 2 m west of T0, at (-2, 0), so X, 1 m north of U2, lies at (-2, -1).
        assertEquals(0, cave.getCoordinateStation(9).distance(-2, -1, 0), 1e-9);
        // U1 to U2 runs 3 m north, so U1 lies 3 m south of U2, at (-2, 3).
        assertEquals(0, cave.getCoordinateStation(10).distance(-2, 3, 0), 1e-9);
    }

    @Test
    void shotsFromStationsOfAnotherSection() throws Exception {
        // forward pass: a loop shot from T0 of section 1 ends at U1
        CaveFile cave = load(HEADER + PARAM
                + "T0 T1 10.00 90.00 0.00 0 0 0 0\n"
                + "T1 T2 10.00 0.00 0.00 0 0 0 0\n"
                + PARAM
                + "T2 U1 10.00 270.00 0.00 0 0 0 0\n"
                + "T0 U1 10.00 0.00 0.00 0 0 0 0\n\n[Configuration 5.0]\n");
        cave.buildDisplayData(false);
        List<SurveyData> data = cave.getSurveyData();
        // In the forward pass T2 to U1 places U1 at (0, -10); the later shot from T0 to U1 then
        // joins two known stations and adds U1* and a closure.
        assertEquals(List.of("T0", "T1", "T2", "U1", "U1*", "CLOSURE:U1"), data.stream().map(SurveyData::getName).toList());
        assertEquals(0, data.get(4).getFromID());
        // The closure runs from U1* (id 4) to U1 (id 3).
        assertEquals(List.of(4, 3), List.of(data.get(5).getFromID(), data.get(5).getClosureToID()));
        assertEquals(0, cave.getCoordinateStation(4).distance(0, -10, 0), 1e-9);
        assertEquals(0, cave.getCoordinateStation(3).distance(0, -10, 0), 1e-9);

        // reversed pass: the middle shot starts at T0 of section 1
        cave = load(HEADER + PARAM
                + "T0 T1 10.00 90.00 0.00 0 0 0 0\n"
                + PARAM
                + "U0 U1 5.00 0.00 0.00 0 0 0 0\n"
                + "T0 W1 3.00 180.00 0.00 0 0 0 0\n"
                + "U1 T1 5.00 90.00 0.00 0 0 0 0\n\n[Configuration 5.0]\n");
        cave.buildDisplayData(false);
        data = cave.getSurveyData();
        // U1 to T1 is read first and places U1 5 m west of T1, at (5, 0). T0 to W1 comes next, and
        // U0 to U1 last, once U1 is known.
        assertEquals(List.of("T0", "T1", "U1", "W1", "U0"), data.stream().map(SurveyData::getName).toList());
        // W1 hangs off T0 and U0 off U1 (id 2), so a shot can start from a station of section 1.
        assertEquals(List.of(-1, 0, 1, 0, 2), data.stream().map(SurveyData::getFromID).toList());
        assertEquals(0, cave.getCoordinateStation(2).distance(5, 0, 0), 1e-9);
        assertEquals(0, cave.getCoordinateStation(3).distance(0, 3, 0), 1e-9);
        // U0 to U1 points north, so U0 lies 5 m south of U1, at (5, 5).
        assertEquals(0, cave.getCoordinateStation(4).distance(5, 5, 0), 1e-9);
    }

    @Test
    void depthSectionJoinsExistingStation() throws Exception {
        // not Clino: the fifth column is the depth, negated; "*" reads as 0
        CaveFile cave = load(HEADER + CLINO_SECTION
                + "Param Deca Degd Prof Degd 0.0000 Dir,Dir,Dir Std\nignored\n"
                + "A2 B1 4.00 0.00 -7.00 * 1.00 1.00 1.00\n[Configuration 5.0]\n");
        // Index 3 follows A0, A1 and A2 of the first section.
        SurveyData b1 = cave.getSurveyData().get(3);
        assertEquals("B1", b1.getName());
        // The second section is named "Section2".
        assertEquals("Section2", b1.getSection());
        // B1 joins the existing A2 (id 2) rather than starting a new chain.
        assertEquals(2, b1.getFromID());
        // The depth column value -7 becomes a depth of 7.
        assertEquals(7.0, b1.getDepth());
        assertEquals(0.0, b1.getLeft());
    }
}

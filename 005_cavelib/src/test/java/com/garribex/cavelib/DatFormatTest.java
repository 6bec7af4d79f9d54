/*
 * These tests write Compass survey text with CRLF line ends into a temporary folder and load it
 * into a CaveFile. They check the station names, depths, LRUD values, dates, links between survey
 * blocks and loop closures. Blocks end at a form-feed line, and one file also ends with a Ctrl-Z
 * mark. The export test writes a MAK file plus its DAT, checks the column layout of one row, and
 * reads the DAT back. It then compares type, length, azimuth, depth and LRUD station by station.
 */
package com.garribex.cavelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.ProfileType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.BitSet;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Compass DAT import and MAK+DAT export. */
class DatFormatTest {

    /**
     * Shared block header: team, declination, format, corrections, then the column titles. The
     * columns run FROM, TO, LENGTH, BEARING, INC, LEFT, UP, DOWN, RIGHT.
     */
    private static final String HEADER = "SURVEY TEAM:\r\nbob\r\n"
            + "DECLINATION:    0.00  FORMAT: DDDDLUDRLADN  CORRECTIONS:  0.00 0.00 0.00\r\n\r\n"
            + "    FROM       TO   LENGTH  BEARING      INC     LEFT       UP     DOWN    RIGHT   FLAGS  COMMENTS\r\n\r\n";

    /**
     * JUnit gives every test a fresh empty folder here.
     */
    @TempDir
    Path dir;

    @Test
    void importsEveryBlockUpToTheEndMark() throws Exception {
        File dat = dir.resolve("cave.dat").toFile();
        // Survey dates are written month, day, year; the text is written as ISO-8859-1, the same
        // charset the reads use.
        Files.writeString(dat.toPath(), "CAVE\r\nSURVEY NAME: A\r\nSURVEY DATE: 1 15 2020  COMMENT:x\r\n" + HEADER
                + "      A1       A2    10.00    90.00   -30.00     1.00     2.00     3.00     4.00\r\n"
                + "      A2       A3     5.00   180.00     0.00     0.00     0.00     0.00     0.00\r\n"
                + "\f\r\n"
                + "CAVE\r\nSURVEY NAME: B\r\nSURVEY DATE: 2 3 2021  COMMENT:y\r\n" + HEADER
                + "      B1       B2     4.00     0.00     0.00     0.00     0.00     0.00     0.00\r\n"
                + "\f\r\n\u001A", StandardCharsets.ISO_8859_1);
        CaveFile cf = load(dat);

        // A1 appears even though it is never a TO station, and both blocks are read.
        assertEquals(List.of("A1", "A2", "A3", "B1", "B2"),
                cf.getSurveyData().stream().map(SurveyData::getName).sorted().collect(Collectors.toList()));
        SurveyData a2 = byName(cf, "A2");
        // 10 m at −30° drops 10·sin 30° = 5 m, and depth counts downward.
        assertEquals(5.0, a2.getDepth(), 1e-9);
        assertEquals(1.0, a2.getLeft(), 1e-9);
        assertEquals(2.0, a2.getUp(), 1e-9);
        assertEquals(3.0, a2.getDown(), 1e-9);
        assertEquals(4.0, a2.getRight(), 1e-9);
        // "2 3 2021" is month 2, day 3, so the date reads 2021-02-03.
        assertEquals("2021-02-03", byName(cf, "B2").getDate());
    }

    @Test
    void laterSurveyJoinsEarlierStationClosesItsLoopAndEndsWithoutMark() throws Exception {
        File dat = dir.resolve("join.dat").toFile();
        Files.writeString(dat.toPath(), "CAVE\r\nSURVEY NAME: A\r\nSURVEY DATE: 1 15 2020  COMMENT:x\r\n" + HEADER
                + "      A1       A2    20.00    90.00   -30.00     0.00     0.00     0.00     0.00\r\n"
                + "\f\r\n"
                + "CAVE\r\nSURVEY NAME: B\r\nSURVEY DATE: 2 3 2021  COMMENT:y\r\n" + HEADER
                + "      A2       B1    10.00     0.00   -90.00     0.00     0.00     0.00     0.00\r\n"
                + "      B1       B2    10.00    90.00     0.00     0.00     0.00     0.00     0.00\r\n"
                + "      B2       B3    10.00     0.00     0.00     0.00     0.00     0.00     0.00\r\n"
                + "      B3       B4    10.00   270.00     0.00     0.00     0.00     0.00     0.00\r\n"
                + "      B4       B1    10.00   180.00     0.00     0.00     0.00     0.00     0.00\r\n"
                + "      B5       B3     4.00   180.00     0.00     0.00     0.00     0.00     0.00\r\n"
                + "\f\r\n"
                // ends at B2: read from the end
                + "CAVE\r\nSURVEY NAME: C\r\nSURVEY DATE: 2 4 2021  COMMENT:z\r\n" + HEADER
                + "      C1       C2     3.00     0.00     0.00     0.00     0.00     0.00     0.00\r\n"
                + "      C2       B2     2.00    90.00     0.00     0.00     0.00     0.00     0.00\r\n"
                + "\f\r\n", StandardCharsets.ISO_8859_1);
        CaveFile cf = load(dat);

        SurveyData a2 = byName(cf, "A2");
        SurveyData b1 = byName(cf, "B1");
        assertEquals("B", b1.getSection());
        // B starts at A2 (depth 10): its whole survey is counted from there
        assertEquals(a2.getID(), b1.getFromID());
        // The shot A2→B1 goes 10 m straight down (−90°) from A2 at depth 10, giving 20. B3 is
        // reached by horizontal shots only, so it stays at 20.
        assertEquals(20.0, b1.getDepth(), 1e-9);
        assertEquals(20.0, byName(cf, "B3").getDepth(), 1e-9);
        // a shot from a new station to a known one hangs the new station from the known one
        SurveyData b5 = byName(cf, "B5");
        assertEquals(byName(cf, "B3").getID(), b5.getFromID());
        // The shot B5→B3 at 180° is reversed, so B5 hangs from B3 at azimuth 0, and B3 is not
        // created a second time.
        assertEquals(0.0, b5.getAzimut(), 1e-9);
        assertEquals(1, cf.getSurveyData().stream().filter(s -> s.getName().equals("B3")).count());
        SurveyData c2 = byName(cf, "C2");
        assertEquals(byName(cf, "B2").getID(), c2.getFromID());
        // C2→B2 is level, so C2 keeps B2's depth of 20.
        assertEquals(20.0, c2.getDepth(), 1e-9);
        assertEquals(c2.getID(), byName(cf, "C1").getFromID());
        // the loop end B1* is tied to B1
        List<SurveyData> closures = cf.getSurveyData().stream()
                .filter(s -> s.getType().equals(TypeShot.CLOSURE.name())).collect(Collectors.toList());
        assertEquals(1, closures.size());
        // The closing shot B4→B1 creates a second station B1*, and one closure shot ties it back
        // to B1.
        assertEquals(byName(cf, "B1*").getID(), closures.get(0).getFromID());
        assertEquals(b1.getID(), closures.get(0).getClosureToID());
    }

    @Test
    void exportedMakDatReadsBack() throws Exception {
        CaveFile cf = new CaveFile();
        cf.setUnit("m");
        cf.setCaveName("CAVE");
        LocalDate d = LocalDate.of(2020, 1, 15);
        String v = ProfileType.VERTICAL.name();
        // Three chained stations, with walls only on E1, so LRUD values go through the round trip.
        int e0 = cf.addStation("S", "bob", d, "E0", 0, 0, 0, 0, -1, -1, TypeShot.START.name(), Color.BLUE, -87, 20, 0, 0, 0, 0, "", v, false);
        int e1 = cf.addStation("S", "bob", d, "E1", 90, 10, 0, 5, e0, -1, TypeShot.REAL.name(), Color.BLUE, 0, 0, 1, 2, 3, 4, "", v, false);
        cf.addStation("S", "bob", d, "E2", 180, 5, 0, 5, e1, -1, TypeShot.REAL.name(), Color.BLUE, 0, 0, 0, 0, 0, 0, "", v, false);
        File mak = dir.resolve("cave.mak").toFile();

        // The BitSet passed in is empty.
        cf.exportMAKFile(mak, new BitSet());

        // The DAT file is written next to the MAK file, with ".DAT" appended to its full path.
        File dat = new File(mak.getAbsolutePath() + ".DAT");
        List<String> lines = Files.readAllLines(dat.toPath(), StandardCharsets.ISO_8859_1);
        // FROM sits right-aligned in its own 8-character column, as in the closure rows
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("       0        1     10.0     90.0")), String.join("\n", lines));
        CaveFile back = load(dat);
        // The re-read file gives the same type, length, azimuth, depth and LRUD for each station,
        // in list order.
        assertEquals(shots(cf), shots(back));
    }

    /**
     * The unit is set to metres before loading.
     */
    private static CaveFile load(File dat) throws Exception {
        CaveFile cf = new CaveFile();
        cf.setUnit("m");
        cf.loadDATFile(dat);
        return cf;
    }

    /**
     * Returns the first station with that name, and throws if none matches.
     */
    private static SurveyData byName(CaveFile cf, String name) {
        return cf.getSurveyData().stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow();
    }

    /** Type, length, azimuth, depth and LRUD of every station, in ID order (names become IDs in DAT). */
    private static List<String> shots(CaveFile cf) {
        // One string per station, in the order of the survey list.
        return cf.getSurveyData().stream()
                .map(s -> s.getType() + " " + s.getLength() + " " + s.getAzimut() + " " + s.getDepth() + " "
                + s.getLeft() + " " + s.getUp() + " " + s.getDown() + " " + s.getRight())
                .collect(Collectors.toList());
    }
}

/*
 * Imports Walls survey files through CaveFile's SRV import task and checks the stations it builds.
 * srvImport writes the given lines to a temporary .srv file and prepares the task. run executes
 * the task on this thread, then on the JavaFX thread finds the report dialog titled SRV Import,
 * reads its text and presses OK. The tests cover units and column order, prefixes, fixes, missing
 * depths, a long passage, indentation, and a WPJ project that names its SRV file.
 */
package com.garribex.cavelib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.task.SRVImportTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Walls SRV files and WPJ projects. */
class SrvImportTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test class
        }
        // closing the report window must not shut the toolkit down
        Platform.setImplicitExit(false);
    }

    /**
     * Gives one line per station: name, type, length, azimuth, depth, LRUD in left,right,up,down
     * order, and the comment, so whole imports compare as lists of strings.
     */
    private static String describe(SurveyData s) {
        return s.getName() + " " + s.getType() + " " + s.getLength() + " " + s.getAzimut() + " " + s.getDepth()
                + " <" + s.getLeft() + "," + s.getRight() + "," + s.getUp() + "," + s.getDown() + "> " + s.getComment();
    }

    /** Runs the import, then presses OK on its report window and returns the report text. */
    private static String run(CaveFile cf) throws Exception {
        SRVImportTask task = cf.getImportSRVFilesTask();
        task.run();
        task.get();
        CompletableFuture<String> report = new CompletableFuture<>();
        // Windows can only be looked up on the FX thread, hence runLater; if no SRV Import dialog
        // is open the future completes with a marker text, so the test fails on the comparison
        // instead of hanging, and get waits at most 10 seconds.
        Platform.runLater(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage && "SRV Import".equals(((Stage) w).getTitle())).findFirst()
                .ifPresentOrElse(w -> {
                    DialogPane pane = (DialogPane) w.getScene().getRoot();
                    report.complete(pane.getContentText());
                    ((Button) pane.lookupButton(ButtonType.OK)).fire();
                }, () -> report.complete("no report window")));
        return report.get(10, TimeUnit.SECONDS);
    }

    @Test
    void importsShotsUnderPrefixWithLrudOnlyLine() throws Exception {
        CaveFile cf = srvImport("a.srv",
                "#UNITS METERS ORDER=DAV",
                "#DATE 2020-01-15",
                "#PREFIX P",
                "#FIX A1 W87.0 N20.0 0",
                "A1 A2 10.0 90 -30 <1,1,1,1> ;first",
                "A2 A3 5.0 180 0",
                "A3 <2,3,4,5>");

        String report = run(cf);

        assertEquals("Files scanned: 1\nFixes: 1\nOriginal data: 3\nRebuild data: 2", report);
        // A2 is 5 m deep because the 10 m shot at -30 inclination drops 10 * sin 30 = 5 m while
        // its length stays 10. The LRUD-only A3 line gives walls to A3, and the first shot's LRUD
        // and comment go to the start.
        assertEquals(List.of(
                "P:A1 START 0.0 0.0 0.0 <1.0,1.0,1.0,1.0> first",
                "P:A2 REAL 10.0 90.0 5.0 <0.0,0.0,0.0,0.0> ",
                "P:A3 REAL 5.0 180.0 5.0 <2.0,3.0,4.0,5.0> "),
                cf.getSurveyData().stream().map(SrvImportTest::describe).collect(Collectors.toList()));
        SurveyData start = cf.getSurveyData().get(0);
        // The fix sets the start's longitude and latitude from its W and N values, and the date
        // directive is kept on the start.
        assertEquals(-87.0, start.getLongitude());
        assertEquals(20.0, start.getLatitude());
        assertEquals("A", start.getSection());
        assertEquals("2020-01-15", start.getDate());
    }

    @Test
    void vdaOrderAndHeaderCommentBesideTheFirstShotComment() throws Exception {
        // ORDER=VDA puts inclination first, then length and azimuth, so these shots must give the
        // same depths as the DAV case. The comment before the directives is joined ahead of the
        // first shot's comment on the start station.
        CaveFile cf = srvImport("c.srv",
                ";header",
                "#UNITS METERS ORDER=VDA",
                "#FIX A1 W87.0 N20.0 0",
                "A1 A2 -30 10.0 90 ;first",
                "A2 A3 0 5.0 180");

        run(cf);

        assertEquals(List.of(
                "A1 START 0.0 0.0 0.0 <0.0,0.0,0.0,0.0> header first",
                "A2 REAL 10.0 90.0 5.0 <0.0,0.0,0.0,0.0> ",
                "A3 REAL 5.0 180.0 5.0 <0.0,0.0,0.0,0.0> "),
                cf.getSurveyData().stream().map(SrvImportTest::describe).collect(Collectors.toList()));
    }

    private CaveFile srvImport(String fileName, String... lines) throws Exception {
        File srv = dir.resolve(fileName).toFile();
        // Lines are joined with newlines and a final one is added; the unit is set to metres
        // before the task is prepared for this single file.
        Files.writeString(srv.toPath(), String.join("\n", lines) + "\n");
        CaveFile cf = new CaveFile();
        cf.setUnit("m");
        cf.initTaskImportSRVFiles(List.of(srv));
        return cf;
    }

    private List<String> load(String... lines) throws Exception {
        CaveFile cf = srvImport("d.srv", lines);
        run(cf);
        return cf.getSurveyData().stream().map(s -> s.getName() + " " + s.getDepth()).collect(Collectors.toList());
    }

    @Test
    void shotReachedFromItsToStationKeepsItsFromDepth() throws Exception {
        // In DA order the two trailing numbers are the from and to depths. The second line names
        // A3 first, but A3 is only reachable through A2, and it still takes its own depth 8 rather
        // than A2's 5.
        assertEquals(List.of("A1 0.0", "A2 5.0", "A3 8.0"), load(
                "#UNITS METERS ORDER=DA",
                "#FIX A1 W87.0 N20.0 0",
                "A1 A2 10 90 0 5",
                "A3 A2 4 0 8 5"));
    }

    @Test
    void prefixWithoutNameResetsThePrefix() throws Exception {
        // A bare PREFIX clears the prefix, so B1 carries none, while P:A2 written in full joins
        // the station already imported.
        assertEquals(List.of("P:A1 0.0", "P:A2 0.0", "B1 0.0"), load(
                "#PREFIX P",
                "#FIX A1 W87.0 N20.0 0",
                "A1 A2 10 90 0",
                "#PREFIX",
                "P:A2 B1 5 0 0"));
    }

    @Test
    void fixElevationInFeetIsConverted() throws Exception {
        // Under FEET the fix elevation of 10 becomes 3.048 m, which appears as 3.05, and the level
        // shot carries it to A2.
        assertEquals(List.of("A1 3.05", "A2 3.05"), load(
                "#UNITS FEET",
                "#FIX A1 W87.0 N20.0 10",
                "A1 A2 10 90 0"));
    }

    @Test
    void missingFromDepthWithoutToDepthKeepsTheFile() throws Exception {
        // A from depth of -- with no to depth still keeps the shot, leaving A2 at 0, and the next
        // shot's two depths then apply.
        assertEquals(List.of("A1 0.0", "A2 0.0", "A3 3.0"), load(
                "#UNITS METERS ORDER=DA",
                "#FIX A1 W87.0 N20.0 0",
                "A1 A2 10 90 --",
                "A2 A3 5 180 2 3"));
    }

    @Test
    void longPassageIsRebuilt() throws Exception {
        // A chain of 2000 shots from S0 must rebuild all 2001 stations.
        String[] lines = new String[2001];
        lines[0] = "#FIX S0 W87.0 N20.0 0";
        for (int i = 0; i < 2000; i++) {
            lines[i + 1] = "S" + i + " S" + (i + 1) + " 1 0 0";
        }
        assertEquals(2001, load(lines).size());
    }

    @Test
    void indentedLinesAreRead() throws Exception {
        // Leading spaces and tabs before directives and shots are ignored.
        assertEquals(List.of("P:A1 0.0", "P:A2 0.0", "P:A3 0.0"), load(
                "  #PREFIX P",
                "#FIX A1 W87.0 N20.0 0",
                "  A1 A2 10 90 0",
                "\tA2 A3 5 180 0"));
    }

    @Test
    void projectFindsItsSrvFilesBesideIt() throws Exception {
        // The WPJ book names survey b without a path; the import finds b.srv in the project's
        // folder and uses the SURVEY title as the section.
        Files.writeString(dir.resolve("b.srv"), "#FIX B1 W87.0 N20.0 0\nB1 B2 4.0 0 0\n");
        File wpj = dir.resolve("p.wpj").toFile();
        Files.writeString(wpj.toPath(), ".BOOK\tCave\n.SURVEY\tMain\n.NAME\tb\n.ENDBOOK\n");
        CaveFile cf = new CaveFile();
        cf.setUnit("m");
        cf.initTaskImportSRVFiles(null);
        cf.loadWPJFile(wpj);

        run(cf);

        assertEquals(List.of("B1 Main", "B2 Main"), cf.getSurveyData().stream()
                .map(s -> s.getName() + " " + s.getSection()).collect(Collectors.toList()));
        // scanforFormat with the #fix key writes the matching lines to ExportFormat.txt in the
        // same folder.
        cf.getImportSRVFilesTask().scanforFormat(cf.getImportSRVFilesTask().getFileList(), "#fix");
        assertEquals("#FIX B1 W87.0 N20.0 0", Files.readString(dir.resolve("ExportFormat.txt")).trim());
    }
}

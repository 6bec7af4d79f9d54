/*
 * Exercises the main window as the program starts it. open loads Main.fxml on the FX thread with
 * the UI bundle, optionally opening a project file, and waits until BuilderContext reports no
 * running task. Data tools are driven through apply, which fills a tool's generated fields and
 * fires its last button. undoable and unchanged compare the text saveTMLFile writes before and
 * after, and undoable also checks Ctrl+Z and Ctrl+Y. Every UI access goes through fx, which blocks
 * until the FX thread has run it.
 */
package com.garribex.ariane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.ariane.controller.utils.RecentProject;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.types.Constant;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.Iterator;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window loaded as the start loads it, on a small hand-made project. */
class MainWindowTest {

    /**
     * Placeholders in order: ID, FromID, the ID again through %1$d in the name, then section,
     * type, explorer, color, length and depth. For example, format(SHOT, 3, 2, "S3", "REAL",
     * "Cid", "0xff0000ff", 2, 10) gives station E3 from 2 in section S3, with length 2 and depth
     * 10. Lengths and depths are ints printed with %s.
     */
    private static final String SHOT = "<SurveyData><ID>%d</ID><FromID>%d</FromID><ClosureToID>-1</ClosureToID><Name>E%1$d</Name>"
            + "<Section>%s</Section><Type>%s</Type><Explorer>%s</Explorer><Color>%s</Color><Profiletype>VERTICAL</Profiletype>"
            + "<Date>2020-01-15</Date><Length>%s</Length><Azimut>90</Azimut><Inclination>0</Inclination><Depth>%s</Depth>"
            + "<DepthIn>0</DepthIn><Up>1</Up><Down>1</Down><Left>2</Left><Right>2</Right><Longitude>-87</Longitude>"
            + "<Latitude>20</Latitude><Comment></Comment><Locked>false</Locked><Excluded>false</Excluded></SurveyData>";
    // station 3 is 2 long for a depth change of 4: the auto-correct case
    private static final String PROJECT = "<CaveFile><Data>"
            + String.format(SHOT, 0, -1, "S1", "START", "Ann", "0x0000ffff", 0, 0)
            + String.format(SHOT, 1, 0, "S1", "REAL", "Ann", "0x0000ffff", 10, 6)
            + String.format(SHOT, 2, 1, "S2", "REAL", "Cid", "0xff0000ff", 5, 6)
            + String.format(SHOT, 3, 2, "S3", "REAL", "Cid", "0xff0000ff", 2, 10)
            + "</Data><caveName>Cave A</caveName><geoCoding>16Q</geoCoding><unit>m</unit>"
            + "<useMagneticAzimuth>false</useMagneticAzimuth></CaveFile>";

    /**
     * Static so startToolkit can write into it; all tests in the class share one temporary folder.
     */
    @TempDir
    static Path dir;
    private static Path project;
    /**
     * The core context is one shared instance, so settings, recent projects and the open project
     * carry over between tests; each test therefore starts by opening what it needs.
     */
    private static final CoreContext core = CoreContext.getInstance();
    /**
     * Set by every open and used by label and apply to look up nodes.
     */
    private Parent root;

    @BeforeAll
    static void startToolkit() throws Exception {
        // The root folder must exist before settings are saved and before the plugin folder is
        // created under it.
        Files.createDirectories(Path.of(Constant.ARIANE_ROOT_DIR));
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException ex) {
            // already started
        }
        // Keeps the FX runtime alive after the last window closes, as when update windows are
        // closed, so later runLater calls still run.
        Platform.setImplicitExit(false);
        // the update check of every window load answers the running version
        System.setProperty("ariane.update.url", Files.writeString(dir.resolve("version"), Ariane.VERSION_NUMBER).toUri().toString());
        project = Files.writeString(dir.resolve("cave.tml"), PROJECT);
    }

    @Test
    void opensTheProjectGivenAsArgument() throws Exception {
        // The project holds four stations, and magnetic azimuth is off, so the mode label reads
        // "geo".
        root = open(project.toString());
        assertEquals(4, core.mainCaveFile.getSurveyData().size());
        assertEquals("Cave A", label("#caveNameLabel"));
        assertEquals("geo", label("#azimuthModeLabel"));
        assertEquals(List.of("Overlay", "Default"), ((ListView<?>) root.lookup("#layerListView")).getItems());
        assertTrue(core.recentProjects.listProjects.stream().anyMatch(p -> p.getPath().equals(project.toString())));

        // A file that does not exist leaves an empty project in meters and an error message.
        root = open(dir.resolve("missing.tml").toString());
        assertTrue(label("#messageLabel").startsWith("CANNOT OPEN"));
        assertFalse(core.mainCaveFile.hasData());
        assertEquals("m", label("#unitLabel"));

        // a format the program does not read goes through the plugin of that extension, offered in the menu
        Path plugins = Files.createDirectories(Path.of(Constant.ARIANE_ROOT_DIR, Constant.PLUGIN_DIR));
        // The example plugin jar is read from a path relative to the working directory, so it must
        // be built first; REPLACE_EXISTING lets the test run again.
        Files.copy(Path.of("../examples/plugin/target/example-plugin-1.0-SNAPSHOT.jar"), plugins.resolve("example-plugin.jar"),
                StandardCopyOption.REPLACE_EXISTING);
        Ariane.pluginContainer.loadPlugins();
        // The "stations" extension has no built-in loader, so the plugin reads the two
        // semicolon-separated lines as two stations.
        root = open(Files.writeString(dir.resolve("a.stations"), "A;S1;-87.0;20.0;-6.0\nB;S2;-86.5;20.5;12.5\n").toString());
        assertEquals(2, core.mainCaveFile.getSurveyData().size());
        // The second menu of the bar holds the plugin submenus; once it is shown on the FX thread,
        // the first submenu is expected to list the plugin's name first.
        Menu pluginMenu = ((MenuBar) root.lookup(".menu-bar")).getMenus().get(1);
        fx(pluginMenu::show);
        assertEquals("Station list import", ((Menu) pluginMenu.getItems().get(0)).getItems().get(0).getText());
    }

    @Test
    void dataToolsChangeTheProjectAndUndoRedoRestoreIt() throws Exception {
        root = open(project.toString());
        // Station 3 changes depth by 4 over a length of 2; after the tool runs, its length is
        // 4.01.
        undoable("PROJECT -> AUTO-CORRECT INCOHERENT DATA");
        assertEquals(4.01, station(3).getLength());
        undoable("PROJECT -> RENAME", "Cave B");
        assertEquals("Cave B", label("#caveNameLabel"));
        // An empty new name, for the project or for a section, leaves the saved text unchanged.
        unchanged("PROJECT -> RENAME", "");
        unchanged("SECTION -> RENAME", "S1", "");
        undoable("PROJECT -> CHANGE GEOCODE", "31TCH");
        assertEquals("31TCH", label("#geoCodingLabel"));
        undoable("SECTION -> RENAME", "S1", "North");
        assertEquals("North", station(1).getSectionNoTags());
        undoable("SECTION -> CHANGE THE COLOR", "S2", Color.RED);
        assertEquals("#ff0000ff", station(2).getColor());
        // The three inputs fill the tool's fields in order: the explorer to rename, the new name,
        // then an empty third field.
        undoable("EXPLORER -> RENAME AN INSTANCE", "Cid", "Zoe", "");
        assertEquals("Zoe", station(3).getXMLExplorer());
        undoable("SECTION -> RENAME EXPLORER", "North", "", "Bob");
        assertEquals("Bob", station(1).getXMLSurveyor());
        // Renaming by a surveyor-tag string changes the saved text, yet station 1 still has
        // surveyor Bob.
        undoable("EXPLORER -> RENAME AN INSTANCE", "<Surveyor>Bob</Surveyor>", "Eve", "");
        assertEquals("Bob", station(1).getXMLSurveyor());
        undoable("PROJECT -> REPLACE COLOR", "0x0000ffff", Color.LIME);
        assertEquals(Color.LIME.toString(), station(0).getColor());
        // Trace for stations 0 to 3: locking 1 to 3 gives false, true, true, true; unlocking 2 to
        // 2 then gives false, true, false, true.
        undoable("STATION -> LOCK RANGE", 1, 3);
        undoable("STATION -> UNLOCK RANGE", 2, 2);
        assertEquals(List.of(false, true, false, true), core.mainCaveFile.getSurveyData().stream().map(SurveyData::isLocked).toList());
        undoable("STATION -> DELETE ALL NAMES");
        assertEquals("", station(1).getName());
        undoable("SECTION -> MERGE", "S3", "S2");
        assertEquals("S2", station(3).getSectionNoTags());
        // After the merge, S2 holds stations 2 and 3, so deleting it leaves 2 of the 4.
        undoable("SECTION -> DELETE", "S2");
        assertEquals(2, core.mainCaveFile.getSurveyData().size());
        undoable("PROJECT -> MAKE ANONYMOUS");
        // Anonymising replaces the section name with the decimal hash code of "North" and sets the
        // date to today.
        assertEquals(String.valueOf("North".hashCode()), station(1).getSection());
        assertEquals(LocalDate.now().toString(), station(1).getDate());

        // These last tools are checked through apply only, without undo and redo.
        apply("PROJECT -> CHANGE DECLINATION CORRECTION MODE");
        assertEquals("mag", label("#azimuthModeLabel"));
        apply("PROJECT -> CHANGE UNIT");
        assertEquals("ft", label("#unitLabel"));
        // A 10 m shot reads 32.8 in feet, and changing the unit back gives exactly 10.0.
        assertEquals(32.8, station(1).getLength());
        apply("PROJECT -> CHANGE UNIT");
        assertEquals(10.0, station(1).getLength());
    }

    @Test
    void dataToolsWithoutAChosenItemChangeNothing() throws Exception {
        root = open(project.toString());
        // Each tool gets an empty choice in one field, which selects nothing, so the saved text
        // must stay the same.
        unchanged("SECTION -> MERGE", "S3", "");
        unchanged("PROJECT -> REPLACE COLOR", "", Color.LIME);
        unchanged("STATION -> LOCK RANGE", 1, "");
        unchanged("STATION -> UNLOCK RANGE", "", 3);
    }

    @Test
    void settingsAndRecentProjectsSurviveASaveAndANewLoad() throws Exception {
        // null opens the window with no project.
        root = open(null);
        core.settings.setStartFullScreen(true);
        core.settings.setCudaDisable(true);
        core.recentProjects.listProjects.add(new RecentProject("/caves/a.tml"));
        core.save();
        // A new CoreContext reads back what save wrote: both flags and the recent project.
        CoreContext loaded = new CoreContext();
        assertTrue(loaded.settings.startFullScreenProperty().get());
        assertTrue(loaded.settings.isCudaDisable());
        assertTrue(loaded.recentProjects.listProjects.stream().anyMatch(p -> p.getPath().equals("/caves/a.tml")));

        // Defaults are restored on the FX thread and turn both flags off.
        fx(core::loadDefaultSettings);
        assertFalse(core.settings.isStartFullScreen() || core.settings.isCudaDisable());
    }

    @Test
    void updateCheckAgainstTheStandIn() throws Exception {
        root = open(null);
        // A local server answering 99.0.0 is newer than the running version, so exactly one update
        // window is expected.
        Process server = standIn("99.0.0");
        checkForUpdate();
        assertEquals("99.0.0", UpdateContext.getInstance().latestVersion);
        assertEquals(1, updateWindows().size());
        // Closing the window lets later counts start from zero.
        fx(() -> updateWindows().forEach(Stage::close));
        server.destroy();
        // Waiting for the process to end means the next server is not started alongside it.
        server.waitFor();

        // A server answering the running version opens no window.
        server = standIn(Ariane.VERSION_NUMBER);
        checkForUpdate();
        assertEquals(0, updateWindows().size());
        server.destroy();
        server.waitFor();

        // The URL property still names the stopped server, so the check fails and the status label
        // shows the error.
        checkForUpdate();
        assertEquals("ERROR CHECKING UPDATE", label("#messageLabel"));
    }

    /**
     * Runs the single source file with the JDK that runs the tests, passing the version and "0".
     * The first line the process prints becomes the update URL, and readLine blocks until that
     * line appears.
     */
    private static Process standIn(String version) throws Exception {
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "../stubs/update-server/UpdateServer.java", version, "0").start();
        System.setProperty("ariane.update.url", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
        return server;
    }

    /**
     * The check starts on the FX thread, then the test waits until no background task remains.
     */
    private static void checkForUpdate() throws Exception {
        fx(() -> UpdateContext.getInstance().checkForUpdate());
        waitForTasks();
    }

    /**
     * Collects the open windows whose scene contains a latestVersionLabel node, cast to Stage.
     */
    private static List<Stage> updateWindows() {
        return Window.getWindows().stream().filter(w -> w.getScene().lookup("#latestVersionLabel") != null)
                .map(w -> (Stage) w).toList();
    }

    /**
     * Setting fileToLoad before the load makes initialize queue openProject. The FXML is loaded on
     * the FX thread with the ui.properties bundle, within 20 seconds. The first poll in
     * waitForTasks is posted after that queued call, so it already sees the opening task.
     */
    private static Parent open(String file) throws Exception {
        Ariane.fileToLoad = file;
        FutureTask<Parent> load = new FutureTask<>(() -> FXMLLoader.load(Ariane.class.getResource("/fxml/Main.fxml"),
                new PropertyResourceBundle(Ariane.class.getResourceAsStream("/bundles/ui.properties"))));
        Platform.runLater(load);
        Parent main = load.get(20, TimeUnit.SECONDS);
        waitForTasks();
        return main;
    }

    private static void waitForTasks() throws Exception {
        // The flag is written from a lambda, so it is held in a one-element array; it starts true,
        // so at least one 20 ms sleep and poll always happen.
        boolean[] running = {true};
        while (running[0]) {
            Thread.sleep(20);
            // The task map is read on the FX thread, where it is also changed.
            fx(() -> running[0] = !BuilderContext.getInstance().runningTasks.isEmpty());
        }
        // runLater runs actions in posting order, so this empty action returns only after
        // everything queued during the last task's handlers has run.
        fx(() -> { });
    }

    /**
     * Runs the action on the FX thread and blocks until it ends. An exception comes back wrapped
     * in ExecutionException, and a wait over 20 seconds throws TimeoutException.
     */
    private static void fx(Runnable action) throws Exception {
        FutureTask<Void> task = new FutureTask<>(action, null);
        Platform.runLater(task);
        task.get(20, TimeUnit.SECONDS);
    }

    private String label(String id) {
        return ((Label) root.lookup(id)).getText();
    }

    private static SurveyData station(int id) {
        // get throws NoSuchElementException when no station has this ID.
        return core.mainCaveFile.getSurveyData().stream().filter(s -> s.getID() == id).findFirst().get();
    }

    /** The project as saved. */
    private static String state() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The saved text serves as a fingerprint of the whole project for before-and-after
        // comparisons.
        core.mainCaveFile.saveTMLFile(out, false, false, null);
        return out.toString();
    }

    /** Chooses the tool, fills its fields in order with the inputs, and presses its last button. */
    @SuppressWarnings("unchecked")
    private void apply(String tool, Object... inputs) throws Exception {
        fx(() -> {
            ChoiceBox<String> choice = (ChoiceBox<String>) root.lookup("#dataToolChoiceBox");
            // Setting a choice box to its current value raises no change, so when the tool is
            // already chosen, the second node of the choice box's HBox is fired first.
            if (tool.equals(choice.getValue())) {
                ((Button) ((HBox) choice.getParent()).getChildren().get(1)).fire();
            }
            choice.setValue(tool);
            VBox fields = (VBox) root.lookup("#dataToolVBox");
            // List.of rejects null inputs. Too few inputs make next throw inside fx, while extra
            // ones are ignored.
            Iterator<Object> input = List.of(inputs).iterator();
            // Each field takes the next input by kind: a String for a text field, a Color for a
            // color picker, an item or a label's text for a combo box, and a check box's text for
            // a list. Other nodes take no input.
            for (Node field : fields.getChildren()) {
                if (field instanceof TextField) {
                    ((TextField) field).setText((String) input.next());
                } else if (field instanceof ColorPicker) {
                    ((ColorPicker) field).setValue((Color) input.next());
                } else if (field instanceof ComboBox) {
                    Object value = input.next();
                    ComboBox<Object> combo = (ComboBox<Object>) field;
                    // Every item equal to the input is selected; an input such as "" that matches
                    // nothing selects nothing.
                    combo.getItems().stream().filter(i -> value.equals(i instanceof Label ? ((Label) i).getText() : i))
                            .forEach(combo.getSelectionModel()::select);
                } else if (field instanceof ListView) {
                    // Only the check box whose text equals the input is ticked, and all others are
                    // cleared.
                    Object value = input.next();
                    ((ListView<CheckBox>) field).getItems().forEach(c -> c.setSelected(c.getText().equals(value)));
                }
            }
            ((Button) fields.getChildren().get(fields.getChildren().size() - 1)).fire();
        });
    }

    /**
     * Expects the tool to change the saved text, Ctrl+Z to restore the earlier text exactly, and
     * Ctrl+Y to bring back the changed text.
     */
    private void undoable(String tool, Object... inputs) throws Exception {
        String before = state();
        apply(tool, inputs);
        String after = state();
        assertNotEquals(before, after, tool);
        key(KeyCode.Z);
        assertEquals(before, state(), tool + " undone");
        key(KeyCode.Y);
        assertEquals(after, state(), tool + " redone");
    }

    /**
     * Expects the tool to leave the saved text exactly as it was.
     */
    private void unchanged(String tool, Object... inputs) throws Exception {
        String before = state();
        apply(tool, inputs);
        assertEquals(before, state(), tool);
    }

    private static void key(KeyCode code) throws Exception {
        // The KeyEvent arguments after the key code are shift, control, alt and meta, so only
        // control is down. The handler is called directly rather than through the scene.
        fx(() -> core.mainController.onSceneKeyPressed().handle(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, true, false, false)));
    }
}

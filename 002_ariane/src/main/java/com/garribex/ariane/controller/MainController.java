/*
 * Drives the main window: it shows the open cave's header and the names of running background
 * tasks, turns Ctrl+Z and Ctrl+Y into undo and redo, opens projects and fills the plugin menus.
 * Opening picks a loader by file extension and wraps it in a task that BuilderContext runs. When
 * the task ends it is removed and projectOpened rebuilds the display and resyncs the layer and
 * overlay lists. All of this works on the shared CoreContext, whose mainCaveFile can be replaced
 * on failure, so handlers read it afresh instead of keeping a reference.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.Ariane;
import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.UpdateContext;
import com.garribex.ariane.controller.utils.RecentProject;
import com.garribex.ariane.controller.utils.UndoRedo;
import com.garribex.ariane.plugin.api.ExportPlugin;
import com.garribex.ariane.plugin.api.ImportPlugin;
import com.garribex.ariane.plugin.api.TranslationPlugin;
import com.garribex.cavelib.CaveFile;
import com.garribex.types.Constant;
import com.garribex.types.tools.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.collections.MapChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.FileChooser;

public final class MainController implements Initializable {

    private final CoreContext core = CoreContext.getInstance();
    private final BuilderContext builder = BuilderContext.getInstance();

    @FXML
    private Label caveNameLabel;

    @FXML
    private Label geoCodingLabel;

    @FXML
    private Label unitLabel;

    @FXML
    private Label azimuthModeLabel;

    @FXML
    private Label messageLabel;

    @FXML
    private Label tasksLabel;

    @FXML
    private Label systemInfoLabel;

    @FXML
    private Menu importPluginMenu;

    @FXML
    private Menu exportPluginMenu;

    @FXML
    private Menu translationPluginMenu;

    @FXML
    private Menu settingsPluginMenu;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Registering in the core first lets later calls, such as BuilderContext.rebuildRedraw,
        // reach this controller's labels.
        core.mainController = this;
        // Any change to the task map rewrites the label as all the names joined by two spaces,
        // e.g. one task gives "Opening cave.tml". With several tasks the order follows the hash
        // map and is not fixed.
        builder.runningTasks.addListener((MapChangeListener<Object, String>) change -> tasksLabel.setText(String.join("  ", builder.runningTasks.values())));
        setSystemInfo();
        displayHeader();
        UpdateContext.getInstance().checkForUpdate();
        // fileToLoad is set before the window loads; null means the window opens with no project.
        if (Ariane.fileToLoad != null) {
            // runs after the start has loaded the plugins, which may read the file
            Platform.runLater(() -> openProject(new File(Ariane.fileToLoad)));
        }
    }

    /**
     * Reads the current mainCaveFile on each call, so the header follows a replaced file; "mag" is
     * shown when magnetic azimuth is used, otherwise "geo".
     */
    public void displayHeader() {
        caveNameLabel.setText(core.mainCaveFile.getCaveName());
        geoCodingLabel.setText(core.mainCaveFile.getGeoCoding());
        unitLabel.setText(core.mainCaveFile.getUnit());
        azimuthModeLabel.setText(core.mainCaveFile.getUseMagneticAzimuth() ? "mag" : "geo");
    }

    public void showMessage(String message) {
        messageLabel.setText(message);
    }

    public void setSystemInfo() {
        // Posting through runLater lets this be called off the FX thread; the label reads "SOLVER:
        // CPU" when isCudaDisable is true.
        Platform.runLater(() -> systemInfoLabel.setText(core.settings.isCudaDisable() ? "SOLVER: CPU" : "SOLVER: CUDA"));
    }

    /**
     * Records the current mainCaveFile with UndoRedo, marks the present state unsaved and shows
     * the action name as the status message.
     */
    public void createUndo(String actionName) {
        UndoRedo.addAction(core.mainCaveFile);
        UndoRedo.setPresentStateSaved(false);
        showMessage(actionName);
    }

    public EventHandler<KeyEvent> onSceneKeyPressed() {
        // Only the control modifier is checked, so Ctrl+Shift+Z also undoes. After either step the
        // display is rebuilt so the drawing and header match the restored file; other keys do
        // nothing.
        return event -> {
            if (event.isControlDown() && event.getCode() == KeyCode.Z) {
                UndoRedo.unDo(core.mainCaveFile);
                builder.rebuildRedraw();
            } else if (event.isControlDown() && event.getCode() == KeyCode.Y) {
                UndoRedo.reDo(core.mainCaveFile);
                builder.rebuildRedraw();
            }
        };
    }

    public EventHandler<KeyEvent> onSceneKeyReleased() {
        return event -> {
        };
    }

    @FXML
    private void onQuit(ActionEvent event) {
        Platform.exit();
    }

    @FXML
    private void onResetSettings(ActionEvent event) {
        core.loadDefaultSettings();
    }

    /**
     * Chooses a loader by lowercased extension. The built-in cases come first, so a plugin for one
     * of those extensions is never used. Any other extension goes to the first plugin whose
     * extension matches ignoring case; failing that, the file is read as a live TML import from a
     * stream. The unit is set before loading: meters for srv, wpj and tro, feet for dat.
     */
    private void openProject(File file) {
        CaveFile caveFile = core.mainCaveFile;
        String extension = Utils.getFileExtension(file).toLowerCase();
        Optional<ImportPlugin> plugin = Ariane.pluginContainer.getImportPlugins().stream()
                .filter(p -> p.getFileExtension().equalsIgnoreCase(extension)).findFirst();
        Task<Void> task;
        try {
            switch (extension) {
                case "srv":
                    caveFile.setUnit(Constant.METERUNIT.getSymbol());
                    caveFile.initTaskImportSRVFiles(List.of(file));
                    task = caveFile.getImportSRVFilesTask();
                    break;
                case "wpj":
                    caveFile.setUnit(Constant.METERUNIT.getSymbol());
                    caveFile.initTaskImportSRVFiles(null);
                    caveFile.loadWPJFile(file);
                    task = caveFile.getImportSRVFilesTask();
                    break;
                case "tro":
                    caveFile.setUnit(Constant.METERUNIT.getSymbol());
                    task = loadTask(() -> {
                        caveFile.loadTROFile(file);
                        return null;
                    });
                    break;
                case "dat":
                    caveFile.setUnit(Constant.FEETUNIT.getSymbol());
                    task = loadTask(() -> {
                        caveFile.loadDATFile(file);
                        return null;
                    });
                    break;
                default:
                    if (plugin.isPresent()) {
                        task = loadTask(() -> importWithPlugin(plugin.get(), file));
                    } else {
                        // The stream and the absolute path are placed on the cave file before its
                        // import task is initialised.
                        caveFile.inStream = new FileInputStream(file);
                        caveFile.url = file.getAbsolutePath();
                        caveFile.initTaskImportTMLLiveFile();
                        task = caveFile.getImportTMLFileTask();
                    }
            }
        } catch (IOException ex) {
            projectOpened(false, file);
            return;
        }
        // Both handlers run on the FX thread, and each removes the task first so its name leaves
        // the status label. A task that succeeds still counts as a failed open when the file
        // brought in no data.
        task.setOnSucceeded(event -> {
            builder.removeTask(task);
            projectOpened(core.mainCaveFile.hasData(), file);
        });
        task.setOnFailed(event -> {
            builder.removeTask(task);
            projectOpened(false, file);
        });
        // The handlers are attached before submission; while the task runs, the status label shows
        // "Opening " plus the file name.
        builder.executeTask(task, "Opening " + file.getName());
    }

    /**
     * Runs a synchronous loader on the executor thread. Its return value is dropped, and any
     * exception it throws fails the task, which then reaches onFailed.
     */
    private static Task<Void> loadTask(Callable<Object> load) {
        return new Task<>() {
            @Override
            protected Void call() throws Exception {
                load.call();
                return null;
            }
        };
    }

    /**
     * On success the absolute path is appended to the recent projects, even if it is already
     * listed. On failure the current file is replaced by a new empty one in meters, dropping
     * anything partly loaded. Either way the display is rebuilt and the layer and overlay lists
     * are resynced. Both of those controllers must therefore have registered in the core before
     * any project finishes opening.
     */
    private void projectOpened(boolean opened, File file) {
        if (opened) {
            core.recentProjects.listProjects.add(new RecentProject(file.getAbsolutePath()));
        } else {
            showMessage("CANNOT OPEN " + file);
            core.mainCaveFile = new CaveFile();
            core.mainCaveFile.setUnit(Constant.METERUNIT.getSymbol());
        }
        builder.rebuildRedraw();
        core.layerController.syncWithFile();
        core.cartoToolController.updateOverlayList();
    }

    /**
     * The plugin writes into the current mainCaveFile. The stream is closed once the plugin
     * returns, and its boolean result is passed back.
     */
    private boolean importWithPlugin(ImportPlugin plugin, File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return plugin.importFile(core.mainCaveFile, in);
        }
    }

    @FXML
    private void onPluginMenuShowing() {
        // All four plugin menus are rebuilt on each showing, with setAll replacing earlier items,
        // so plugins loaded since the last showing appear.
        List<ImportPlugin> importPlugins = Ariane.pluginContainer.getImportPlugins();
        List<ExportPlugin> exportPlugins = Ariane.pluginContainer.getExportPlugins();
        List<TranslationPlugin> translationPlugins = Ariane.pluginContainer.getTranslationPlugins();
        importPluginMenu.getItems().setAll(importPlugins.stream().map(plugin -> menuItem(plugin.getName(), event -> {
            // The chooser is limited to the plugin's extension and owned by the main window. A
            // cancelled dialog returns null and nothing happens; otherwise the display is rebuilt
            // even when the import fails.
            File file = fileChooser(plugin.getFileTypeName(), plugin.getFileExtension()).showOpenDialog(core.root.getScene().getWindow());
            if (file != null) {
                try {
                    importWithPlugin(plugin, file);
                } catch (IOException ex) {
                    showMessage(ex.getMessage());
                }
                builder.rebuildRedraw();
            }
        })).collect(Collectors.toList()));
        exportPluginMenu.getItems().setAll(exportPlugins.stream().map(plugin -> menuItem(plugin.getName(), event -> {
            File file = fileChooser(plugin.getFileTypeName(), plugin.getFileExtension()).showSaveDialog(core.root.getScene().getWindow());
            if (file != null) {
                // Exports the current project with its geo coordinate list; the try closes the
                // stream, and an IOException only becomes the status message.
                try (OutputStream out = new FileOutputStream(file)) {
                    plugin.export(core.mainCaveFile, core.mainCaveFile.getGeoCoordinateList(), out);
                } catch (IOException ex) {
                    showMessage(ex.getMessage());
                }
            }
        })).collect(Collectors.toList()));
        // Translation entries show the plugin name and its supported languages, and have no
        // action.
        translationPluginMenu.getItems().setAll(translationPlugins.stream()
                .map(plugin -> menuItem(plugin.getName() + " " + plugin.getSupportedLanguages(), null)).collect(Collectors.toList()));
        // One settings item per plugin, import plugins first, then export, then translation; each
        // item opens that plugin's own settings.
        settingsPluginMenu.getItems().setAll(Stream.of(importPlugins, exportPlugins, translationPlugins).flatMap(List::stream)
                .map(plugin -> menuItem(plugin.getName(), event -> plugin.showSettings())).collect(Collectors.toList()));
    }

    /**
     * A null action gives an item that does nothing when chosen.
     */
    private static MenuItem menuItem(String text, EventHandler<ActionEvent> action) {
        MenuItem menuItem = new MenuItem(text);
        menuItem.setOnAction(action);
        return menuItem;
    }

    /**
     * Adds a single filter whose pattern is "*." plus the extension, e.g. "stations" gives
     * "*.stations".
     */
    private static FileChooser fileChooser(String fileTypeName, String fileExtension) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(fileTypeName, "*." + fileExtension));
        return fileChooser;
    }
}

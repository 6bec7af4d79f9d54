/*
 * Starts the JavaFX desktop program and shuts it down. launcher turns command-line profiling flags
 * into switches on Constant, keeps a leading file path in fileToLoad, and hands off to JavaFX.
 * start builds the main window from Main.fxml with the ui.properties bundle and connects the main
 * controller's key handlers. It then loads plugins, opens a what's-new page once for each version
 * seen, and starts background threads for CUDA setup and declination data. stop writes the shared
 * CoreContext state to disk and shuts down the BuilderContext.
 */
package com.garribex.ariane;

import com.garribex.IGRF.Declination;
import com.garribex.cuda.CUDASolvers;
import com.garribex.types.Constant;

import java.io.IOException;
import java.util.Arrays;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public final class Ariane extends Application {

    public static final String VERSION_NUMBER = "24.1.1";
    private static final String ARIANE_TITLE = "Ariane";
    private static final int STAGEMINHEIGHT = 650;
    private static final int STAGEMINWIDTH = 1024;
    /**
     * Reading this field initializes the CoreContext singleton when this class is first used,
     * which is before launcher has read any profiling flags.
     */
    private final static CoreContext core = CoreContext.getInstance();
    public static HostServices hostServices;
    public static String fileToLoad;
    public static PluginContainer pluginContainer = new PluginContainer();
    public static ResourceBundle uiBundle;
    
    public static void launcher(String[] args){
        // Each flag is checked on its own, so several can be given together and -ProfileAll turns
        // on all three switches.
        if (Arrays.asList(args).contains("-ProfileAll")) {
            Constant.PROFILING_CORE = true;
            Constant.PROFILING_CAVELIB = true;
            Constant.PROFILING_MAPTILE = true;
        }

        if (Arrays.asList(args).contains("-ProfileCore")) {
            Constant.PROFILING_CORE = true;
        }

        if (Arrays.asList(args).contains("-ProfileCaveLib")) {
            Constant.PROFILING_CAVELIB = true;
        }

        if (Arrays.asList(args).contains("-ProfileMapTile")) {
            Constant.PROFILING_MAPTILE = true;
        }
        
        // Only the first argument can name a file. For example, "cave.tro -ProfileCore" sets
        // fileToLoad to cave.tro, while "-ProfileCore cave.tro" leaves it null.
        if (args.length>0 && !args[0].startsWith("-Profile")) {
            fileToLoad=args[0];
        }
        launch(args);
    }

    @Override
    public void start(final Stage stage) throws Exception {
        hostServices = getHostServices();
        uiBundle = new PropertyResourceBundle(this.getClass().getResourceAsStream("/bundles/ui.properties"));
        Parent root = FXMLLoader.load(this.getClass().getResource("/fxml/Main.fxml"),uiBundle);
        core.root = root;
        Scene scene = new Scene(root);
        // Needs core.mainController to be non-null once Main.fxml has loaded, or these calls throw
        // a NullPointerException.
        scene.setOnKeyPressed(core.mainController.onSceneKeyPressed());
        scene.setOnKeyReleased(core.mainController.onSceneKeyReleased());

        stage.setTitle(ARIANE_TITLE);
        // initStyle may be called again before the stage is shown and the last call wins, so only
        // Mac gets the decorated window.
        stage.initStyle(StageStyle.UNDECORATED);
        if (System.getProperty("os.name").contains("Mac")) {
            stage.initStyle(StageStyle.DECORATED);
        }
        stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/log128sepia.png")));
        stage.setMinHeight(STAGEMINHEIGHT);
        stage.setMinWidth(STAGEMINWIDTH);
        stage.setScene(scene);
        if (!System.getProperty("os.name").contains("Mac")) {
             // The full-screen start setting is applied everywhere except on Mac.
             stage.setFullScreen(CoreContext.getInstance().settings.startFullScreenProperty().get());
        }
        stage.show();
        pluginContainer.loadPlugins();
        Preferences prefs = Preferences.userNodeForPackage(Ariane.class);
        // When no version has been stored yet, or a different one has, the current version is
        // stored and the page opens once.
        if (!prefs.get("VERSION_KEY", "").equals(VERSION_NUMBER)) {
            prefs.put("VERSION_KEY", VERSION_NUMBER);
            hostServices.showDocument("http://www.cave-survey.example/whats-new");
        }
       
        if (!core.settings.isCudaDisable()) {
            final Thread cudaThread = new Thread(() -> {
                try {
                    // CUDA stays marked disabled while initialization runs. It is turned back on
                    // only when initialize returns true, and any exception leaves it disabled
                    // before the system info is refreshed.
                    core.settings.setCudaDisable(true);
                    boolean initialized = CUDASolvers.initialize();
                    core.settings.setCudaDisable(false);
                    if (!initialized) {
                        core.settings.setCudaDisable(true);
                    }
                } catch (Exception ex) {
                    core.settings.setCudaDisable(true);
                }
                core.mainController.setSystemInfo();
            });

            cudaThread.start();
        }
        
        final Thread declinationThread = new Thread(() -> {
            Declination.loadGFCoefficients();
            try {
                // The coefficients are loaded first. If the cached corrections cannot be read, the
                // cache is reset so it starts empty.
                Declination.loadCacheDeclinationCorrection();
            } catch (IOException e) {
                Declination.resetCache();
                e.printStackTrace();
            }
        });
        declinationThread.start();
    }

    @Override
    public void stop() throws Exception {
        super.stop();
        // Settings, recent projects and the declination cache are saved before the builder's
        // running work is stopped.
        CoreContext.getInstance().save();
        BuilderContext.getInstance().shutdownNow();
    }
}

/*
 * Checks for a newer program version in the background. getInstance creates a single lazily built
 * UpdateContext using double-checked locking on a volatile field. checkForUpdate creates a new
 * UpdateCheckTask each time and runs it through BuilderContext.executeTask. The task compares the
 * version reported by LicenseContext with Ariane.VERSION_NUMBER one number at a time. If the
 * reported version is newer, it opens the Update.fxml window on the JavaFX thread. Each way the
 * task can end removes it from the builder, and a failure also shows an error message.
 */
package com.garribex.ariane;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public final class UpdateContext {

    /**
     * volatile makes sure another thread never sees a partly built instance through the unlocked
     * first null check.
     */
    private static volatile UpdateContext INSTANCE;

    private UpdateContext() {
        core = CoreContext.getInstance();
    }

    public static UpdateContext getInstance() {
        if (INSTANCE == null) {
            synchronized (UpdateContext.class) {
                if (INSTANCE == null) {
                    INSTANCE = new UpdateContext();
                }
            }
        }
        return INSTANCE;
    }
    private final CoreContext core;
    private final BuilderContext builder = BuilderContext.getInstance();
    private Task<Void> checkForUpdateTask;
    public String currentVersion;
    public String latestVersion;

    public void checkForUpdate() {
        initCheckForUpdateTask();
        builder.executeTask(checkForUpdateTask, "Checking for Updates");
    }

    private void initCheckForUpdateTask() {
        // A JavaFX Task can run only once, so every check replaces the task with a new one.
        checkForUpdateTask = new UpdateCheckTask();
    }

    private String getCurrentVersion() {
        return Ariane.VERSION_NUMBER;
    }

    private class UpdateCheckTask extends Task<Void> {

        @Override

        public Void call() {
            String latestversion = LicenseContext.getInstance().getLatestVersion();
            latestversion = latestversion.replace('"', ' ').trim();
            latestVersion = latestversion;
            // Dots are turned into semicolons before split, because split takes a regex where a
            // bare dot matches any character.
            String[] latestVersionComponents = latestversion.replace('.', ';').split(";");
            String currentversion = getCurrentVersion();
            currentversion = currentversion.replace('"', ' ').trim();
            currentVersion = currentversion;
            String[] currentVersionComponents = currentversion.replace('.', ';').split(";");
            boolean newversion = false;
            for (int i = 0; i < latestVersionComponents.length; i++) {
                int currentComponent = i < currentVersionComponents.length ? Integer.parseInt(currentVersionComponents[i]) : 0;
                if (currentComponent > Integer.parseInt(latestVersionComponents[i])) {
                    break;
                }
                if (currentComponent < Integer.parseInt(latestVersionComponents[i])) {
                    newversion = true;
                }
            }

            if (newversion) {
                // call runs on a worker thread, so the update window is built on the JavaFX
                // application thread.
                Platform.runLater(() -> {
                    Parent root;
                    try {
                        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("/fxml/Update.fxml"));
                        root = fxmlLoader.load();
                        Stage stage = new Stage();
                        stage.initStyle(StageStyle.DECORATED);
                        stage.setScene(new Scene(root));
                        stage.getIcons().add(new Image(this.getClass().getResource("/images/log32sepia.png").toExternalForm()));
                        stage.show();
                    } catch (Exception ex) {
                        Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                    }
                });
            }

            return null;
        }

        @Override
        protected void succeeded() {
            super.succeeded();
            // Each ending (success, failure or cancellation) removes the task from the builder.
            builder.removeTask(this);
        }

        @Override
        protected void failed() {
            super.failed();
            builder.removeTask(this);
            Platform.runLater(() -> {
                core.mainController.showMessage("ERROR CHECKING UPDATE");
            });
        }

        @Override
        protected void cancelled() {
            super.cancelled();
            builder.removeTask(this);
        }
    }
}

package com.garribex.example.plugin;

import javafx.application.Platform;
import javafx.scene.control.Alert;

/**
 * The example plugins have no settings; showSettings only names the plugin.
 */
final class Settings {

    private Settings() {
    }

    static void show(String pluginName) {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION, "No settings.");
            alert.setHeaderText(pluginName);
            alert.show();
        });
    }
}

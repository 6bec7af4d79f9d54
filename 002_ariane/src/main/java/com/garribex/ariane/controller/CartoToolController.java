/*
 * Registers itself in the shared core context when its FXML is loaded. On request it fills its
 * list with the designations of the current main cave file's overlays.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ListView;

public final class CartoToolController implements Initializable {

    private final CoreContext core = CoreContext.getInstance();

    @FXML
    private ListView<String> overlayListView;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        core.cartoToolController = this;
    }

    public void updateOverlayList() {
        // Clearing first means each call shows only the overlays of the file that is current now.
        overlayListView.getItems().clear();
        core.mainCaveFile.getOverlayElements().forEach(overlay -> overlayListView.getItems().add(overlay.getDesignation()));
    }
}

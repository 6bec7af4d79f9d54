/*
 * Registers itself in the core context when its FXML is loaded, and on demand lists the names of
 * the main cave file's layers.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ListView;

public final class LayerController implements Initializable {

    private final CoreContext core = CoreContext.getInstance();

    @FXML
    private ListView<String> layerListView;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        core.layerController = this;
    }

    public void syncWithFile() {
        // Clearing first drops the layers of a file opened earlier; the order follows
        // getLayerList.
        layerListView.getItems().clear();
        core.mainCaveFile.getLayerList().forEach(layer -> layerListView.getItems().add(layer.getName()));
    }
}

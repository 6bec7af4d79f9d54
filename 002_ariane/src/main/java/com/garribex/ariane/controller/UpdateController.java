/*
 * Fills the update window's two labels with the current and latest versions that UpdateContext
 * holds when the FXML is loaded. The labels are not refreshed later, so latestVersion must be set
 * before the window is created.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.UpdateContext;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

public final class UpdateController implements Initializable {

    @FXML
    private Label currentVersionLabel;

    @FXML
    private Label latestVersionLabel;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        currentVersionLabel.setText(UpdateContext.getInstance().currentVersion);
        latestVersionLabel.setText(UpdateContext.getInstance().latestVersion);
    }
}

package com.garribex.ariane.controller.utils;

import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyEvent;

/**
 * Selects the first item that starts with what the user types in the combo box; backspace takes back a letter.
 */
public final class ComboBoxAutoComplete<T> {

    private String typed = "";

    public ComboBoxAutoComplete(ComboBox<T> comboBox) {
        comboBox.addEventHandler(KeyEvent.KEY_TYPED, event -> {
            typed = event.getCharacter().equals("\b") ? typed.substring(0, Math.max(0, typed.length() - 1)) : typed + event.getCharacter();
            comboBox.getItems().stream().filter(item -> item.toString().toLowerCase().startsWith(typed.toLowerCase())).findFirst()
                    .ifPresent(item -> comboBox.getSelectionModel().select(item));
        });
        comboBox.setOnHidden(event -> typed = "");
    }
}

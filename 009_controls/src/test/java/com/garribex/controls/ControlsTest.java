/*
 * Tests for the controls, with the JavaFX toolkit started once before them. One test registers
 * three property nodes in a PropertyPane and checks that name lookups return properties holding
 * each node's current value. The other test gets RangeSlider's skin on the FX thread, then checks
 * how the slider clamps its low and high values.
 */
package com.garribex.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Scene;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ControlsTest {

    @BeforeAll
    static void startToolkit() {
        try {
            // Platform.startup may be called only once per JVM, and a later call throws
            // IllegalStateException. Swallowing it lets several test classes that start the
            // toolkit run in one JVM.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
    }

    @Test
    void propertyPaneGivesLiveValuesByName() {
        PropertyPane pane = new PropertyPane();
        PropertyTextField width = new PropertyTextField("width", "Width");
        PropertySlider alpha = new PropertySlider("alpha", "Opacity");
        PropertyCheckBox visible = new PropertyCheckBox("visible", "Visible");
        pane.addPropertyNode(width);
        pane.addPropertyNode(alpha);
        pane.addPropertyNode(visible);

        width.setText("12");
        alpha.setValue(0.25);
        visible.setSelected(true);
        // The text "12" is read back as the number 12.0, so the text field's property is numeric.
        assertEquals(12.0, pane.getTextValueProperty("width").get());
        assertEquals(0.25, pane.getSliderValueProperty("alpha").get());
        assertTrue(pane.getBooleanValueProperty("visible").get());
        assertEquals(0.25, alpha.getProperty());
        assertEquals(true, visible.getProperty());
        // "width" is registered as a text field, so asking for it as a slider property gives null:
        // a lookup needs the right name and the right kind.
        assertNull(pane.getSliderValueProperty("width"));
    }

    @Test
    void rangeSliderKeepsLowBelowHighWithinMinMax() throws Exception {
        RangeSlider slider = new RangeSlider(0, 100, 20, 80);
        // The scene and the CSS pass must run on the FX application thread. Once the control is in
        // a scene, applyCss makes it create its skin, and skin.get() blocks until the task has
        // run.
        FutureTask<Object> skin = new FutureTask<>(() -> {
            new Scene(new Group(slider));
            slider.applyCss();
            return slider.getSkin();
        });
        Platform.runLater(skin);
        assertTrue(skin.get() instanceof RangeSliderSkin);

        slider.adjustLowValue(-5);
        assertEquals(0, slider.getLowValue());
        slider.adjustLowValue(90);
        assertEquals(80, slider.getLowValue());
        slider.adjustHighValue(150);
        assertEquals(100, slider.getHighValue());
        slider.adjustHighValue(10);
        assertEquals(80, slider.getHighValue());
    }
}

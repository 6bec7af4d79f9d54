/*
 * Holds application-wide state as static JavaFX properties, so one part of the program can signal
 * another without holding a reference to it. A sender calls a setter, and any listener attached
 * through the matching xxxProperty() accessor runs. Each property has three accessors: a plain
 * getter, a setter and the property object itself. Boolean triggers notify listeners only when the
 * value actually changes, so setting one to the value it already holds does nothing, and a caller
 * that wants to signal again must flip the value. The three plain static fields at the end are not
 * observable, and writing to them notifies no one.
 */
package com.garribex.cavelib;

import com.garribex.cavelib.carto.Element;
import com.garribex.cavelib.carto.Layer;
import com.garribex.cavelib.carto.SplineGrip;
import com.garribex.types.ToolType;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public class LinkProperties {
    public static final String REBUILDREDRAWCLOCK = "rebuildRedraw";

    private static final BooleanProperty updateSatImageInfoTrigger = new SimpleBooleanProperty(false);

    public static boolean isUpdateSatImageInfoTrigger() {
        return updateSatImageInfoTrigger.get();
    }

    public static void setUpdateSatImageInfoTrigger(boolean updateSatImageInfoTrigger) {
        LinkProperties.updateSatImageInfoTrigger.set(updateSatImageInfoTrigger);
    }

    public static BooleanProperty updateSatImageInfoTriggerProperty() {
        return updateSatImageInfoTrigger;
    }

    /**
     * Typed as Object, so any value may be posted. Change listeners fire only when the new value
     * is not equal to the old one, so posting the same object twice in a row notifies them once.
     */
    private static final ObjectProperty<Object> updateSelectedFromReferenceChangeTrigger = new SimpleObjectProperty<>(null);

    public static Object getUpdateSelectedFromReferenceChangeTrigger() {
        return updateSelectedFromReferenceChangeTrigger.get();
    }

    public static void setUpdateSelectedFromReferenceChangeTrigger(Object updateSelectedFromReferenceChangeTrigger) {
        LinkProperties.updateSelectedFromReferenceChangeTrigger.set(updateSelectedFromReferenceChangeTrigger);
    }

    /**
     * Returns the property without its type argument, so a listener receives the old and new
     * values as Object.
     */
    public static ObjectProperty updateSelectedFromReferenceChangeTriggerProperty() {
        return updateSelectedFromReferenceChangeTrigger;
    }

    /**
     * Starts null, so the first non-null grip set here counts as a change and notifies listeners.
     */
    private static final ObjectProperty<SplineGrip> removeSplineGripTrigger = new SimpleObjectProperty<>(null);

    public static SplineGrip getRemoveSplineGripTrigger() {
        return removeSplineGripTrigger.get();
    }

    public static void setRemoveSplineGripTrigger(SplineGrip removeSplineGripTrigger) {
        LinkProperties.removeSplineGripTrigger.set(removeSplineGripTrigger);
    }

    /**
     * As with the other object triggers, listeners get the value as Object and must cast it back
     * to SplineGrip.
     */
    public static ObjectProperty removeSplineGripTriggerProperty() {
        return removeSplineGripTrigger;
    }

    /**
     * Setting null after an Element is itself a change and reaches listeners, so they must handle
     * a null value.
     */
    private static final ObjectProperty<Element> updateDisplayedSplineElement = new SimpleObjectProperty<>(null);

    public static Element getUpdateDisplayedSplineElement() {
        return updateDisplayedSplineElement.get();
    }

    public static void setUpdateDisplayedSplineElement(Element updateDisplayedSplineElement) {
        LinkProperties.updateDisplayedSplineElement.set(updateDisplayedSplineElement);
    }

    public static ObjectProperty updateDisplayedSplineElementProperty() {
        return updateDisplayedSplineElement;
    }

    /**
     * The no-argument constructor leaves the value false, the same start as the other boolean
     * triggers.
     */
    private static final BooleanProperty createUndoTrigger = new SimpleBooleanProperty();

    public static boolean isCreateUndoTrigger() {
        return createUndoTrigger.get();
    }

    public static void setCreateUndoTrigger(boolean createUndoTrigger) {
        LinkProperties.createUndoTrigger.set(createUndoTrigger);
    }

    public static BooleanProperty createUndoTriggerProperty() {
        return createUndoTrigger;
    }

    private static final BooleanProperty updateDisplySelectedElementsTrigger = new SimpleBooleanProperty(false);

    public static boolean isUpdateDisplySelectedElementsTrigger() {
        return updateDisplySelectedElementsTrigger.get();
    }

    public static void setUpdateDisplySelectedElementsTrigger(boolean updateDisplySelectedElements) {
        LinkProperties.updateDisplySelectedElementsTrigger.set(updateDisplySelectedElements);
    }

    public static BooleanProperty updateDisplySelectedElementsTriggerProperty() {
        return updateDisplySelectedElementsTrigger;
    }

    private static final BooleanProperty resetSelectedElementsDisplayGroupTrigger = new SimpleBooleanProperty(false);

    public static boolean isResetSelectedElementsDisplayGroupTrigger() {
        return resetSelectedElementsDisplayGroupTrigger.get();
    }

    public static void setResetSelectedElementsDisplayGroupTrigger(boolean resetSelectedElementsDisplayGroupTrigger) {
        LinkProperties.resetSelectedElementsDisplayGroupTrigger.set(resetSelectedElementsDisplayGroupTrigger);
    }

    public static BooleanProperty resetSelectedElementsDisplayGroupTriggerProperty() {
        return resetSelectedElementsDisplayGroupTrigger;
    }

    private static final BooleanProperty displayElementsTrigger = new SimpleBooleanProperty(false);

    public static boolean isDisplayElementsTrigger() {
        return displayElementsTrigger.get();
    }

    public static void setDisplayElementsTrigger(boolean displayElementsTrigger) {
        LinkProperties.displayElementsTrigger.set(displayElementsTrigger);
    }

    public static BooleanProperty displayElementsTriggerProperty() {
        return displayElementsTrigger;
    }

    private static final BooleanProperty magnetDisplay = new SimpleBooleanProperty(false);

    public static boolean isMagnetDisplay() {
        return magnetDisplay.get();
    }

    public static void setMagnetDisplay(boolean magnetDisplay) {
        LinkProperties.magnetDisplay.set(magnetDisplay);
    }

    public static BooleanProperty magnetDisplayProperty() {
        return magnetDisplay;
    }

    /**
     * Starts at 1.0, and any code can overwrite it directly.
     */
    public static double gridScaleFactor=1.0;
    /**
     * currentLayer and currentToolType stay null until some code assigns them, so readers must
     * handle null.
     */
    public static Layer currentLayer;
    public static ToolType currentToolType;
}

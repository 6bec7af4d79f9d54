/*
 * Shows an editable number as a small JavaFX spinner anchored at a point on the map. buildNode
 * creates the spinner from min, max, value and step and places it at the anchor. It then shrinks
 * it by 1 / displayScale / CONSTRAINT_SPINNER_REDUCE_FACTOR, applies the displayPosition offset
 * and records displayScale in scale. updateMainNode reuses that stored scale after the anchor
 * moves, and selection and rectangle transforms act on the anchor Point.
 */
package com.garribex.cavelib.carto;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.input.InputEvent;
import javafx.scene.transform.Scale;

public class ConstraintSpinner extends Element implements NodeBuildeable {

    private Point            position;
    private DisplayPosition  displayPosition;
    /**
     * getValue returns this field, not the spinner's current value; setValue pushes changes into
     * the spinner once it has been built.
     */
    private double           value;
    private double           min;
    /**
     * Display scale of the last build, zero before any build; updateMainNode passes it on to
     * DisplayPosition.
     */
    private double           scale;
    private double           max;
    private double           step;

    public ConstraintSpinner(double min, double max, double step, double value, DisplayPosition displayPosition, Point2D position) {
        super();
        this.position = new Point(position, false);
        this.displayPosition = displayPosition;
        this.value = value;
        this.min = min;
        this.max = max;
        this.step = step;
    }

    /**
     * Leaves displayPosition null with an unbounded range, so setDisplayPosition must be called
     * before buildNode, which calls adjustNode on it.
     */
    public ConstraintSpinner() {
        super();
        this.position = new Point();
        this.value = 0;
        this.min = Double.NEGATIVE_INFINITY;
        this.max = Double.POSITIVE_INFINITY;
        this.step = 0.2;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public Point getPosition() {
        return position;
    }

    public void setPosition(Point position) {
        this.position = position;
    }

    public DisplayPosition getDisplayPosition() {
        return displayPosition;
    }

    public void setDisplayPosition(DisplayPosition displayPosition) {
        this.displayPosition = displayPosition;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
        if (mainNode != null) {
            ((Spinner) mainNode).getValueFactory().setValue(value);
        }
    }

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public double getStep() {
        return step;
    }

    public void setStep(double step) {
        this.step = step;
    }

    @Override
    public Node buildNode(double displayScale, boolean relativeMode, double pageFactor) {
        Spinner<Double> spinner = new Spinner<>();
        SpinnerValueFactory<Double> valueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(min, max,
                value, step);
        spinner.setValueFactory(valueFactory);
        spinner.setPrefWidth(Constant.CONSTRAINT_SPINNER_WIDTH);
        spinner.setPrefHeight(Constant.CONSTRAINT_SPINNER_HEIGHT);
        spinner.setTranslateX(position.getPositionX());
        spinner.setTranslateY(position.getPositionY());
        Scale scale = new Scale();
        // The factor shrinks as displayScale grows: at 2 it is half what it is at 1.
        scale.setX(1 / displayScale / Constant.CONSTRAINT_SPINNER_REDUCE_FACTOR);
        scale.setY(1 / displayScale / Constant.CONSTRAINT_SPINNER_REDUCE_FACTOR);
        spinner.getTransforms().add(scale);
        displayPosition.adjustNode(spinner, displayScale);
        Consumer<InputEvent> mouseEnterHandler = event -> {
            // Only a node whose class is exactly Spinner reacts; a subclass fails this equality
            // check.
            if (event.getSource().getClass().equals(Spinner.class)) {
                ((Spinner) event.getSource()).setOpacity(1.0);
            }
        };
        Consumer<InputEvent> mouseExitHandler = event -> {
            if (event.getSource().getClass().equals(Spinner.class)) {
                ((Spinner) event.getSource()).setOpacity(0.3);
            }
        };
        // The method references adapt the Consumers to EventHandler; the spinner rests at 0.3
        // opacity until hovered.
        spinner.setOnMouseEntered(mouseEnterHandler::accept);
        spinner.setOnMouseExited(mouseExitHandler::accept);
        spinner.setOpacity(0.3);
        // Runs after the hover handlers are set; the override below adds no Element handlers, so
        // these stay in place.
        setMainNode(spinner);
        this.scale = displayScale;
        return spinner;
    }

    @Override
    public void setMainNode(Node mainNode) {
        this.mainNode = mainNode;
        setBounds(mainNode.getBoundsInLocal());
    }

    @Override
    public void select() {
        selected = true;
        position.select();
    }

    @Override
    public void unSelect() {
        selected = false;
        position.unSelect();
    }

    @Override
    public List<Point> getPoints() {
        return Collections.emptyList();
    }

    @Override
    public void changeFromSelectionRectangle(QuadReference oldReference,
                                             QuadReference newReference) {
        // Moves only the anchor; updateMainNode must follow to reposition the spinner.
        position.changeFromSelectionRectangle(oldReference, newReference);
    }

    @Override
    public void updateMainNode() {
        // Needs a built spinner; reapplies the anchor translation and the layout offset using the
        // scale from the last build.
        Spinner spinner = (Spinner) getMainNode();
        spinner.setTranslateX(position.getPositionX());
        spinner.setTranslateY(position.getPositionY());
        displayPosition.adjustNode(spinner, scale);
    }

}

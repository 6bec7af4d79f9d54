/*
 * Draws a selection frame around chosen map elements, with nine draggable grips (four corners,
 * four edge midpoints and a center) and two spinners that show and edit the frame's height and
 * width. buildNodes creates the JavaFX rectangle, grip nodes and spinner nodes, then wires the
 * mouse handlers and spinner listeners to them. A drag or a spinner edit moves one grip, and
 * updateSelectionRectangleFromMovedGrip realigns the other corners, the midpoints, the spinners
 * and the start and end corners. The quad of corner grips before and after each change is then
 * passed to LinkProperties so the selected elements can follow it. The pressed flag and the last
 * mouse position in originDrag are state shared between the press, drag and release handlers and
 * the spinner listeners.
 */
package com.garribex.cavelib.carto;

import com.garribex.cavelib.LinkProperties;

import java.util.ArrayList;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Spinner;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

public class SelectionRectangle extends FixedRectangle {
    private Grip bottomGrip;
    private Grip bottomLeftGrip;
    private Grip bottomRightGrip;
    private Grip centerGrip;
    private Grip leftGrip;
    /**
     * Mouse position from the last press or drag event, in the event's own coordinates; each drag
     * subtracts it to apply only the step made since the previous event.
     */
    private Point2D originDrag;
    private Grip rightGrip;
    private Grip topGrip;
    private Grip topLeftGrip;
    private Grip topRightGrip;
    private ConstraintSpinner heightConstraint;
    /**
     * True from a grip press until its release; both spinner listeners ignore value changes while
     * it is set.
     */
    private boolean pressed;
    private ConstraintSpinner widthConstraint;

    /**
     * Leaves type, style, corners, grips and spinners unset; only the Bounds constructor
     * initialises them.
     */
    public SelectionRectangle() {
    }

    /**
     * Start corner is the bounds minimum (top-left) and end corner the maximum (bottom-right).
     * Corner grips are created first because the midpoint grips are derived from them; e.g. bounds
     * (0,0)-(10,4) put the top grip at (5,0), the left grip at (0,2) and the center at (5,2).
     */
    public SelectionRectangle(Bounds bounds) {
        this.type = ElementType.SELECTIONRECTANGLE;
        this.style = Styles.TRANSPARENT;
        this.setStartCorner(new Point(new Point2D(bounds.getMinX(), bounds.getMinY()), true));
        this.setEndCorner(new Point(new Point2D(bounds.getMaxX(), bounds.getMaxY()), true));
        this.topLeftGrip = new Grip(this.getStartCorner().getPosition());
        this.bottomRightGrip = new Grip(this.getEndCorner().getPosition());
        this.bottomLeftGrip = new Grip(this.getInterACorner().getPosition());
        this.topRightGrip = new Grip(this.getInterBCorner().getPosition());
        this.topGrip = new Grip(this.topLeftGrip.getPosition().midpoint(this.topRightGrip.getPosition()));
        this.bottomGrip = new Grip(this.bottomLeftGrip.getPosition().midpoint(this.bottomRightGrip.getPosition()));
        this.leftGrip = new Grip(this.topLeftGrip.getPosition().midpoint(this.bottomLeftGrip.getPosition()));
        this.rightGrip = new Grip(this.topRightGrip.getPosition().midpoint(this.bottomRightGrip.getPosition()));
        this.centerGrip = new Grip(this.topLeftGrip.getPosition().midpoint(this.bottomRightGrip.getPosition()));
        // Starts at the distance between the two right-hand corners, i.e. the height (4 in the
        // example above), and is given the right midpoint's position; the width spinner below
        // starts at the distance between the side midpoints and is given the top midpoint.
        this.heightConstraint = new ConstraintSpinner(0.0d, Double.MAX_VALUE, 1.0d, this.topRightGrip.getPosition().subtract(this.bottomRightGrip.getPosition()).magnitude(), DisplayPosition.RIGHT, this.rightGrip.getPosition());
        this.widthConstraint = new ConstraintSpinner(0.0d, Double.MAX_VALUE, 1.0d, this.rightGrip.getPosition().subtract(this.leftGrip.getPosition()).magnitude(), DisplayPosition.UP, this.topGrip.getPosition());
    }

    public ConstraintSpinner getHeightConstraint() {
        return this.heightConstraint;
    }

    public void setHeightConstraint(ConstraintSpinner heightConstraint) {
        this.heightConstraint = heightConstraint;
    }

    public ConstraintSpinner getWidthConstraint() {
        return this.widthConstraint;
    }

    public void setWidthConstraint(ConstraintSpinner widthConstraint) {
        this.widthConstraint = widthConstraint;
    }

    @Override
    public List<Node> buildNodes(double displayScale, boolean relativeMode, double pageFactor) {
        // Uses min and max of the start and end corners, so the rectangle has a non-negative width
        // and height whichever corner lies further right or lower.
        Rectangle main = new Rectangle(Math.min(this.startCorner.getPosition().getX(), this.endCorner.getPosition().getX()), Math.min(this.startCorner.getPosition().getY(), this.endCorner.getPosition().getY()), Math.max(this.startCorner.getPosition().getX(), this.endCorner.getPosition().getX()) - Math.min(this.startCorner.getPosition().getX(), this.endCorner.getPosition().getX()), Math.max(this.startCorner.getPosition().getY(), this.endCorner.getPosition().getY()) - Math.min(this.startCorner.getPosition().getY(), this.endCorner.getPosition().getY()));
        // In relative mode the thickness is divided by displayScale, so the on-screen stroke stays
        // the same at any zoom (thickness 2 at scale 4 gives 0.5 before the factor); otherwise it
        // scales with pageFactor.
        main.setStrokeWidth(relativeMode ? (this.style.getStrokeThickness().doubleValue() / displayScale) * Constant.SELECTED_STROKE_FACTOR : this.style.getStrokeThickness().doubleValue() * pageFactor * Constant.SELECTED_STROKE_FACTOR);
        main.setFill(Color.TRANSPARENT);
        main.setStroke(Styles.HIGHLIGHTSELECTED.getStrokeColor());
        main.setId(ElementType.CARTOELEMENT.name() + ElementType.RECTANGLE.name() + ElementType.SELECTION.name());
        main.setStrokeLineCap(StrokeLineCap.ROUND);
        main.setStrokeLineJoin(StrokeLineJoin.ROUND);
        main.getStrokeDashArray().addAll(this.style.getDashArray());
        main.setOpacity(1.0d);
        setMainNode(main);
        // Grips and spinners are always built in relative mode, whatever relativeMode was passed,
        // so they keep a constant screen size.
        Node topLeftGripNode = this.topLeftGrip.buildNode(displayScale, true, pageFactor);
        Node bottomLeftGripNode = this.bottomLeftGrip.buildNode(displayScale, true, pageFactor);
        Node topRightGripNode = this.topRightGrip.buildNode(displayScale, true, pageFactor);
        Node bottomRightGripNode = this.bottomRightGrip.buildNode(displayScale, true, pageFactor);
        Node topGripNode = this.topGrip.buildNode(displayScale, true, pageFactor);
        Node leftGripNode = this.leftGrip.buildNode(displayScale, true, pageFactor);
        Node rightGripNode = this.rightGrip.buildNode(displayScale, true, pageFactor);
        Node bottomGripNode = this.bottomGrip.buildNode(displayScale, true, pageFactor);
        Node centerGripNode = this.centerGrip.buildNode(displayScale, true, pageFactor);
        Node heightConstraintNode = this.heightConstraint.buildNode(displayScale, true, pageFactor);
        Node widthConstraintNode = this.widthConstraint.buildNode(displayScale, true, pageFactor);
        ((Spinner<Double>) heightConstraintNode).valueProperty().addListener(onHeightConstraintChanged());
        ((Spinner<Double>) widthConstraintNode).valueProperty().addListener(onWidthConstraintChanged());
        // Each cursor shows the direction its grip resizes the frame; the center shows a move
        // cursor.
        topLeftGripNode.setCursor(Cursor.NW_RESIZE);
        bottomLeftGripNode.setCursor(Cursor.SW_RESIZE);
        topRightGripNode.setCursor(Cursor.NE_RESIZE);
        bottomRightGripNode.setCursor(Cursor.SE_RESIZE);
        topGripNode.setCursor(Cursor.N_RESIZE);
        leftGripNode.setCursor(Cursor.W_RESIZE);
        rightGripNode.setCursor(Cursor.E_RESIZE);
        bottomGripNode.setCursor(Cursor.S_RESIZE);
        centerGripNode.setCursor(Cursor.MOVE);
        // All grips share the same press and release handlers; only the center grip gets
        // onMouseDraggedCenterGrip, which translates the whole frame instead of resizing it.
        topLeftGripNode.setOnMousePressed(onMousePressedGrip());
        topLeftGripNode.setOnMouseDragged(onMouseDraggedGrip());
        topLeftGripNode.setOnMouseReleased(onMouseReleasedGrip());
        topRightGripNode.setOnMousePressed(onMousePressedGrip());
        topRightGripNode.setOnMouseDragged(onMouseDraggedGrip());
        topRightGripNode.setOnMouseReleased(onMouseReleasedGrip());
        bottomLeftGripNode.setOnMousePressed(onMousePressedGrip());
        bottomLeftGripNode.setOnMouseDragged(onMouseDraggedGrip());
        bottomLeftGripNode.setOnMouseReleased(onMouseReleasedGrip());
        bottomRightGripNode.setOnMousePressed(onMousePressedGrip());
        bottomRightGripNode.setOnMouseDragged(onMouseDraggedGrip());
        bottomRightGripNode.setOnMouseReleased(onMouseReleasedGrip());
        centerGripNode.setOnMousePressed(onMousePressedGrip());
        centerGripNode.setOnMouseDragged(onMouseDraggedCenterGrip());
        centerGripNode.setOnMouseReleased(onMouseReleasedGrip());
        topGripNode.setOnMousePressed(onMousePressedGrip());
        topGripNode.setOnMouseDragged(onMouseDraggedGrip());
        topGripNode.setOnMouseReleased(onMouseReleasedGrip());
        rightGripNode.setOnMousePressed(onMousePressedGrip());
        rightGripNode.setOnMouseDragged(onMouseDraggedGrip());
        rightGripNode.setOnMouseReleased(onMouseReleasedGrip());
        bottomGripNode.setOnMousePressed(onMousePressedGrip());
        bottomGripNode.setOnMouseDragged(onMouseDraggedGrip());
        bottomGripNode.setOnMouseReleased(onMouseReleasedGrip());
        leftGripNode.setOnMousePressed(onMousePressedGrip());
        leftGripNode.setOnMouseDragged(onMouseDraggedGrip());
        leftGripNode.setOnMouseReleased(onMouseReleasedGrip());
        // Main rectangle comes first in the list, followed by the grips and then the spinners;
        // null nodes are dropped.
        return Stream.of(main, topGripNode, leftGripNode, rightGripNode, bottomGripNode, topLeftGripNode, bottomLeftGripNode, topRightGripNode, bottomRightGripNode, centerGripNode, heightConstraintNode, widthConstraintNode).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private QuadReference buildQuadReference() {
        // Corner order is top-left, top-right, bottom-left, bottom-right, matching the
        // QuadReference getters used in buildQuadReferenceFixedRatio.
        return new QuadReference(this.topLeftGrip, this.topRightGrip, this.bottomLeftGrip, this.bottomRightGrip);
    }

    private List<Grip> getListGrip() {
        // Builds a new list of all nine grips on each call; callers use it to move, redraw or
        // measure them together.
        return new ArrayList<>(FXCollections.observableArrayList(this.topLeftGrip, this.bottomLeftGrip, this.topRightGrip, this.bottomRightGrip, this.topGrip, this.bottomGrip, this.rightGrip, this.leftGrip, this.centerGrip));
    }

    private List<ConstraintSpinner> getListConstraintSpinner() {
        return new ArrayList<>(FXCollections.observableArrayList(this.heightConstraint, this.widthConstraint));
    }

    private EventHandler<? super MouseEvent> onMouseDraggedCenterGrip() {
        return event -> {
            // Moves everything by the step since the last event; e.g. originDrag (10,10) and event
            // (13,8) give the vector (3,-2).
            moveSelectedRectangle(new Point2D(event.getX(), event.getY()).subtract(this.originDrag));
            LinkProperties.setUpdateDisplySelectedElementsTrigger(true);
            // originDrag is updated after the move so the next event applies only its own step.
            this.originDrag = new Point2D(event.getX(), event.getY());
        };
    }

    /**
     * Public entry for translating the frame by a vector. The old quad is captured before any grip
     * moves, so the published pair describes the translation.
     */
    public void moveSelectedRectangle(Point2D vector) {
        QuadReference oldQuadReference = buildQuadReference();
        getListGrip().forEach(grip -> {
            grip.setPosition(grip.getPosition().add(vector));
        });
        // With no moved grip, the update only recomputes midpoints, spinners, corners and the
        // drawn rectangle from the already shifted grips.
        updateSelectionRectangle();
        updateSelectedFromReferenceChange(oldQuadReference, buildQuadReference());
    }

    private EventHandler<? super MouseEvent> onMouseDraggedGrip() {
        return event -> {
            QuadReference oldQuadReference = buildQuadReference();
            // Grip nodes must be Rectangles carrying their Grip as user data, because the handler
            // finds the moved grip through it.
            Rectangle source = (Rectangle) event.getSource();
            Grip movedGrip = (Grip) source.getUserData();
            // New position is the old one plus the step since the last event: event position minus
            // originDrag.
            movedGrip.setPosition(movedGrip.getPosition().add(event.getX(), event.getY()).subtract(this.originDrag));
            this.originDrag = new Point2D(event.getX(), event.getY());
            // Realigns the other corners and midpoints first, because buildQuadReferenceFixedRatio
            // reads the current corner grips to measure the dragged width or height.
            updateSelectionRectangleFromMovedGrip((Grip) source.getUserData());
            // Holding Shift keeps the width-to-height ratio of the quad from before this drag
            // step.
            if (event.isShiftDown()) {
                QuadReference fixedRatioQuadReference = buildQuadReferenceFixedRatio((Grip) source.getUserData(), oldQuadReference);
                updateSelectedFromReferenceChange(oldQuadReference, fixedRatioQuadReference);
                // the grips take the fixed-ratio quad the elements were fitted to, so the next drag starts from it
                this.topLeftGrip.setPosition(fixedRatioQuadReference.getTopLeft());
                this.topRightGrip.setPosition(fixedRatioQuadReference.getTopRight());
                this.bottomLeftGrip.setPosition(fixedRatioQuadReference.getBottomLeft());
                this.bottomRightGrip.setPosition(fixedRatioQuadReference.getBottomRight());
                updateSelectionRectangle();
            } else {
                updateSelectedFromReferenceChange(oldQuadReference, buildQuadReference());
            }
            // Set on every drag step, whether or not Shift is held.
            LinkProperties.setUpdateDisplySelectedElementsTrigger(true);
            // Consuming stops the drag from reaching handlers on parent nodes.
            event.consume();
        };
    }

    private EventHandler<? super MouseEvent> onMousePressedGrip() {
        return event -> {
            // Requests an undo point once per press, before any drag step changes the grips.
            LinkProperties.setCreateUndoTrigger(true);
            this.pressed = true;
            // Seeds the drag origin so that the first drag step measures from the press point.
            this.originDrag = new Point2D(event.getX(), event.getY());
            event.consume();
        };
    }

    private EventHandler<? super MouseEvent> onMouseReleasedGrip() {
        return event -> {
            this.pressed = false;
            event.consume();
        };
    }

    @Override
    public void updateMainNode() {
        Rectangle rectangle = (Rectangle) getMainNode();
        // Extent is taken over all nine grips, but the midpoints lie between the corners, so the
        // corners decide it; e.g. grip x values 0, 5 and 10 give x 0 and width 10.
        DoubleSummaryStatistics statisticsX = getListGrip().stream().mapToDouble(Point::getPositionX).summaryStatistics();
        DoubleSummaryStatistics statisticsY = getListGrip().stream().mapToDouble(Point::getPositionY).summaryStatistics();
        rectangle.setX(statisticsX.getMin());
        rectangle.setY(statisticsY.getMin());
        rectangle.setWidth(statisticsX.getMax() - statisticsX.getMin());
        rectangle.setHeight(statisticsY.getMax() - statisticsY.getMin());
    }

    private void updateSelectedFromReferenceChange(QuadReference oldQuad, QuadReference newQuad) {
        // Wraps the before-and-after pair in a single-entry map, which is the form the
        // LinkProperties trigger accepts.
        HashMap<QuadReference, QuadReference> map = new HashMap<>();
        map.put(oldQuad, newQuad);
        LinkProperties.setUpdateSelectedFromReferenceChangeTrigger(map);
    }

    private void updateSelectionRectangle() {
        // Passing null matches no branch, so only the derived values are recomputed.
        updateSelectionRectangleFromMovedGrip(null);
    }

    /**
     * Corners that share an edge with the moved grip take over its x or y, and the opposite corner
     * stays put. For example, moving the top-left grip to (2,1) with bottom-left at (0,4) and
     * top-right at (10,0) sets bottom-left to (2,4) and top-right to (10,1).
     */
    private void updateSelectionRectangleFromMovedGrip(Grip grip) {
        if (grip == this.topLeftGrip) {
            this.bottomLeftGrip.setPosition(new Point2D(this.topLeftGrip.getPosition().getX(), this.bottomLeftGrip.getPosition().getY()));
            this.topRightGrip.setPosition(new Point2D(this.topRightGrip.getPosition().getX(), this.topLeftGrip.getPosition().getY()));
        }
        if (grip == this.topRightGrip) {
            this.bottomRightGrip.setPosition(new Point2D(this.topRightGrip.getPosition().getX(), this.bottomRightGrip.getPosition().getY()));
            this.topLeftGrip.setPosition(new Point2D(this.topLeftGrip.getPosition().getX(), this.topRightGrip.getPosition().getY()));
        }
        if (grip == this.bottomLeftGrip) {
            this.topLeftGrip.setPosition(new Point2D(this.bottomLeftGrip.getPosition().getX(), this.topLeftGrip.getPosition().getY()));
            this.bottomRightGrip.setPosition(new Point2D(this.bottomRightGrip.getPosition().getX(), this.bottomLeftGrip.getPosition().getY()));
        }
        if (grip == this.bottomRightGrip) {
            this.topRightGrip.setPosition(new Point2D(this.bottomRightGrip.getPosition().getX(), this.topRightGrip.getPosition().getY()));
            this.bottomLeftGrip.setPosition(new Point2D(this.bottomLeftGrip.getPosition().getX(), this.bottomRightGrip.getPosition().getY()));
        }
        // An edge grip changes only one axis: here only the top y is taken from the grip, and the
        // grip's own x is reset to the midpoint below.
        if (grip == this.topGrip) {
            this.topRightGrip.setPosition(new Point2D(this.topRightGrip.getPosition().getX(), this.topGrip.getPosition().getY()));
            this.topLeftGrip.setPosition(new Point2D(this.topLeftGrip.getPosition().getX(), this.topGrip.getPosition().getY()));
        }
        if (grip == this.bottomGrip) {
            this.bottomRightGrip.setPosition(new Point2D(this.bottomRightGrip.getPosition().getX(), this.bottomGrip.getPosition().getY()));
            this.bottomLeftGrip.setPosition(new Point2D(this.bottomLeftGrip.getPosition().getX(), this.bottomGrip.getPosition().getY()));
        }
        if (grip == this.leftGrip) {
            this.bottomLeftGrip.setPosition(new Point2D(this.leftGrip.getPosition().getX(), this.bottomLeftGrip.getPosition().getY()));
            this.topLeftGrip.setPosition(new Point2D(this.leftGrip.getPosition().getX(), this.topLeftGrip.getPosition().getY()));
        }
        if (grip == this.rightGrip) {
            this.bottomRightGrip.setPosition(new Point2D(this.rightGrip.getPosition().getX(), this.bottomRightGrip.getPosition().getY()));
            this.topRightGrip.setPosition(new Point2D(this.rightGrip.getPosition().getX(), this.topRightGrip.getPosition().getY()));
        }
        // Midpoints are recomputed only after all the corner changes above, because they are
        // derived from the final corner positions.
        this.topGrip.setPosition(this.topRightGrip.getPosition().midpoint(this.topLeftGrip.getPosition()));
        this.leftGrip.setPosition(this.bottomLeftGrip.getPosition().midpoint(this.topLeftGrip.getPosition()));
        this.rightGrip.setPosition(this.bottomRightGrip.getPosition().midpoint(this.topRightGrip.getPosition()));
        this.bottomGrip.setPosition(this.bottomLeftGrip.getPosition().midpoint(this.bottomRightGrip.getPosition()));
        this.centerGrip.setPosition(this.topLeftGrip.getPosition().midpoint(this.bottomRightGrip.getPosition()));
        this.heightConstraint.setPosition(new Point(this.rightGrip.getPosition()));
        // The spinners take their new positions and values from the realigned grips; magnitude
        // keeps both values non-negative.
        this.heightConstraint.setValue(this.topRightGrip.getPosition().subtract(this.bottomRightGrip.getPosition()).magnitude());
        this.widthConstraint.setPosition(new Point(this.topGrip.getPosition()));
        this.widthConstraint.setValue(this.rightGrip.getPosition().subtract(this.leftGrip.getPosition()).magnitude());
        getListGrip().forEach(Grip::updateMainNode);
        // Start and end corners follow top-left and bottom-right so that a later buildNodes draws
        // the current extent.
        getStartCorner().setPosition(this.topLeftGrip.getPosition());
        getEndCorner().setPosition(this.bottomRightGrip.getPosition());
        // Runs last because it reads every grip's final position.
        updateMainNode();
    }

    /**
     * Each grip square is GRIP_SIZE/displayScale wide and centred on its grip, so it keeps a fixed
     * screen size; at scale 2 its side is half the constant and it starts a quarter of the
     * constant before the position.
     */
    public void updateGrips(double displayScale) {
        getListGrip().forEach(grip -> {
            Rectangle gripRect = (Rectangle) grip.getMainNode();
            gripRect.setX(grip.getPositionX() - ((Constant.GRIP_SIZE / displayScale) / 2.0d));
            gripRect.setY(grip.getPositionY() - ((Constant.GRIP_SIZE / displayScale) / 2.0d));
            gripRect.setWidth(Constant.GRIP_SIZE / displayScale);
            gripRect.setHeight(Constant.GRIP_SIZE / displayScale);
            gripRect.setStrokeWidth(Styles.GRIP.getStrokeThickness() / displayScale);
        });
    }

    @Override
    public synchronized void select() {
        this.selected = true;
        this.startCorner.select();
        this.endCorner.select();
        this.interACorner.select();
        this.interBCorner.select();
        this.heightConstraint.select();
        this.widthConstraint.select();
    }

    @Override
    public synchronized void unSelect() {
        this.selected = false;
        this.startCorner.unSelect();
        this.endCorner.unSelect();
        this.interACorner.unSelect();
        this.interBCorner.unSelect();
        this.heightConstraint.unSelect();
        this.widthConstraint.unSelect();
    }

    private ChangeListener<Double> onHeightConstraintChanged() {
        return (observable, oldValue, newValue) -> {
            // Skipped while a grip is held, so a value change during a drag is not treated as a
            // typed resize.
            if (!this.pressed) {
                QuadReference oldQuad = buildQuadReference();
                // Keeps the top edge fixed and puts the bottom at top y plus the new height; e.g.
                // a top at y 0 and a value of 6 put the bottom at y 6.
                this.bottomRightGrip.setPosition(new Point2D(this.bottomRightGrip.getPositionX(), this.topRightGrip.getPositionY() + newValue.doubleValue()));
                updateSelectionRectangleFromMovedGrip(this.bottomRightGrip);
                updateSelectedFromReferenceChange(oldQuad, buildQuadReference());
                // Unlike a drag, a typed value sets the display trigger rather than the
                // selected-elements trigger.
                LinkProperties.setDisplayElementsTrigger(true);
            }
        };
    }

    private ChangeListener<Double> onWidthConstraintChanged() {
        return (observable, oldValue, newValue) -> {
            if (!this.pressed) {
                QuadReference oldQuad = buildQuadReference();
                // Keeps the left edge fixed and puts the right side at left x plus the new width,
                // then realigns as if the bottom-right grip had been dragged.
                this.bottomRightGrip.setPosition(new Point2D(this.bottomLeftGrip.getPositionX() + newValue.doubleValue(), this.bottomRightGrip.getPositionY()));
                updateSelectionRectangleFromMovedGrip(this.bottomRightGrip);
                updateSelectedFromReferenceChange(oldQuad, buildQuadReference());
                LinkProperties.setDisplayElementsTrigger(true);
            }
        };
    }

    // Rebuilds the quad around the corner opposite the dragged grip, keeping the old width/height ratio
    private QuadReference buildQuadReferenceFixedRatio(Grip grip, QuadReference oldQuadReference) {
        // Ratio from before this drag step; a zero old height makes it infinite or NaN, which then
        // carries into the computed corners.
        double oldRatio = oldQuadReference.getWidth() / oldQuadReference.getHeight();
        QuadReference currentQuadReference = buildQuadReference();
        double ratio = currentQuadReference.getWidth() / currentQuadReference.getHeight();
        Point2D topLeft = null;
        Point2D topRight = null;
        Point2D bottomLeft = null;
        Point2D bottomRight = null;
        // Anchors the old top-left and lets the current width drive the height. With an old 10 by
        // 5 quad (ratio 2) dragged to width 14, the height becomes 7 and bottom-right is top-left
        // plus (14,7).
        if (grip == this.bottomRightGrip || grip == this.rightGrip) {
            topLeft = oldQuadReference.getTopLeft();
            bottomRight = topLeft.add(this.bottomRightGrip.getPosition().getX() - this.topLeftGrip.getPosition().getX(), (this.bottomRightGrip.getPosition().getX() - this.topLeftGrip.getPosition().getX()) / oldRatio);
            bottomLeft = new Point2D(topLeft.getX(), bottomRight.getY());
            topRight = new Point2D(bottomRight.getX(), topLeft.getY());
        }
        // Dragging the bottom edge lets the current height drive the width, which is the height
        // times the ratio.
        if (grip == this.bottomGrip) {
            topLeft = oldQuadReference.getTopLeft();
            bottomRight = topLeft.add((this.bottomRightGrip.getPosition().getY() - this.topLeftGrip.getPosition().getY()) * oldRatio, this.bottomRightGrip.getPosition().getY() - this.topLeftGrip.getPosition().getY());
            bottomLeft = new Point2D(topLeft.getX(), bottomRight.getY());
            topRight = new Point2D(bottomRight.getX(), topLeft.getY());
        }
        // Anchors the old top-right. The x offset is negative here, so the negated y offset points
        // down: with top-right at (10,0), ratio 2 and bottom-left x at -2, the offset is (-12,6),
        // giving a bottom-left of (-2,6).
        if (grip == this.bottomLeftGrip || grip == this.leftGrip) {
            topRight = oldQuadReference.getTopRight();
            bottomLeft = topRight.add(this.bottomLeftGrip.getPosition().getX() - this.topRightGrip.getPosition().getX(), -((this.bottomLeftGrip.getPosition().getX() - this.topRightGrip.getPosition().getX()) / oldRatio));
            bottomRight = new Point2D(topRight.getX(), bottomLeft.getY());
            topLeft = new Point2D(bottomLeft.getX(), topRight.getY());
        }
        // Anchors the old bottom-left; a positive x offset gives a negative y offset, so top-right
        // lies above it.
        if (grip == this.topRightGrip) {
            bottomLeft = oldQuadReference.getBottomLeft();
            topRight = bottomLeft.add(this.topRightGrip.getPosition().getX() - this.bottomLeftGrip.getPosition().getX(), -((this.topRightGrip.getPosition().getX() - this.bottomLeftGrip.getPosition().getX()) / oldRatio));
            topLeft = new Point2D(bottomLeft.getX(), topRight.getY());
            bottomRight = new Point2D(topRight.getX(), bottomLeft.getY());
        }
        // Anchors the old bottom-right; both offsets are negative, so top-left lies up and to the
        // left.
        if (grip == this.topLeftGrip) {
            bottomRight = oldQuadReference.getBottomRight();
            topLeft = bottomRight.add(this.topLeftGrip.getPosition().getX() - this.bottomRightGrip.getPosition().getX(), (this.topLeftGrip.getPosition().getX() - this.bottomRightGrip.getPosition().getX()) / oldRatio);
            topRight = new Point2D(bottomRight.getX(), topLeft.getY());
            bottomLeft = new Point2D(topLeft.getX(), bottomRight.getY());
        }
        // Anchors the old bottom-left; the y offset to the top is negative, so the negated product
        // gives a positive width to the right.
        if (grip == this.topGrip) {
            bottomLeft = oldQuadReference.getBottomLeft();
            topRight = bottomLeft.add(-((this.topRightGrip.getPosition().getY() - this.bottomLeftGrip.getPosition().getY()) * oldRatio), this.topRightGrip.getPosition().getY() - this.bottomLeftGrip.getPosition().getY());
            topLeft = new Point2D(bottomLeft.getX(), topRight.getY());
            bottomRight = new Point2D(topRight.getX(), bottomLeft.getY());
        }
        // Each of the eight non-center grips has a branch, and only they use onMouseDraggedGrip,
        // so all four points are set when this is called from there.
        return new QuadReference(topLeft, topRight, bottomLeft, bottomRight);
    }
}

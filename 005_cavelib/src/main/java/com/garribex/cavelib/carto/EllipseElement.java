/*
 * Models an axis-aligned ellipse as a center point and two radii, plus four handle points kept at
 * the ends of the axes. Setting the center or a radius moves the handles through updateLRUD. A
 * selection-rectangle transform does the reverse: it moves all five points, then derives the radii
 * from the moved handles. buildNode creates the JavaFX Ellipse and records it as the main node,
 * and buildNodes wraps it with an optional highlight and the handle nodes. updateMainNode and
 * intersects(Bounds) work on that stored node, so buildNode must run before either.
 */
package com.garribex.cavelib.carto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

public class EllipseElement extends Element implements Intersectable {

    private Point center;
    /**
     * Handle points at center minus/plus radius on each axis; setLeft and the other handle setters
     * replace them without repositioning anything.
     */
    private Point left;
    private Point right;
    private Point up;
    private Point down;
    /**
     * Radii share the units of point positions and are recomputed from the handles after
     * changeFromSelectionRectangle.
     */
    private double radiusX;
    private double radiusY;

    /**
     * Points start at their default position and both radii at zero, so the ellipse has no extent
     * until the center and radii are set.
     */
    public EllipseElement() {
        center = new Point();
        left = new Point();
        right = new Point();
        up = new Point();
        down = new Point();
        radiusX = 0;
        radiusY = 0;
        this.type = ElementType.ELLIPSE;
        style = new Style();
    }

    /**
     * Each point is a new Point built from the source's point, so moving the copy's handles leaves
     * the source's Point objects in place; layer and ID are carried over.
     */
    public EllipseElement(EllipseElement copy) {
        this.center = new Point(copy.getCenter());
        this.left = new Point(copy.getLeft());
        this.right = new Point(copy.getRight());
        this.up = new Point(copy.getUp());
        this.down = new Point(copy.getDown());
        this.radiusX = copy.getRadiusX();
        this.radiusY = copy.getRadiusY();
        this.type = ElementType.ELLIPSE;
        this.style = new Style(copy.getStyle());
        this.setLayer(copy.getLayer());
        this.setID(copy.getID());
    }

    /**
     * Handle getters are private and used only inside this class, by the copy constructor and
     * buildNodes.
     */
    private Point getLeft() {
        return left;
    }

    public void setLeft(Point left) {
        this.left = left;
    }

    private Point getRight() {
        return right;
    }

    public void setRight(Point right) {
        this.right = right;
    }

    private Point getUp() {
        return up;
    }

    public void setUp(Point up) {
        this.up = up;
    }

    private Point getDown() {
        return down;
    }

    public void setDown(Point down) {
        this.down = down;
    }

    public Point getCenter() {
        return center;
    }

    /**
     * Stores the given Point itself, then repositions the handles from it; moving that Point later
     * through another reference does not move the handles.
     */
    public void setCenter(Point center) {
        this.center = center;
        updateLRUD();
    }

    public double getRadiusX() {
        return radiusX;
    }

    /**
     * Example: center (10,20) and radiusX 5 put left at (5,20) and right at (15,20).
     */
    public void setRadiusX(double radiusX) {
        this.radiusX = radiusX;
        updateLRUD();
    }

    public double getRadiusY() {
        return radiusY;
    }

    public void setRadiusY(double radiusY) {
        this.radiusY = radiusY;
        updateLRUD();
    }

    @Override
    public void select() {
        // Only the center point is marked selected; the four handles keep their own selection
        // state.
        selected = true;
        center.select();
    }

    @Override
    public void unSelect() {
        selected = false;
        center.unSelect();
    }

    @Override
    public Node buildNode(double scaleFactor, boolean relativeMode, double pageFactor) {
        Ellipse ellipse = new Ellipse();
        ellipse.setCenterX(center.getPositionX());
        ellipse.setCenterY(center.getPositionY());
        ellipse.setRadiusX(radiusX);
        ellipse.setRadiusY(radiusY);
        // In relative mode the thickness is divided by the zoom scale so the stroke keeps its
        // screen width, e.g. thickness 2 at scale 4 gives 0.5; otherwise it is multiplied by
        // pageFactor.
        ellipse.setStrokeWidth(
                (relativeMode ? style.getStrokeThickness().doubleValue() / scaleFactor
                        : pageFactor * style.getStrokeThickness().doubleValue()));
        ellipse.setFill(style.getFillColor());
        ellipse.setStroke(style.getStrokeColor());
        ellipse.setId(ElementType.CARTOELEMENT.name() + ElementType.ELLIPSE.name());
        ellipse.setStrokeLineCap(StrokeLineCap.ROUND);
        ellipse.setStrokeLineJoin(StrokeLineJoin.ROUND);
        ellipse.getStrokeDashArray().addAll(style.getScaledDashArray(pageFactor));
        // Style opacity is a percentage, so 80 becomes 0.8.
        ellipse.setOpacity(style.getOpacity() / 100.0);
        // Links the JavaFX node back to this element so handlers can find the element from the
        // node.
        ellipse.setUserData(this);
        setMainNode(ellipse);
        return ellipse;
    }

    @Override
    public List<Node> buildNodes(double scaleFactor, boolean relativeMode, double pageFactor) {
        // The outline is configured only when the element is selected; it reuses the main geometry
        // with a thicker stroke from SELECTED_STROKE_FACTOR.
        Ellipse selection = new Ellipse();
        if (isSelected()) {
            selection.setCenterX(center.getPositionX());
            selection.setCenterY(center.getPositionY());
            selection.setRadiusX(radiusX);
            selection.setRadiusY(radiusY);
            selection.setStrokeWidth(
                    (relativeMode ? style.getStrokeThickness().doubleValue() / scaleFactor * Constant.SELECTED_STROKE_FACTOR
                            : pageFactor * style.getStrokeThickness().doubleValue() * Constant.SELECTED_STROKE_FACTOR));
            selection.setFill(Color.TRANSPARENT);
            selection.setStroke(Styles.HIGHLIGHTSELECTED.getStrokeColor());
            selection.setId(
                    ElementType.CARTOELEMENT.name() + ElementType.ELLIPSE.name() + ElementType.SELECTION.name());
            selection.setStrokeLineCap(StrokeLineCap.ROUND);
            selection.setStrokeLineJoin(StrokeLineJoin.ROUND);
            selection.getStrokeDashArray().addAll(style.getScaledDashArray(pageFactor));
            selection.setOpacity(1);
            // Lets mouse events pass through the outline to the ellipse beneath it.
            selection.setMouseTransparent(true);
        }
        List<Node> listLeftPoint = getLeft().buildNodes(scaleFactor, relativeMode, pageFactor);
        List<Node> listRightPoint = getRight().buildNodes(scaleFactor, relativeMode, pageFactor);
        List<Node> listUpPoint = getUp().buildNodes(scaleFactor, relativeMode, pageFactor);
        List<Node> listDownPoint = getDown().buildNodes(scaleFactor, relativeMode, pageFactor);
        // The outline comes first, then the main ellipse, then the left, right, up and down handle
        // nodes; any null node is dropped by the filter.
        List<Node> listAllNodes =
                Stream
                        .of(Collections.singletonList(selection), Collections
                                .singletonList(buildNode(scaleFactor, relativeMode, pageFactor)), listLeftPoint, listRightPoint,
                                listUpPoint, listDownPoint)
                        .flatMap(Collection::stream).filter(Objects::nonNull).collect(Collectors.toList());

        // replace the element's nodes with the freshly built ones
        this.getNodes().clear();
        this.getNodes().addAll(listAllNodes);
        return listAllNodes;
    }

    @Override
    public List<Point> getPoints() {
        List<Point> list = new ArrayList<>();
        list.add(up);
        list.add(down);
        list.add(left);
        list.add(right);
        list.add(center);
        return list;
    }

    @Override
    public void changeFromSelectionRectangle(QuadReference quadReference, QuadReference newQuadReference) {
        // Every point is transformed; only the right and up handles feed the radii. Example:
        // center at (0,0), right at (8,0) and up at (0,-3) give radiusX 8 and radiusY 3.
        center.changeFromSelectionRectangle(quadReference, newQuadReference);
        up.changeFromSelectionRectangle(quadReference, newQuadReference);
        right.changeFromSelectionRectangle(quadReference, newQuadReference);
        left.changeFromSelectionRectangle(quadReference, newQuadReference);
        down.changeFromSelectionRectangle(quadReference, newQuadReference);
        radiusX = Math.abs(right.getPositionX() - center.getPositionX());
        radiusY = Math.abs(up.getPositionY() - center.getPositionY());
    }

    private void updateLRUD() {
        // Y grows downward in JavaFX, so the up handle sits at center y minus radiusY; the handles
        // are moved in place via setPosition, not replaced.
        left.setPosition(center.getPosition().add(-radiusX, 0));
        right.setPosition(center.getPosition().add(radiusX, 0));
        up.setPosition(center.getPosition().add(0, -radiusY));
        down.setPosition(center.getPosition().add(0, radiusY));
    }

    @Override
    public boolean intersects(Bounds bounds) {
        // A non-zero width of the intersection area means the ellipse and the rectangle overlap;
        // this casts the stored main node.
        return (Shape.intersect((Shape) getMainNode(), new Rectangle(bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds
                .getHeight())).getBoundsInLocal().getWidth() > 0);
    }

    @Override
    public boolean intersects(Shape shape) {
        if (getMainNode() != null && shape != null) {
            // Samples 101 angles by 101 radial fractions from 0 to 100 percent of the radii and
            // tests each point against the shape's local bounding box, not its outline. Example:
            // arc 25 with r 100 gives angle pi/2, the point center plus (0, radiusY). It stops at
            // the first hit.
            return IntStream.rangeClosed(0, 100).anyMatch(arc -> IntStream.rangeClosed(0, 100).anyMatch(r ->
                    shape.getBoundsInLocal().contains(center.getPosition().add(
                            r / 100.0 * radiusX * Math.cos(arc / 100.0 * 2 * Math.PI),
                            r / 100.0 * radiusY * Math.sin(arc / 100.0 * 2 * Math.PI)))));
        }
        return false;
    }

    @Override
    public void updateMainNode() {
        // Refreshes geometry, colors, ID, caps and opacity on the node from buildNode; stroke
        // width and dash pattern keep the values set when the node was built.
        Ellipse ellipse = (Ellipse) getMainNode();
        ellipse.setCenterX(center.getPositionX());
        ellipse.setCenterY(center.getPositionY());
        ellipse.setRadiusX(radiusX);
        ellipse.setRadiusY(radiusY);
        ellipse.setFill(style.getFillColor());
        ellipse.setStroke(style.getStrokeColor());
        ellipse.setId(ElementType.CARTOELEMENT.name() + ElementType.ELLIPSE.name());
        ellipse.setStrokeLineCap(StrokeLineCap.ROUND);
        ellipse.setStrokeLineJoin(StrokeLineJoin.ROUND);
        ellipse.setOpacity(style.getOpacity() / 100.0);
    }
}

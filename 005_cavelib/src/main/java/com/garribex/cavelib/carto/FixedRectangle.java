/*
 * Models an axis-aligned rectangle defined by a start and an end corner, with two intermediate
 * corners at the other two vertices. Setting the start or end corner replaces the intermediate
 * corners with new Points derived from those two corners. A selection-rectangle transform moves
 * all four corners independently. buildNode sorts the coordinates with min and max so either
 * diagonal order yields a valid rectangle. buildNodes adds an optional highlight and the corner
 * nodes, dropping Circle nodes. Selection state is pushed down to all four corners.
 */
package com.garribex.cavelib.carto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

public class FixedRectangle extends Element implements Intersectable {

    /**
     * Package-private corners read directly by the copy constructor. interACorner takes start x
     * and end y; interBCorner takes end x and start y.
     */
    Point endCorner;
    Point interACorner;
    Point interBCorner;
    Point startCorner;

    public FixedRectangle() {
        this.startCorner = new Point();
        this.endCorner = new Point();
        this.interBCorner = new Point();
        this.interACorner = new Point();
        this.type = ElementType.RECTANGLE;
        this.style = new Style();
    }

    /**
     * Builds new Points from the source's corners and passes the source's style through setStyle;
     * the ID is not taken from the source.
     */
    FixedRectangle(FixedRectangle copy) {
        this.startCorner = new Point(copy.startCorner);
        this.endCorner = new Point(copy.endCorner);
        this.interBCorner = new Point(copy.interBCorner);
        this.interACorner = new Point(copy.interACorner);
        this.type = ElementType.RECTANGLE;
        this.setStyle(copy.getStyle());
        this.setLayer(copy.getLayer());
    }

    @Override
    public Node buildNode(double scaleFactor, boolean relativeMode, double pageFactor) {
        // Min and max make the geometry independent of drag direction. Example: start (10,5) and
        // end (2,8) give x 2, y 5, width 8, height 3.
        double minX = Math.min(startCorner.getPosition().getX(), endCorner.getPosition().getX());
        double maxX = Math.max(startCorner.getPosition().getX(), endCorner.getPosition().getX());
        double minY = Math.min(startCorner.getPosition().getY(), endCorner.getPosition().getY());
        double maxY = Math.max(startCorner.getPosition().getY(), endCorner.getPosition().getY());
        Rectangle mainNode = new Rectangle(minX, minY, maxX - minX, maxY - minY);
        // Relative mode divides thickness by the zoom scale to keep a constant on-screen width;
        // otherwise thickness is scaled by pageFactor.
        mainNode.setStrokeWidth(relativeMode ? style.getStrokeThickness().doubleValue() / scaleFactor
                : pageFactor * style.getStrokeThickness().doubleValue());
        mainNode.setFill(style.getFillColor());
        mainNode.setStroke(style.getStrokeColor());
        mainNode.setId(ElementType.CARTOELEMENT.name() + ElementType.RECTANGLE.name());
        mainNode.setStrokeLineCap(StrokeLineCap.ROUND);
        mainNode.setStrokeLineJoin(StrokeLineJoin.ROUND);
        mainNode.getStrokeDashArray().addAll(style.getScaledDashArray(pageFactor));
        mainNode.setOpacity(style.getOpacity() / 100.0);
        // Lets handlers find this element from the rendered node.
        mainNode.setUserData(this);
        setMainNode(mainNode);
        return mainNode;
    }

    @Override
    public List<Node> buildNodes(double scaleFactor, boolean relativeMode, double pageFactor) {

        // Highlighting the selected element
        Rectangle highlightingRectangle = null;
        // Left null when not selected, and the nonNull filter below then drops it.
        if (isSelected()) {
            double minX = Math.min(startCorner.getPosition().getX(), endCorner.getPosition().getX());
            double maxX = Math.max(startCorner.getPosition().getX(), endCorner.getPosition().getX());
            double minY = Math.min(startCorner.getPosition().getY(), endCorner.getPosition().getY());
            double maxY = Math.max(startCorner.getPosition().getY(), endCorner.getPosition().getY());
            highlightingRectangle = new Rectangle(minX, minY, maxX - minX, maxY - minY);
            highlightingRectangle.setStrokeWidth(relativeMode ? style.getStrokeThickness().doubleValue() / scaleFactor * Constant.SELECTED_STROKE_FACTOR : pageFactor * style.getStrokeThickness().doubleValue() * Constant.SELECTED_STROKE_FACTOR);
            highlightingRectangle.setFill(Color.TRANSPARENT);
            highlightingRectangle.setStroke(Styles.HIGHLIGHTSELECTED.getStrokeColor());
            highlightingRectangle.setId(ElementType.CARTOELEMENT.name() + ElementType.RECTANGLE.name() + ElementType.SELECTION.name());
            highlightingRectangle.setStrokeLineCap(StrokeLineCap.ROUND);
            highlightingRectangle.setStrokeLineJoin(StrokeLineJoin.ROUND);
            highlightingRectangle.getStrokeDashArray().addAll(style.getScaledDashArray(pageFactor));
            highlightingRectangle.setOpacity(1);
            // Lets mouse events reach the rectangle under the highlight.
            highlightingRectangle.setMouseTransparent(true);
        }
        List<Node> listStartCornerPoint = getStartCorner().buildNodes(scaleFactor, relativeMode, pageFactor);
        List<Node> listEndCornerPoint = getEndCorner().buildNodes(scaleFactor, relativeMode, pageFactor);
        List<Node> listInterACornerPoint = interACorner.buildNodes(scaleFactor, relativeMode, pageFactor);
        List<Node> listInterBCornerPoint = interBCorner.buildNodes(scaleFactor, relativeMode, pageFactor);
        // Order is highlight, main rectangle, then start, end, A and B corner nodes. Nodes whose
        // exact class is Circle are removed, while other corner nodes are kept. The list is
        // returned without being stored on the element.
        return Stream
                .of(Collections.singletonList(highlightingRectangle), Collections.singletonList(buildNode(scaleFactor, relativeMode, pageFactor)),
                        listStartCornerPoint, listEndCornerPoint, listInterACornerPoint,
                        listInterBCornerPoint).flatMap(Collection::stream).filter(Objects::nonNull)
                .filter(it -> it.getClass() != Circle.class).collect(Collectors.toList());

    }

    @Override
    public void changeFromSelectionRectangle(QuadReference oldReference, QuadReference newReference) {
        // Each corner is moved independently, and the intermediate corners are not rederived here.
        startCorner.changeFromSelectionRectangle(oldReference, newReference);
        endCorner.changeFromSelectionRectangle(oldReference, newReference);
        interACorner.changeFromSelectionRectangle(oldReference, newReference);
        interBCorner.changeFromSelectionRectangle(oldReference, newReference);
    }

    public Point getEndCorner() {
        return endCorner;
    }

    /**
     * After storing the corner, interACorner and interBCorner become new Point objects; references
     * obtained earlier from their getters no longer belong to this rectangle, and the new points
     * start unselected.
     */
    public void setEndCorner(Point endCorner) {
        this.endCorner = endCorner;
        updateInterCorners();
    }

    public Point getInterACorner() {
        return interACorner;
    }

    /**
     * Accepts any point without checking that it still lies on a rectangle vertex.
     */
    public void setInterACorner(Point interACorner) {
        this.interACorner = interACorner;
    }

    public Point getInterBCorner() {
        return interBCorner;
    }

    public void setInterBCorner(Point interBCorner) {
        this.interBCorner = interBCorner;
    }

    @Override
    public List<Point> getPoints() {
        // Returns the element's own corner objects in the order start, end, A, B.
        List<Point> list = new ArrayList<>();
        list.add(startCorner);
        list.add(endCorner);
        list.add(interACorner);
        list.add(interBCorner);
        return list;
    }

    public Point getStartCorner() {
        return startCorner;
    }

    public void setStartCorner(Point startCorner) {
        this.startCorner = startCorner;
        updateInterCorners();
    }

    @Override
    public synchronized void select() {
        selected = true;
        startCorner.select();
        endCorner.select();
        interACorner.select();
        interBCorner.select();
    }

    @Override
    public synchronized void unSelect() {
        selected = false;
        startCorner.unSelect();
        endCorner.unSelect();
        interACorner.unSelect();
        interBCorner.unSelect();
    }

    public void updateInterCorners() {
        // Example: start (0,0) and end (4,3) give A at (0,3) and B at (4,0); both corners are
        // read, so both should be set before relying on the result.
        interACorner = new Point(new Point2D(getStartCorner().getPosition().getX(), getEndCorner().getPosition().getY()));
        interBCorner = new Point(new Point2D(getEndCorner().getPosition().getX(), getStartCorner().getPosition().getY()));
    }

    @Override
    public void updateMainNode() {
        // Same min/max layout as buildNode, applied to the stored node; stroke width and dash
        // pattern are left as built.
        double minX = Math.min(startCorner.getPosition().getX(), endCorner.getPosition().getX());
        double maxX = Math.max(startCorner.getPosition().getX(), endCorner.getPosition().getX());
        double minY = Math.min(startCorner.getPosition().getY(), endCorner.getPosition().getY());
        double maxY = Math.max(startCorner.getPosition().getY(), endCorner.getPosition().getY());
        Rectangle mainNode = (Rectangle) getMainNode();
        mainNode.setX(minX);
        mainNode.setY(minY);
        mainNode.setWidth(maxX - minX);
        mainNode.setHeight(maxY - minY);
        mainNode.setFill(style.getFillColor());
        mainNode.setStroke(style.getStrokeColor());
        mainNode.setId(ElementType.CARTOELEMENT.name() + ElementType.RECTANGLE.name());
        mainNode.setStrokeLineCap(StrokeLineCap.ROUND);
        mainNode.setStrokeLineJoin(StrokeLineJoin.ROUND);
        mainNode.setOpacity(style.getOpacity() / 100.0);
    }

}

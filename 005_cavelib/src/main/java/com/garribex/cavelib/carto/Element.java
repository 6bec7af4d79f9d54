/*
 * Abstract base for map elements, holding their JavaFX node, the hit-test bounds taken from it,
 * selection, edit and lock flags, layer, z-order, ID and owner and parent links. setMainNode both
 * records the bounds and attaches the hover handlers that subclasses supply by overriding
 * onMouseEnteredElement and onMouseExitedElement. Subclasses build their node and define
 * selection; the hit tests here depend on a main node having been set first.
 */
package com.garribex.cavelib.carto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Shape;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "Element")
public abstract class Element implements Selectionable, NodeBuildeable, NodeUpdateable,
        Intersectable, Manipulable, Editable, Parentable, Lockable {

    /**
     * Maps a point linearly from the old rectangle to the new one, relative to the top-left
     * corners, with X scaled by the top-edge widths and Y by the left-edge heights. Old corner
     * (0,0), size 10×10, new corner (5,5), size 20×20 turns (2,3) into (9,11). An old rectangle of
     * zero width or height divides by zero.
     */
    static Point2D changePointFromSelectionRectangle(Point2D position,
                                                     QuadReference oldReference,
                                                     QuadReference newReference) {
        double newPositionX = newReference.getTopLeft().getX()
                + (position.subtract(oldReference.getTopLeft())).getX()
                * (newReference.getTopRight().getX() - newReference.getTopLeft().getX())
                / (oldReference.getTopRight().getX() - oldReference.getTopLeft().getX());
        double newPositionY = newReference.getTopLeft().getY()
                + (position.subtract(oldReference.getTopLeft())).getY()
                * (newReference.getBottomLeft().getY() - newReference.getTopLeft().getY())
                / (oldReference.getBottomLeft().getY() - oldReference.getTopLeft().getY());
        return new Point2D(newPositionX, newPositionY);
    }

    /**
     * Node built for this element; its local bounds become the bounds used by intersects.
     */
    Node     mainNode      = null;
    @XmlTransient
    Element  parent;
    boolean  selected      = false;
    Style    style;
    ElementType type = ElementType.NONE;
    boolean  editActivated = false;
    /**
     * -1 until setID is called.
     */
    private int           ID            = -1;
    private Layer         layer;
    /**
     * Null until a main node is set, so intersects(Bounds) needs a built node.
     */
    private Bounds        bounds        = null;
    private List<Node>    nodes         = new ArrayList<Node>();
    private Optional<Element> owner;
    private boolean       locked;
    private int           ZOrder        = 0;
    private boolean       editable      = false;

    public Element() {
        owner = Optional.empty();
        layer = null;
        locked = false;
    }

    public @XmlTransient Bounds getBounds() {
        return bounds;
    }

    void setBounds(Bounds bounds) {
        this.bounds = bounds;
    }

    public @XmlTransient Node getMainNode() {
        return mainNode;
    }

    /**
     * Null is accepted and only clears the node, keeping the previous bounds and handlers.
     */
    void setMainNode(Node mainNode) {
        this.mainNode = mainNode;
        if (mainNode == null) {
            return;
        }
        setBounds(mainNode.getBoundsInLocal());
        mainNode.setOnMouseEntered(onMouseEnteredElement());
        mainNode.setOnMouseExited(onMouseExitedElement());
    }

    public @XmlTransient List<Node> getNodes() {
        return nodes;
    }

    public void setNodes(List<Node> nodes) {
        this.nodes = nodes;
    }

    public Optional<Element> getOwner() {
        return owner;
    }

    void setOwner(Optional<Element> owner) {
        this.owner = owner;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public ElementType getType() {
        return type;
    }

    public void setType(ElementType type) {
        this.type = type;
    }

    @Override
    public boolean intersects(Bounds bounds) {
        return this.bounds.intersects(bounds);
    }

    @Override
    public boolean intersects(Shape shape) {
        // Compares only the two bounding rectangles, not exact shapes.
        if (getMainNode() == null || shape == null) {
            return false;
        }
        return intersects(shape.getBoundsInLocal());
    }

    @Override
    public synchronized void invertSelection() {
        if (isSelected()) {
            unSelect();
        } else {
            select();
        }
    }

    EventHandler<? super MouseEvent> onMouseEnteredElement() {
        return event -> {
        };
    }

    EventHandler<? super MouseEvent> onMouseExitedElement() {
        return event -> {
        };
    }

    public synchronized boolean isSelected() {
        return selected;
    }

    @Override
    public List<Node> buildNodes(double displayScale, boolean relativeMode, double pageFactor) {
        return Collections
                .singletonList(buildNode(displayScale, relativeMode, pageFactor));
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean value) {
        editable = value;
    }

    @Override
    public void editActivate() {
        editActivated = true;
    }

    @Override
    public void editDeactivate() {
        editActivated = false;
    }

    @Override
    public boolean isEditActivated() {
        return editActivated;
    }

    @Override
    public @XmlTransient Element getParent() {
        return parent;
    }

    @Override
    public void setParent(Element parent) {
        this.parent = parent;
    }

    public int getZOrder() {
        return ZOrder;
    }

    public void setZOrder(int ZOrder) {
        this.ZOrder = ZOrder;
    }

    public Layer getLayer() {
        // Replaces a missing layer with Layer.DEFAULT_LAYER on first read, so callers such as the
        // Constraint copy constructor receive that default rather than null.
        if (layer == null) {
            layer = Layer.DEFAULT_LAYER;
        }
        return layer;
    }

    public void setLayer(Layer layer) {
        this.layer = layer;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public void lock() {
        locked = true;
    }

    @Override
    public void unLock() {
        locked = false;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    /**
     * Constraint finds its target through this list, so an element answers to every ID returned
     * here; the base returns only its own.
     */
    public List<Integer> getIDs() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(getID());
        return list;
    }
}

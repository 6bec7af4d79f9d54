package com.garribex.cavelib.carto;

import java.util.Collections;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Node;

import javax.xml.bind.annotation.XmlTransient;

/**
 * The Class Point represents a point of an element.
 */
public class Point extends Element implements NodeBuildeable, Selectionable {
    /** The magnet. */
    private final Magnet magnet;

    /** The magnetic property, indicates if this point can be magnetized by another point. */
    private boolean magnetic;

    /** The position. */
    @XmlTransient
    private Point2D position;

    /**
     * Instantiates a new point.
     */
    public Point() {
        this.position = new Point2D(0, 0);
        this.magnetic = true;
        this.magnet = new Magnet(this.position);
        this.magnet.setParent(this);
    }

    /**
     * Instantiates a new point.
     *
     * @param position
     *            the position.
     */
    public Point(Point2D position) {
        this.position = position;
        this.magnetic = true;
        this.magnet = new Magnet(this.position);
        this.magnet.setParent(this);
    }

    /**
     * Instantiates a new point.
     *
     * @param position
     *            the position.
     * @param magnetic
     *            is the point magnetic.
     */
    public Point(Point2D position, boolean magnetic) {
        this.position = position;
        this.magnetic = magnetic;
        this.magnet = new Magnet(this.position);
        this.magnet.setParent(this);
    }

    /**
     * Instantiates a new point.
     *
     * @param point
     *            a copy.
     */
    public Point(Point point) {
        this(point.position, point.magnetic);
    }

    /**
     * Gets the magnet.
     *
     * @return the magnet
     */
    public Magnet getMagnet() {
        return this.magnet;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garribex.cavelib.carto.NodeBuildeable#buildNode(double, boolean, double)
     */
    @Override
    public Node buildNode(double displayScale, boolean relativeMode, double pageFactor) {
        if (this.magnetic) {
            return this.magnet.buildNode(displayScale, relativeMode, pageFactor);
        }

        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garribex.cavelib.carto.NodeBuildeable#buildNodes(double, boolean, double)
     */
    @Override
    public List<Node> buildNodes(double displayScale, boolean relativeMode, double pageFactor) {
        return this.magnet.buildNodes(displayScale, relativeMode, pageFactor);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garribex.cavelib.carto.Intersectable#changeFromSelectionRectangle(com.garribex.cavelib.carto.
     * QuadReference, com.garribex.cavelib.carto.QuadReference)
     */
    @Override
    public void changeFromSelectionRectangle(QuadReference oldReference, QuadReference newReference) {
        this.position = Element.changePointFromSelectionRectangle(this.position, oldReference, newReference);
        this.magnet.changeFromSelectionRectangle(oldReference, newReference);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garribex.cavelib.carto.Element#getPoints()
     */
    @Override
    @XmlTransient
    public List<Point> getPoints() {
        return Collections.singletonList(this);
    }

    /**
     * Gets the position.
     *
     * @return the position.
     */
    @XmlTransient
    public Point2D getPosition() {
        return this.position;
    }

    /**
     * Sets the position.
     *
     * @param position
     *            the position to set.
     */
    public void setPosition(Point2D position) {
        this.position = position;
        this.magnet.setCenter(position);
    }

    /**
     * Gets the position x.
     *
     * @return the position x
     */
    public double getPositionX() {
        return this.position.getX();
    }

    /**
     * Sets the position x.
     *
     * @param posX
     *            the new position x
     */
    public void setPositionX(double posX) {
        this.position = new Point2D(posX, this.position.getY());
        this.magnet.setCenter(this.position);
    }

    /**
     * Gets the position y.
     *
     * @return the position y
     */
    public double getPositionY() {
        return this.position.getY();
    }

    /**
     * Sets the position y.
     *
     * @param posY
     *            the new position y
     */
    public void setPositionY(double posY) {
        this.position = new Point2D(this.position.getX(), posY);
        this.magnet.setCenter(this.position);
    }

    /**
     * Checks if is magnetic.
     *
     * @return the isMagnetic
     */
    public boolean isMagnetic() {
        return this.magnetic;
    }

    /**
     * Sets the magnetic.
     *
     * @param magnetic
     *            the isMagnetic to set.
     */
    /* package */ void setMagnetic(boolean magnetic) {
        this.magnetic = magnetic;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garribex.cavelib.carto.Selectionable#isSelected()
     */
    @Override
    public synchronized boolean isSelected() {
        return this.selected;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garribex.cavelib.carto.Selectionable#select()
     */
    @Override
    public synchronized void select() {
        this.selected = true;
        this.magnet.select();

    }

    /*
     * (non-Javadoc)
     *
     * @see com.garribex.cavelib.carto.Selectionable#unSelect()
     */
    @Override
    public synchronized void unSelect() {
        this.selected = false;
        this.magnet.unSelect();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garribex.cavelib.carto.Element#updateMainNode()
     */
    @Override
    public void updateMainNode() {
        this.magnet.updateMainNode();

    }
}

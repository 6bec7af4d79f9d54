package com.garribex.cavelib.carto;

import javafx.geometry.Point2D;

/**
 * The Class QuadReference defines the corner points of a quadrilateral.
 */
public class QuadReference {

    /** The bottom left. */
    private Point2D bottomLeft;

    /** The bottom right. */
    private Point2D bottomRight;

    /** The top left. */
    private Point2D topLeft;

    /** The top right. */
    private Point2D topRight;

    /**
     * Instantiates a new quad reference.
     *
     * @param topLeft
     *            the top left.
     * @param topRight
     *            the top right.
     * @param bottomLeft
     *            the bottom left
     * @param bottomRight
     *            the bottom right.
     */
    public QuadReference(Point2D topLeft, Point2D topRight, Point2D bottomLeft, Point2D bottomRight) {
        super();
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
    }

    /**
     * Instantiates a new quad reference.
     *
     * @param topLeft
     *            the top left.
     * @param topRight
     *            the top right.
     * @param bottomLeft
     *            the bottom left.
     * @param bottomRight
     *            the bottom right.
     */
    public QuadReference(Grip topLeft, Grip topRight, Grip bottomLeft, Grip bottomRight) {
        super();
        this.topLeft = topLeft.getPosition();
        this.topRight = topRight.getPosition();
        this.bottomLeft = bottomLeft.getPosition();
        this.bottomRight = bottomRight.getPosition();
    }


    /**
     * Instantiates a new quad reference from a grip.
     *
     * @param grip
     *            the grip.
     */
    public QuadReference(Grip grip) {
        this.topLeft = grip.getPosition().add(-1, -1);
        this.topRight = grip.getPosition().add(1, -1);
        this.bottomLeft = grip.getPosition().add(-1, 1);
        this.bottomRight = grip.getPosition().add(1, 1);
    }

    /**
     * Instantiates a new quad reference from a point. The quadrilateral is a square of side 2 centered on the point.
     *
     * @param point
     *            the point.
     */
    public QuadReference(Point2D point) {
        this.topLeft = point.add(-1, -1);
        this.topRight = point.add(1, -1);
        this.bottomLeft = point.add(-1, 1);
        this.bottomRight = point.add(1, 1);
    }
    /**
     * Gets the bottom left.
     *
     * @return the bottomLeft
     */
    public Point2D getBottomLeft() {
        return this.bottomLeft;
    }

    /**
     * Sets the bottom left.
     *
     * @param bottomLeft
     *            the bottomLeft to set
     */
    public void setBottomLeft(Point2D bottomLeft) {
        this.bottomLeft = bottomLeft;
    }

    /**
     * Gets the bottom right.
     *
     * @return the bottomRight
     */
    public Point2D getBottomRight() {
        return this.bottomRight;
    }

    /**
     * Sets the bottom right.
     *
     * @param bottomRight
     *            the bottomRight to set
     */
    public void setBottomRight(Point2D bottomRight) {
        this.bottomRight = bottomRight;
    }

    /**
     * Gets the top left.
     *
     * @return the topLeft
     */
    public Point2D getTopLeft() {
        return this.topLeft;
    }

    /**
     * Sets the top left.
     *
     * @param topLeft
     *            the topLeft to set
     */
    public void setTopLeft(Point2D topLeft) {
        this.topLeft = topLeft;
    }

    /**
     * Gets the top right.
     *
     * @return the topRight
     */
    public Point2D getTopRight() {
        return this.topRight;
    }

    /**
     * Sets the top right.
     *
     * @param topRight
     *            the topRight to set
     */
    public void setTopRight(Point2D topRight) {
        this.topRight = topRight;
    }

    /**
     * Gets the width.
     *
     * @return the width
     */
    public double getWidth() {
        return Math.abs(this.topRight.getX() - this.topLeft.getX());
    }

    /**
     * Gets the height.
     *
     * @return the height
     */
    public double getHeight() {
        return Math.abs(this.bottomLeft.getY() - this.topLeft.getY());
    }
}

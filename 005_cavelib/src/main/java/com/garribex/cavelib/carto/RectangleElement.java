package com.garribex.cavelib.carto;

import javafx.geometry.Point2D;

/**
 * "Rectangle" specialization of a SplineElement. To update a rectangle element dimensions, use setStartCorner and
 * setEndCorner, interior corners are automatically updated.
 */
public class RectangleElement extends SplineElement implements Intersectable {

    /** The Constant INDEXEND. */
    private static final int INDEXEND = 2;

    /** The Constant INDEXINTERA. */
    private static final int INDEXINTERA = 1;

    /** The Constant INDEXINTERB. */
    private static final int INDEXINTERB = 3;

    /** The Constant INDEXSTART. */
    private static final int INDEXSTART = 0;

    /**
     * Instantiates a new rectangle element.
     */
    public RectangleElement() {
        this.getSplineGrips().clear();
        this.getSplineGrips().add(new SplineGrip());
        this.getSplineGrips().add(new SplineGrip());
        this.getSplineGrips().add(new SplineGrip());
        this.getSplineGrips().add(new SplineGrip());
        this.getSplineGrips().add(new SplineGrip());
        this.type = ElementType.RECTANGLE;
        this.style = new Style();
    }

    /**
     * Instantiates a new rectangle element.
     *
     * @param element
     *            a template rectangle element.
     */
    public RectangleElement(RectangleElement element) {
        this.getSplineGrips().clear();
        this.getSplineGrips().add(new SplineGrip((element).getStartCorner(), this));
        this.getSplineGrips().add(new SplineGrip((element).getInterACorner(), this));
        this.getSplineGrips().add(new SplineGrip((element).getEndCorner(), this));
        this.getSplineGrips().add(new SplineGrip((element).getInterBCorner(), this));
        this.getSplineGrips().add(new SplineGrip((element).getStartCorner(), this));
        // the corners keep their tangents inactive, as setStartCorner and setEndCorner leave them
        this.getSplineGrips().forEach(splineGrip -> splineGrip.setActiveTangent(false));
        this.type = ElementType.RECTANGLE;
        this.setStyle(new Style((element).getStyle()));
        this.setLayer(element.getLayer());
        this.setID(element.getID());
    }

    /**
     * Gets the end corner.
     *
     * @return the endCorner.
     */
    private Point getEndCorner() {
        return (Point) this.getSplineGrips().get(INDEXEND);
    }

    /**
     * Sets the end corner.
     *
     * @param endCorner
     *            the endCorner to set.
     */
    public void setEndCorner(Point endCorner) {
        this.getSplineGrips().remove(INDEXEND);
        this.getSplineGrips().add(INDEXEND, new SplineGrip(endCorner, this));
        ((SplineGrip) this.getSplineGrips().get(INDEXEND)).setActiveTangent(false);

        this.updateInterCorners();
    }

    /**
     * Gets the inter a corner.
     *
     * @return the interACorner.
     */
    private Point getInterACorner() {
        return (Point) this.getSplineGrips().get(INDEXINTERA);
    }

    /**
     * Sets the inter A corner.
     *
     * @param interACorner
     *            the interACorner to set.
     */
    private void setInterACorner(Point interACorner) {
        this.getSplineGrips().remove(INDEXINTERA);
        this.getSplineGrips().add(INDEXINTERA, new SplineGrip(interACorner, this));
        ((SplineGrip) this.getSplineGrips().get(INDEXINTERA)).setActiveTangent(false);
    }

    /**
     * Gets the inter B corner.
     *
     * @return the interBCorner.
     */
    private Point getInterBCorner() {
        return (Point) this.getSplineGrips().get(INDEXINTERB);
    }

    /**
     * Sets the inter B corner.
     *
     * @param interBCorner
     *            the interBCorner to set.
     */
    private void setInterBCorner(Point interBCorner) {
        this.getSplineGrips().remove(INDEXINTERB);
        this.getSplineGrips().add(INDEXINTERB, new SplineGrip(interBCorner, this));
        ((SplineGrip) this.getSplineGrips().get(INDEXINTERB)).setActiveTangent(false);
    }

    /**
     * Gets the start corner.
     *
     * @return the startCorner.
     */
    private Point getStartCorner() {
        return (Point) this.getSplineGrips().get(INDEXSTART);
    }

    /**
     * Sets the start corner.
     *
     * @param startCorner
     *            the startCorner to set.
     */
    public void setStartCorner(Point startCorner) {
        this.getSplineGrips().remove(INDEXSTART);
        this.getSplineGrips().add(INDEXSTART, new SplineGrip(startCorner, this));
        ((SplineGrip) this.getSplineGrips().get(INDEXSTART)).setActiveTangent(false);
        // the last grip repeats the start corner to close the outline
        this.getSplineGrips().remove(4);
        this.getSplineGrips().add(4, new SplineGrip(startCorner, this));
        ((SplineGrip) this.getSplineGrips().get(4)).setActiveTangent(false);
        this.updateInterCorners();
    }

    /**
     * Update inter corners.
     */
    public void updateInterCorners() {
        this.setInterACorner(new Point(
                        new Point2D(this.getStartCorner().getPosition().getX(), this.getEndCorner().getPosition().getY())));
        this.setInterBCorner(new Point(
                        new Point2D(this.getEndCorner().getPosition().getX(), this.getStartCorner().getPosition().getY())));
    }
}

/*
 * One cell of a density grid, holding its center and the number of simulated stations snapped to
 * it. The Point2D center is not serialized; centerX and centerY carry it to XML instead.
 */
package com.garribex.cavelib.component;

import javafx.geometry.Point2D;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "DensityCell")
public final class DensityCell {

    @XmlTransient
    private Point2D center;

    private int count;

    public DensityCell() {
        this.center = new Point2D(0, 0);
        this.count = 0;
    }

    public DensityCell(Point2D Center, int Count) {
        // The coordinates are copied into a new Point2D.
        this.center = new Point2D(Center.getX(), Center.getY());
        this.count = Count;
    }

    @XmlTransient
    public Point2D getCenter() {
        return center;
    }

    public void setCenter(Point2D value) {
        this.center = value;
    }

    public double getCenterX() {
        return center.getX();
    }

    public void setCenterX(double centerX) {
        // Point2D is immutable, so each coordinate setter rebuilds the center.
        this.center = new Point2D(centerX, this.center.getY());
    }

    public double getCenterY() {
        return center.getY();
    }

    public void setCenterY(double centerY) {
        this.center = new Point2D(this.center.getX(), centerY);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}

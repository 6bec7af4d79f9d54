/*
 * Circle that keeps a base radius, so its drawn radius can be rescaled against the display scale.
 */
package com.garribex.overlay;

import javafx.scene.shape.Circle;

public class KMLPoint extends Circle {

    /**
     * Base radius before scaling; it stays 0 until it is set.
     */
    double originalRadius;

    public double getOriginalRadius() {
        return originalRadius;
    }

    public void setOriginalRadius(double originalRadius) {
        this.originalRadius = originalRadius;
    }
}

/*
 * Polyline that keeps a base stroke width, so its drawn width can be rescaled against the display
 * scale.
 */
package com.garribex.overlay;

import javafx.scene.shape.Polyline;

public class KMLPolyline extends Polyline {

    /**
     * Base width that the groups divide by the display scale.
     */
    double originalStrokeWidth;

    public double getOriginalStrokeWidth() {
        return originalStrokeWidth;
    }

    public void setOriginalStrokeWidth(double originalStrokeWidth) {
        this.originalStrokeWidth = originalStrokeWidth;
    }
}

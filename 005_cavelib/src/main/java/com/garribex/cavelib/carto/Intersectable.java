/*
 * Contract for elements hit-tested against rectangular bounds or shapes, exposing their points.
 */
package com.garribex.cavelib.carto;

import java.util.List;

import javafx.geometry.Bounds;
import javafx.scene.shape.Shape;

interface Intersectable {

    boolean intersects(Bounds bounds);

    List<Point> getPoints();

    boolean intersects(Shape shape);
}

/*
 * Immutable pairing of a mesh vertex with its normal, one per vertex built by Corridor.build.
 */
package com.garribex.cavelib.component.corridor;

import javafx.geometry.Point3D;

public final class PointWithNormal {

    public final Point3D point;
    public final Point3D normal;

    public PointWithNormal(Point3D point, Point3D normal) {
        this.point = point;
        this.normal = normal;
    }

}

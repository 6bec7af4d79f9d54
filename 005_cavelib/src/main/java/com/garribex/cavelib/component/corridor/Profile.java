/*
 * Four wall points of a cross-section plus station IDs, which isNullProfile checks for near-zero
 * extent.
 */
package com.garribex.cavelib.component.corridor;

import javafx.geometry.Point3D;

public final class Profile {

    public int fromID;
    public int toID;
    public Point3D rightWall;
    public Point3D leftWall;
    public Point3D roofWall;
    public Point3D bottomWall;
    public int IDStation;

    /**
     * Detects an abnormal profile (degenerate or near-zero area corridor)
     *
     * @return returns true if the profile is near non-existent
     */
    public boolean isNullProfile() {
        // Both spans must be under 0.1; a flat but wide profile does not count.
        return ((this.bottomWall.distance(this.roofWall)) < 0.1) && ((this.leftWall.distance(this.rightWall)) < 0.1);
    }

}

/*
 * A shot subtype that adds longitude, latitude and a depth flag; makeFix builds one from an
 * existing shot.
 */
package com.garribex.cavelib.SRVImport;

public class SRVFix extends SRVShot {
    private double longitude;
    private double latitude;
    /**
     * Starts false, and makeFix leaves it that way.
     */
    private boolean hasDepth = false;

    /**
     * Both ends take the source shot's FROM station and FROM depth, so the fix names a single
     * station. An empty depth becomes 0.0, longitude and latitude are set to fixed constants, and
     * the comment is cleared.
     */
    static public SRVFix makeFix(SRVShot shot) {
        SRVFix vfix = new SRVFix();
        vfix.setDepthFrom(shot.getDepthFrom().orElse(0.0));
        vfix.setDepthTo(shot.getDepthFrom().orElse(0.0));
        vfix.setSection(shot.getSection());
        vfix.setLongitude(-87.0);
        vfix.setLatitude(20.0);
        vfix.setNameFrom(shot.getNameFrom());
        vfix.setNameTo(shot.getNameFrom());
        vfix.setDate(shot.getDate());
        vfix.setIntegrated(shot.isIntegrated());
        vfix.setType(SRVShotType.USES_DEPTH);
        vfix.setComment("");
        return vfix;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public boolean isHasDepth() {
        return hasDepth;
    }

    public void setHasDepth(boolean hasDepth) {
        this.hasDepth = hasDepth;
    }
}

package com.garribex.cavelib.component.corridor;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * The cross section of a station: its wall radii and an optional profile azimuth and tilt.
 */
public final class ProfileShape {

    /** Radii up to this length are placeholders for an empty wall. */
    private static final double FAKE_ZERO = 0.01;

    private ArrayList<RadiusVector> radiusCollection = new ArrayList<>();
    private boolean hasProfileAzimut;
    private boolean hasProfileTilt;
    private double profileAzimut;
    private double profileTilt;

    @XmlElementWrapper(name = "RadiusCollection")
    @XmlElement(name = "RadiusVector")
    public ArrayList<RadiusVector> getRadiusCollection() {
        return radiusCollection;
    }

    public void setRadiusCollection(ArrayList<RadiusVector> radiusCollection) {
        this.radiusCollection = radiusCollection;
    }

    public boolean isHasProfileAzimut() {
        return hasProfileAzimut;
    }

    public void setHasProfileAzimut(boolean hasProfileAzimut) {
        this.hasProfileAzimut = hasProfileAzimut;
    }

    public boolean isHasProfileTilt() {
        return hasProfileTilt;
    }

    public void setHasProfileTilt(boolean hasProfileTilt) {
        this.hasProfileTilt = hasProfileTilt;
    }

    public double getProfileAzimut() {
        return profileAzimut;
    }

    public void setProfileAzimut(double profileAzimut) {
        this.profileAzimut = profileAzimut;
    }

    public double getProfileTilt() {
        return profileTilt;
    }

    public void setProfileTilt(double profileTilt) {
        this.profileTilt = profileTilt;
    }

    /** @return true when every radius is a placeholder length, not a measured wall. */
    public boolean fakeZero() {
        return radiusCollection.stream().allMatch(r -> r.getLength() <= FAKE_ZERO);
    }

    public void setToZero() {
        radiusCollection.forEach(r -> r.setLength(0));
    }

    public void setToOne() {
        radiusCollection.forEach(r -> r.setLength(1));
    }

    /** Up, down, right and left radii of length 0. */
    public void defaultWall() {
        radiusCollection.add(new RadiusVector(0, 0));
        radiusCollection.add(new RadiusVector(180, 0));
        radiusCollection.add(new RadiusVector(90, 0));
        radiusCollection.add(new RadiusVector(270, 0));
    }
}

package com.garribex.cavelib.component.corridor;

import javax.xml.bind.annotation.XmlElement;

/**
 * One wall radius of a cross section: its angle (degrees from up, clockwise) and length, with the
 * spline tensions used for the profile and the corridor.
 */
public final class RadiusVector {

    private double angle;
    private double length;
    private double tensionProfile = 0.5;
    private double tensionCorridor = 0.5;

    public RadiusVector() {
    }

    public RadiusVector(double angle, double length) {
        this.angle = angle;
        this.length = length;
    }

    public double getAngle() {
        return angle;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    @XmlElement(name = "TensionProfile")
    public double getTensionProfile() {
        return tensionProfile;
    }

    public void setTensionProfile(double tensionProfile) {
        this.tensionProfile = tensionProfile;
    }

    @XmlElement(name = "TensionCorridor")
    public double getTensionCorridor() {
        return tensionCorridor;
    }

    public void setTensionCorridor(double tensionCorridor) {
        this.tensionCorridor = tensionCorridor;
    }
}

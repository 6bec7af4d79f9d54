/*
 * Holds the measurements of one survey shot as decoded by Mnemo's parser. Length, depths and side
 * distances are stored after dividing the raw 16-bit device values by 100, while headings, pitches
 * and temperature keep their raw integer values. Fields that a file version does not carry are
 * left at zero by the parser. The short constructor fills only type, length, headings and depths,
 * leaving every other field at its default.
 */
package com.garribex.mnemo;

/**
 * Contient les données d'une visée
 *
 */
public class Shot {

    /**
     * Null after the default constructor until set; the parser always sets it from a type byte in
     * 0..3.
     */
    private TypeShot typeShot;
    /**
     * Raw value divided by 100 when parsed, e.g. 250 becomes 2.5.
     */
    private double length;
    /**
     * Raw signed 16-bit value kept without scaling, as are headingOut and both pitches.
     */
    private int headingIn;
    private int headingOut;
    private int pitchIn;
    private int pitchOut;
    /**
     * Like right, up and down, filled only for file version 4 and above.
     */
    private double left;
    private double right;
    private double up;
    private double down;
    /**
     * Raw signed 16-bit reading; the parser sets it and the time fields to 0 below version 3.
     */
    private int temperature;
    private int hr;
    private int min;
    private int sec;
    /**
     * Signed byte taken directly from the buffer, so device values above 127 read as negative.
     */
    private byte markerIndex;
    private double depthIn;
    private double depthOut;
    
    public double getLeft() {
        return left;
    }

    public void setLeft(double left) {
        this.left = left;
    }

    public double getRight() {
        return right;
    }

    public void setRight(double right) {
        this.right = right;
    }

    public double getUp() {
        return up;
    }

    public void setUp(double up) {
        this.up = up;
    }

    public double getDown() {
        return down;
    }

    public void setDown(double down) {
        this.down = down;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getHr() {
        return hr;
    }

    public void setHr(int hr) {
        this.hr = hr;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getSec() {
        return sec;
    }

    public void setSec(int sec) {
        this.sec = sec;
    }

    /**
     * Constructeur pour une visée complète
     */
    public Shot(TypeShot typeShot, double length, int headingIn, int headingOut, double depthIn, double depthOut) {
        this.typeShot = typeShot;
        this.length = length;
        this.headingIn = headingIn;
        this.headingOut = headingOut;
        this.depthIn = depthIn;
        this.depthOut = depthOut;
    }

    /**
     * Constructeur par defaut
     */
    public Shot() {
    }

    // *******************************************************************
    // GETTERS - SETTERS
    // *******************************************************************
    public TypeShot getTypeShot() {
        return typeShot;
    }

    public void setTypeShot(TypeShot typeShot) {
        this.typeShot = typeShot;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public byte getMarkerIndex() {
        return markerIndex;
    }

    public void setMarkerIndex(byte markerIndex) {
        this.markerIndex = markerIndex;
    }

    public int getPitchOut() {
        return pitchOut;
    }

    public void setPitchOut(int pitchOut) {
        this.pitchOut = pitchOut;
    }

    public int getPitchIn() {
        return pitchIn;
    }

    public void setPitchIn(int pitchIn) {
        this.pitchIn = pitchIn;
    }

    public int getHeadingOut() {
        return headingOut;
    }

    public void setHeadingOut(int headingOut) {
        this.headingOut = headingOut;
    }

    public int getHeadingIn() {
        return headingIn;
    }

    public void setHeadingIn(int headingIn) {
        this.headingIn = headingIn;
    }

    public double getDepthIn() {
        return depthIn;
    }

    public void setDepthIn(double depthIn) {
        this.depthIn = depthIn;
    }

    public double getDepthOut() {
        return depthOut;
    }

    public void setDepthOut(double depthOut) {
        this.depthOut = depthOut;
    }

}

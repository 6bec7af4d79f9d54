/*
 * Holds one survey shot between two named stations: its length, in and out azimuths and
 * inclinations, optional depths at each end, left, right, up and down values, and bookkeeping such
 * as section, comment, date and ID. The constructor fills the text fields with empty strings and
 * sets defaults, so a new shot can be read without null checks, except for color. reversed()
 * builds the same leg running from the other station, swapping and converting values as it goes.
 */
package com.garribex.cavelib.SRVImport;

import java.time.LocalDate;
import java.util.Optional;

public class SRVShot {
    private String nameFrom;
    private String nameTo;
    private String originalFile;
    private double length;
    private double azimuthIn;
    private double azimuthOut;
    /**
     * Empty means there is no depth reading at that end; the double setters below always store a
     * present value.
     */
    private Optional<Double> depthFrom;
    private Optional<Double> depthTo;
    private double inclinationIn;
    private double inclinationOut;
    private LocalDate date;
    /**
     * Treated as a signed quantity: reversed() negates it.
     */
    private double diffDepth;

    public SRVShotType getType() {
        return type;
    }

    public void setType(SRVShotType type) {
        this.type = type;
    }

    private SRVShotType type;
    private double Left;
    private double Right;
    private double Up;
    private double Down;
    private String section;
    private String comment;
    private int ID;
    private boolean integrated;

    public boolean isIntegrated() {
        return integrated;
    }

    public void setIntegrated(boolean integrated) {
        this.integrated = integrated;
    }

    /**
     * The constructor does not set this, so it stays null until setColor is called.
     */
    private String color;

    /**
     * Numeric fields stay 0 and the date is today's, so a shot that is created here and never
     * filled reports the current day.
     */
    public SRVShot() {
        setNameFrom("");
        setNameTo("");
        setSection("");
        setComment("");
        setDate(LocalDate.now());
        setIntegrated(false);
        setType(SRVShotType.USES_DEPTH);
        setDepthFrom(Optional.empty());
        setDepthTo(Optional.empty());
        setOriginalFile("");
    }

    public String getOriginalFile() {
        return originalFile;
    }

    public void setOriginalFile(String originalFile) {
        this.originalFile = originalFile;
    }

    public double getDiffDepth() {
        return diffDepth;
    }

    public void setDiffDepth(double diffDepth) {
        this.diffDepth = diffDepth;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getNameFrom() {
        return nameFrom;
    }

    public void setNameFrom(String nameFrom) {
        this.nameFrom = nameFrom;
    }

    public String getNameTo() {
        return nameTo;
    }

    public void setNameTo(String nameTo) {
        this.nameTo = nameTo;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public double getAzimuthIn() {
        return azimuthIn;
    }

    public void setAzimuthIn(double azimuthIn) {
        this.azimuthIn = azimuthIn;
    }

    /**
     * Private, so the out azimuth can be set from outside but read only inside this class, as
     * reversed() does.
     */
    private double getAzimuthOut() {
        return azimuthOut;
    }

    public void setAzimuthOut(double azimuthOut) {
        this.azimuthOut = azimuthOut;
    }

    public Optional<Double> getDepthFrom() {
        return depthFrom;
    }

    /**
     * Wraps the value in Optional.of, so after this call the depth is always present.
     */
    public void setDepthFrom(double depthFrom) {
        setDepthFrom(Optional.of(depthFrom));
    }

    public void setDepthFrom(Optional<Double> depthFrom) {
        this.depthFrom = depthFrom;
    }

    public Optional<Double> getDepthTo() {
        return depthTo;
    }

    public void setDepthTo(double depthTo) {
        setDepthTo(Optional.of(depthTo));
    }

    public void setDepthTo(Optional<Double> depthTo) {
        this.depthTo = depthTo;
    }

    public double getLeft() {
        return Left;
    }

    public void setLeft(double left) {
        Left = left;
    }

    public double getRight() {
        return Right;
    }

    public void setRight(double right) {
        Right = right;
    }

    public double getUp() {
        return Up;
    }

    public void setUp(double up) {
        Up = up;
    }

    public double getDown() {
        return Down;
    }

    public void setDown(double down) {
        Down = down;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    /**
     * The new shot runs from TO to FROM. Each azimuth turns by 180 degrees and moves to the other
     * slot, so out 350 becomes in (350 + 180) % 360 = 170. Each inclination changes sign and moves
     * to the other slot, so in 10 and out 12 become in -12 and out -10. The depths swap, Left and
     * Right swap, diffDepth changes sign, and Up and Down stay the same.
     */
    public SRVShot reversed() {
        // Section, color and original file are not copied, so the result keeps an empty section
        // and file and a null color.
        SRVShot shotReversed = new SRVShot();
        shotReversed.setNameTo(getNameFrom());
        shotReversed.setNameFrom(getNameTo());
        shotReversed.setIntegrated(isIntegrated());
        shotReversed.setLength(getLength());
        // Java's % keeps the sign of the left operand, so an out azimuth of -200 gives -20 here,
        // not 340.
        shotReversed.setAzimuthIn((getAzimuthOut() + 180.0) % 360.0);
        shotReversed.setAzimuthOut((getAzimuthIn() + 180.0) % 360.0);
        shotReversed.setDepthFrom(getDepthTo());
        shotReversed.setDepthTo(getDepthFrom());
        shotReversed.setDiffDepth(-getDiffDepth());
        shotReversed.setComment(getComment());
        shotReversed.setID(getID());
        shotReversed.setLeft(getRight());
        shotReversed.setRight(getLeft());
        shotReversed.setDown(getDown());
        shotReversed.setUp(getUp());
        shotReversed.setDate(getDate());
        shotReversed.setType(getType());
        shotReversed.setInclinationIn(-getInclinationOut());
        shotReversed.setInclinationOut(-getInclinationIn());
        return shotReversed;
    }

    public double getInclinationIn() {
        return inclinationIn;
    }

    public void setInclinationIn(double inclinationIn) {
        this.inclinationIn = inclinationIn;
    }

    private double getInclinationOut() {
        return inclinationOut;
    }

    public void setInclinationOut(double inclinationOut) {
        this.inclinationOut = inclinationOut;
    }
}

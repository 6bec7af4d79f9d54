/*
 * The view of one survey line offered to plugins. It has text fields for name, section, type,
 * explorer, color, profile type, date and comment, and numeric fields for the shot measures, the
 * passage distances and the coordinates. Most values come as getter and setter pairs.
 * getXMLExplorer, getXMLSurveyor, isCRL and getShape are read only, and getShape returns a plain
 * Object.
 */
package com.garribex.cavelib.api;

/**
 * One survey line (a shot and its station) as plugins see it.
 */
public interface SurveyDataInterface {

    String getName();

    void setName(String value);

    String getSection();

    void setSection(String value);

    String getType();

    void setType(String value);

    String getExplorer();

    void setExplorer(String value);

    /**
     * Unlike getExplorer, the XML variants here and below have no setters, so plugins can read
     * them but not change them.
     */
    String getXMLExplorer();

    String getXMLSurveyor();

    String getColor();

    void setColor(String value);

    String getProfileType();

    void setProfileType(String value);

    String getDate();

    void setDate(String value);

    double getLength();

    void setLength(double value);

    double getAzimut();

    void setAzimut(double value);

    double getInclination();

    void setInclination(double value);

    double getDepth();

    void setDepth(double value);

    double getDepthIn();

    void setDepthIn(double value);

    double getDown();

    void setDown(double value);

    double getUp();

    void setUp(double value);

    double getRight();

    void setRight(double value);

    double getLeft();

    void setLeft(double value);

    double getLongitude();

    void setLongitude(double value);

    double getLatitude();

    void setLatitude(double value);

    String getComment();

    void setComment(String value);

    boolean isCRL();

    /**
     * The cross section shape of the survey line.
     */
    Object getShape();
}

/*
 * Fourteen tool kinds as plain constants with no fields or behavior.
 */
package com.garribex.types;

public enum ToolType {
    LINE,
    HAND,
    SELECT,
    NONE,
    RECTANGLE,
    ERASER,
    PAGEADJUST,
    ELLIPSE,
    SPLINE,
    CONTROLPOINTEDITOR,
    OVERLAYADJUST,
    LINKEDSURFACE,
    PLACEHOLDER,
    CONSTRAINT,
}

/*
 * Three line styles: standard, or sloped to the left or right.
 */
package com.garribex.types;

public enum LineType {
    STANDARD,
    SLOPE_LEFT,
    SLOPE_RIGHT
}

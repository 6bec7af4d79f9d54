/*
 * Four profile kinds. Their declaration order fixes their ordinal values.
 */
package com.garribex.cavelib.component.corridor;

public enum ProfileType {
    VERTICAL,
    HORIZONTAL,
    PERPENDICULAR,
    BISECTION
}

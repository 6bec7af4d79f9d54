/*
 * Lists the three size modes: absolute, relative and switchable.
 */
package com.garribex.cavelib.carto;

public enum SizeMode {
    ABSOLUTE,
    RELATIVE,
    SWITCHABLE
}

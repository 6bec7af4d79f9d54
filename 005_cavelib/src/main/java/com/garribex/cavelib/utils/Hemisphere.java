/*
 * Two constants naming the northern and southern halves of the globe.
 */
package com.garribex.cavelib.utils;

public enum Hemisphere {
    Northern,
    Southern
}

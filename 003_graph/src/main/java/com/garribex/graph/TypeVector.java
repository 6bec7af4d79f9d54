/*
 * Marks whether an edge vector was MEASURED or CALCULATED.
 */
package com.garribex.graph;

public enum TypeVector {

    MEASURED,
    CALCULATED

}

/*
 * Position states: FIXED anchors the solver, solved vertices become ADJUSTED.
 */
package com.garribex.graph;

public enum TypePosition {
    FIXED,
    ESTIMATED,
    UNKNOWN,
    ADJUSTED

}

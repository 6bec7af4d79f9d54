/*
 * Two-value orientation tag, FORWARD or REVERSE, held by DirectedEdge.
 */
package com.garribex.graph;

public enum Direction {
    FORWARD,
    REVERSE
}

/*
 * Adds a Direction, set once at construction, to an ordinary Edge; the endpoints and vector behave
 * as in Edge.
 */
package com.garribex.graph;

import javafx.geometry.Point3D;

public class DirectedEdge extends Edge {

    Direction direction;

    public DirectedEdge(Vertex firstVertex, Vertex secondVertex, Point3D vector, TypeVector typeVector, Direction direction) {
        super(firstVertex, secondVertex, vector, typeVector);

        this.direction = direction;
    }

}

/*
 * Links two vertices and carries a vector with its type. The least-squares solver in Graph reads
 * vector as the wanted displacement from the first vertex to the second.
 */
package com.garribex.graph;

import javafx.geometry.Point3D;

public class Edge {

    Vertex firstVertex;
    Vertex secondVertex;

    Point3D vector;
    TypeVector typeVector;

    public Edge(Vertex firstVertex, Vertex secondVertex, Point3D vector, TypeVector typeVector) {
        this.firstVertex = firstVertex;
        this.secondVertex = secondVertex;
        this.vector = vector;
        this.typeVector = typeVector;

    }



    public Vertex getFirstVertex() {
        return firstVertex;
    }

    public Vertex getSecondVertex() {
        return secondVertex;
    }

    /**
     * Changing an endpoint leaves vector as it was, so the two can disagree.
     */
    public void setFirstVertex(Vertex firstVertex) {
        this.firstVertex = firstVertex;
    }

    public void setSecondVertex(Vertex secondVertex) {
        this.secondVertex = secondVertex;
    }


}

package com.garribex.cavelib.component.corridor;

/**
 * The three vertex indices of one corridor triangle.
 */
public final class TriangleIndices {

    public int indiceA;
    public int indiceB;
    public int indiceC;

    public TriangleIndices(int indiceA, int indiceB, int indiceC) {
        this.indiceA = indiceA;
        this.indiceB = indiceB;
        this.indiceC = indiceC;
    }
}

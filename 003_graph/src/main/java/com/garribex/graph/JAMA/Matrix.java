package com.garribex.graph.JAMA;

import java.util.List;
import java.util.stream.IntStream;

/**
 * A dense matrix on JAMA's, with the row removal and the float copy the solvers need.
 */
public class Matrix {
    private Jama.Matrix matrix;

    /**
     * Construct an m-by-n matrix of zeros.
     *
     * @param m Number of rows.
     * @param n Number of colums.
     */
    public Matrix(int m, int n) {
        matrix = new Jama.Matrix(m, n);
    }

    Matrix(Jama.Matrix matrix) {
        this.matrix = matrix;
    }

    Jama.Matrix getJamaMatrix() {
        return matrix;
    }

    public double get(int i, int j) {
        return matrix.get(i, j);
    }

    public void set(int i, int j, double s) {
        matrix.set(i, j, s);
    }

    public int getRowDimension() {
        return matrix.getRowDimension();
    }

    /*
     * retire les lignes données (indices d'origine)
     */
    public void removeLines(List<Integer> rowIndices) {
        int[] kept = IntStream.range(0, getRowDimension()).filter(i -> !rowIndices.contains(i)).toArray();
        matrix = matrix.getMatrix(kept, 0, matrix.getColumnDimension() - 1);
    }

    public float[] getRowPackedCopyFloat() {
        double[] values = matrix.getRowPackedCopy();
        float[] result = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (float) values[i];
        }
        return result;
    }
}

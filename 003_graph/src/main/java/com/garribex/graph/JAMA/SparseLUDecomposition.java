package com.garribex.graph.JAMA;

import Jama.LUDecomposition;

/**
 * LU decomposition of a sparse matrix, by JAMA's on its dense form.
 */
public class SparseLUDecomposition {
    private final LUDecomposition decomposition;

    public SparseLUDecomposition(SparseMatrix A) {
        Jama.Matrix dense = new Jama.Matrix(A.getNbRows(), A.getNbColumns());
        for (int i = 0; i < A.getNbRows(); i++) {
            for (int j = 0; j < A.getNbColumns(); j++) {
                dense.set(i, j, A.get(i, j));
            }
        }
        decomposition = new LUDecomposition(dense);
    }

    /**
     * Solve A*X = B
     *
     * @param B right hand side
     * @return solution
     */
    public Matrix solve(Matrix B) {
        return new Matrix(decomposition.solve(B.getJamaMatrix()));
    }
}

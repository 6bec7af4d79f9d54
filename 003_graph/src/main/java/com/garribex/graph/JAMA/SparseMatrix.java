/*
 * Stores a matrix as one HashMap per row, keyed by column and holding only nonzero values. Lines
 * and columns can be removed by index without moving any data: the removed original indices are
 * recorded, the row and column counts shrink, and correctedIndices maps each remaining compact
 * index to its original position. get, set, getRow and clear take compact indices and translate
 * them, so fillCorrectedIndices must run after every change to the removed list. solve hands the
 * matrix to SparseLUDecomposition.
 */
package com.garribex.graph.JAMA;

import com.garribex.types.Constant;
import com.garribex.types.tools.Profiling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SparseMatrix {
    /**
     * Original indices removed from both rows and columns; their entries stay in storage.
     */
    List<Integer> removedLineAndColumns = new ArrayList<Integer>();
    /**
     * Maps compact index to original index; for example, removing {1, 3} of 5 gives [0, 2, 4].
     */
    ArrayList<Integer> correctedIndices = new ArrayList<Integer>();
    ArrayList<Integer> reverseCorrectedIndices = new ArrayList<Integer>();
    private int nbRows;
    private int nbColumns;


    /**
     * Sized by the original row count; keys are original column indices.
     */
    private HashMap<Integer, Double> entries[];

    public int getReverseCorrectedIndex(int i) {
        // Maps an original index to a compact one: with {1, 3} removed, 4 becomes 4 - 2 = 2.
        return i - (int) removedLineAndColumns.stream().filter(s -> s < i).count();
    }

    private int getCorrectedIndex(int i) {
        return correctedIndices.get(i);
    }

    public HashMap<Integer, Double>[] getEntries() {
        return entries;
    }

    public int getNumNZ() {
        // Scans every original row, skipping removed rows and removed column keys.
        int totalSize = getEntries().length;
        int counterEntries = 0;
        for (int i = 0; i < totalSize; i++) {
            if (!removedLineAndColumns.contains(i)) {
                HashMap<Integer, Double> row = getEntries()[i];
                counterEntries += row.keySet().stream().filter(key -> !removedLineAndColumns.contains(key)).count();
            }
        }
        return counterEntries;
    }

    public int getNbRows() {
        return nbRows;
    }

    public int getNbColumns() {
        return nbColumns;
    }

    /**
     * Construct an m-by-n sparse matrix.
     *
     * @param m Number of rows.
     * @param n Number of colums.
     */
    public SparseMatrix(int m, int n) {
        this.nbRows = m;
        this.nbColumns = n;
        entries = new HashMap[nbRows];
        for (int i = 0; i < nbRows; i++) {
            entries[i] = new HashMap<>();
        }
        fillCorrectedIndices();

    }

    /**
     * clear : met toute la matrice à zero
     */
    public void clear() {
        for (int i = 0; i < nbRows; i++) {
            // Only visible rows are emptied; removed rows keep their entries.
            getEntries()[getCorrectedIndex(i)].clear();
        }
    }

    public SparseMatrix(SparseMatrix A) {
        this.nbRows = A.nbRows;
        this.nbColumns = A.nbColumns;
        entries = new HashMap[nbRows];
        for (int i = 0; i < nbRows; i++) {
            final int finalI = i;
            entries[i] = new HashMap();
            // Copies the compact view through getRow, so the copy has no removed indices and its
            // keys are renumbered.
            A.getRow(i).entrySet().stream().forEach(e -> entries[finalI].put(e.getKey(), e.getValue()));
        }
        fillCorrectedIndices();
    }

    public void set(int row, int col, double value) {
        if (Constant.PROFILING_CORE) {
            Profiling.accumulationInClock("SparseMatrixSet");
        }

        // Setting zero removes the key, so the maps keep only nonzeros.
        if (value == 0) {
            entries[getCorrectedIndex(row)].remove(getCorrectedIndex(col));
        } else {
            entries[getCorrectedIndex(row)].put(getCorrectedIndex(col), value);
        }
        if (Constant.PROFILING_CORE) {
            Profiling.accumulationOutClock("SparseMatrixSet");
        }
    }

    public double get(int row, int col) {
        if (Constant.PROFILING_CORE) {
            Profiling.accumulationInClock("SparseMatrixGet");
        }
        Double aDouble = entries[getCorrectedIndex(row)].getOrDefault(getCorrectedIndex(col), 0.0);
        if (Constant.PROFILING_CORE) {
            Profiling.accumulationOutClock("SparseMatrixGet");
        }
        return aDouble;
    }

    /*
     * marque des lignes et colonnes comme retirées ; les indices sont ensuite corrigés
     */
    public void removeLineColumns(List<Integer> listIndices) {
        // Indices are original positions, and each one shrinks both the row count and the column
        // count.
        removedLineAndColumns.addAll(listIndices);
        nbRows -= listIndices.size();
        nbColumns -= listIndices.size();
        fillCorrectedIndices();
    }

    private void fillCorrectedIndices() {
        correctedIndices.clear();
        // nbRows plus the removed count gives back the original size to scan.
        for (int c = 0; c < getNbRows() + removedLineAndColumns.size(); c++) {
            if (!removedLineAndColumns.contains(c)) {
                correctedIndices.add(c);
            }
        }

        int index = 0;
        for (int c = 0; c < getNbRows() + removedLineAndColumns.size(); c++) {
            if (removedLineAndColumns.contains(c)) {
                index++;
            }
            // Original c maps to c minus the number of removed indices up to and including c.
            reverseCorrectedIndices.add(c - index);
        }
    }

    /**
     * Solve A*X = B
     *
     * @param B right hand side
     * @return solution
     */
    public Matrix solve(Matrix B) {
        if (Constant.PROFILING_CORE) {
            Profiling.startClock("SolveMatrix");

        }
        // The SolveMatrix clock is started here and not stopped in this method.
        return (new SparseLUDecomposition(this)).solve(B);
    }

    public HashMap<Integer, Double> getColumn(int j) {
        HashMap<Integer, Double> hashMap = new HashMap<>();
        for (int i = 0; i < nbRows; i++) {
            // j and the returned keys are compact; getRow builds a fresh map on each call.
            if (getRow(i).containsKey(j)) {
                hashMap.put(i, getRow(i).get(j));
            }
        }
        return hashMap;
    }

    public HashMap<Integer, Double> getRow(int i) {
        HashMap<Integer, Double> entriesRow = getEntries()[getCorrectedIndex(i)];
        HashMap<Integer, Double> result = new HashMap<>();
        // Walks the compact columns, so removed columns are skipped and the result keys are
        // compact.
        for (int j = 0; j < nbColumns; j++) {
            if (entriesRow.containsKey(getCorrectedIndex(j))) {
                result.put(j, entriesRow.get(getCorrectedIndex(j)));
            }
        }
        return result;
    }

    public boolean isRemoved(Integer key) {
        // Expects an original index, not a compact one.
        return removedLineAndColumns.contains(key);
    }

}

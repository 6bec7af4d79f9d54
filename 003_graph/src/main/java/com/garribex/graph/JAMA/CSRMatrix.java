/*
 * Converts a SparseMatrix into compressed sparse row arrays, with values narrowed to float. data
 * and columnIndex hold the nonzeros row by row, and rowPointer[i] to rowPointer[i+1] bounds row
 * i's slice. All indices are the source's compact ones, taken after removed lines and columns are
 * dropped.
 */
package com.garribex.graph.JAMA;

import java.util.HashMap;
import java.util.Set;

public class CSRMatrix {
    private final int numRows;
    private final int numColumns;
    private final int numNZ;
    private float data[];
    private int rowPointer[];
    private int columnIndex[];

    public int getNumRows() {
        return numRows;
    }

    public int getNumColumns() {
        return numColumns;
    }

    public int getNumNZ() {
        return numNZ;
    }

    public float[] getData() {
        return data;
    }

    public int[] getRowPointer() {
        return rowPointer;
    }

    public int[] getColumnIndex() {
        return columnIndex;
    }

    public CSRMatrix(SparseMatrix matrix) {
        numNZ = matrix.getNumNZ();
        numRows = matrix.getNbRows();
        numColumns = matrix.getNbColumns();
        data = new float[numNZ];
        columnIndex = new int[numNZ];
        rowPointer = new int[numRows + 1];
        rowPointer[0] = 0;
        int counter = 0;
        for (int i = 0; i < numRows; i++) {
            HashMap<Integer, Double> row = (matrix.getRow(i));
            Set<Integer> integers = row.keySet();
            // Running total of row sizes; rows of 2, 0 and 3 entries give rowPointer {0, 2, 2, 5}.
            rowPointer[i + 1] = rowPointer[i] + row.size();
            for (int j = 0; j < row.size(); j++) {
                // Order within a row follows HashMap key iteration, so column indices are not
                // guaranteed to be sorted.
                columnIndex[counter] = (int) integers.toArray()[j];
                data[counter] = (float) row.get(integers.toArray()[j]).doubleValue();
                counter++;
            }
        }
    }
}

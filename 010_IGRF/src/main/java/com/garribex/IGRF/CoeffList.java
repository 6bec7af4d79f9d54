/*
 * Holds one g or h row of the coefficient table: degree n, order m and the row's values, one per
 * column, where Declination reads column k as epoch 1900 + 5k.
 */
package com.garribex.IGRF;

import java.util.List;

public class CoeffList {
    private CoeffType coeffType;
    private int n;
    private int m;
    private List<Double> values;

    public CoeffList(CoeffType coeffType, int n, int m, List<Double> values) {
        this.coeffType = coeffType;
        this.n = n;
        this.m = m;
        this.values = values;
    }

    /**
     * @return CoeffType
     */
	public CoeffType getCoeffType() {
		return coeffType;
	}

    /**
     * @return int
     */
	public int getN() {
		return n;
	}

    /**
     * @return int
     */
	public int getM() {
		return m;
	}

    /**
     * @return List<Double>
     */
	public List<Double> getValues() {
		return values;
	}

    
}

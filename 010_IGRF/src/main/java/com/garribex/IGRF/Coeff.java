/*
 * Holds one coefficient value for degree n and order m. Declination builds these for a single year
 * by interpolation and reads them through getNM, matching on n and m.
 */
package com.garribex.IGRF;

public class Coeff {
    private CoeffType coeffType;
    private int n;
    private int m;
    private double value;

    public Coeff(CoeffType coeffType, int n, int m, double value) {
        this.coeffType = coeffType;
        this.n = n;
        this.m = m;
        this.value = value;
    }

    /**
     * @return double
     */
	public double getValue() {
		return value;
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

    
}

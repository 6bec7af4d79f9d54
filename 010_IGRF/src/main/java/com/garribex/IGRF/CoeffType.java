/*
 * Tags a coefficient row as a g or an h term.
 */
package com.garribex.IGRF;

public enum CoeffType {
    g,
    h
}

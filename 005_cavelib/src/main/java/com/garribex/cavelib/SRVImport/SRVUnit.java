/*
 * Enumerates the two length units, meters and feet.
 */
package com.garribex.cavelib.SRVImport;

public enum SRVUnit {
    METER, FEET
}

/*
 * Nine constants: NONE, two two-letter orderings and six three-letter orderings of D, A and V.
 */
package com.garribex.cavelib.SRVImport;

public enum SRVProcessOrderMode {
    NONE,
    DA,
    AD,
    DAV,
    AVD,
    ADV,
    VAD,
    DVA,
    VDA,
}

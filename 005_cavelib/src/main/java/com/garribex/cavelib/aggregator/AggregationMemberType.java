/*
 * Member file kinds, named as upper-cased extensions so getTypeFromExtension's valueOf matches
 * them.
 */
package com.garribex.cavelib.aggregator;

public enum AggregationMemberType {
    TML,
    TMLU,
    KML,
    OBJ,
    AVI,
    MP4,
    CSV
}

package com.garribex.satellite;

/**
 * The satellite image cache of a project; the program only resets it, so it holds nothing yet.
 */
public final class SatelliteImageSet {
}

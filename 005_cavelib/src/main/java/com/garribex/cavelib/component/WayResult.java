package com.garribex.cavelib.component;

import java.util.OptionalDouble;

/**
 * This class is designed to contain result of searching way between two stations in a connected survey graph.
 */
public class WayResult {

    public OptionalDouble distance;

    public int[] array;    //el chemin menant a la ditance min, premier element passe la premiere arete

    public WayResult(OptionalDouble distance, int[] array) {
        this.distance = distance;
        this.array = array;
    }

}

package com.garribex.cavelib.component;

/**
 * Key of the shortest way cache: the start and end station IDs.
 */
public record WayRequest(int idStart, int idEnd) {
}

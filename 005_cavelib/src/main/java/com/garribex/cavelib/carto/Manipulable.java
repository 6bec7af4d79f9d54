package com.garribex.cavelib.carto;

/**
 * This interface defines a cartoElement that can be changed by a selection rectangle.
 * 
 */

interface Manipulable {

    void changeFromSelectionRectangle(QuadReference oldReference, QuadReference newReference);
}

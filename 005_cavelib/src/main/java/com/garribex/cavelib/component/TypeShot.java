package com.garribex.cavelib.component;

/**
 * The different types of shot.
 */
public enum TypeShot {
    /**
     * The survey is a real shot.
     */
    REAL, /**
     * The survey is a virtual junction.
     */
    VIRTUAL, /**
     * The survey is a closure between two points of the cave.
     */
    CLOSURE, /**
     * The survey is a start point for the cave.
     */
    START
}

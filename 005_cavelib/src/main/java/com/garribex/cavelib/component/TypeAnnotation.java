package com.garribex.cavelib.component;

/**
 * The different types of annotation.
 */
public enum TypeAnnotation {
    /**
     * The annotation is a bivector linked to one point of density graph.
     */
    LINKEDTOONESTATION,
    /**
     * The annotation is a bivector linked to two points of density graph.
     */
    LINKEDTOTWOSTATION,
    /**
     * The annotation is a bivector linked to one section name.
     */
    LINKEDTOSECTION,
    /**
     * The annotation is a bivector linked to a bivector of density graph.
     */
    DENSITYGRAPH
}

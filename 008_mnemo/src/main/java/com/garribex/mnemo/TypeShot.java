package com.garribex.mnemo;

/**
 * Shot type, selected by ordinal from a record's first byte.
 */
public enum TypeShot {
    CSA, CSB, STD, EOC
}

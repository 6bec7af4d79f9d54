/*
 * Lists which Mnemo hardware generation the code talks to.
 */
package com.garribex.mnemo;

public enum MNType {
    undefined, v1, v2
}

/*
 * A controller class with no members; it keeps no state and does nothing.
 */
package com.garribex.ariane.controller;

public final class Map3DController {
}

/*
 * Immutable pairing of a unit's display name with its symbol, both fixed at construction.
 */
package com.garribex.types;

public final class Unit {
    private final String name;
    private final String symbol;

    public Unit(String name, String symbol) {
        this.name = name;
        this.symbol = symbol;
    }

    public String getName() {
        return name;
    }

    public String getSymbol() {
        return symbol;
    }
}

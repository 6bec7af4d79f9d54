/*
 * An immutable pairing of a field kind with the text shown for that field in a data tool.
 */
package com.garribex.ariane.controller.utils;

public final class DataToolEntry {

    public final DataToolEntryType entryType;
    public final String displayName;

    public DataToolEntry(DataToolEntryType entryType, String displayName) {
        this.entryType = entryType;
        this.displayName = displayName;
    }
}

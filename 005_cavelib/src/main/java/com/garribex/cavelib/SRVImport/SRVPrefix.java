package com.garribex.cavelib.SRVImport;

/**
 * A station name prefix declared at one book level of a project.
 */
public class SRVPrefix {

    final String prefix;
    private final int level;

    public SRVPrefix(String prefix, int level) {
        this.prefix = prefix;
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}

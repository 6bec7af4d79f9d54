/*
 * Holds a member's name and type, both fixed at construction, plus an error flag and message that
 * setters change. The message starts empty, not null.
 */
package com.garribex.cavelib.aggregator;

/**
 * One project file of an aggregation, with the error of its last merge.
 */
public class AggregationMember {

    private final String name;
    private final AggregationMemberType type;
    /**
     * Set separately from errorMessage. Nothing here keeps the flag and the message consistent.
     */
    private boolean error;
    private String errorMessage = "";

    public AggregationMember(String name, AggregationMemberType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public AggregationMemberType getType() {
        return type;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}

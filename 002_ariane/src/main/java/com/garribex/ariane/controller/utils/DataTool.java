/*
 * A named data tool: a mutable list of entries describing its fields, plus the handler run when
 * the tool is applied.
 */
package com.garribex.ariane.controller.utils;

import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public final class DataTool {

    private final String name;
    private final ArrayList<DataToolEntry> entries = new ArrayList<>();
    /**
     * Stays null until setOnApplyActionEvent is called.
     */
    private EventHandler<ActionEvent> onApplyActionEvent;

    public DataTool(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the list itself, so callers add entries to it directly.
     */
    public ArrayList<DataToolEntry> getEntries() {
        return entries;
    }

    public EventHandler<ActionEvent> getOnApplyActionEvent() {
        return onApplyActionEvent;
    }

    public void setOnApplyActionEvent(EventHandler<ActionEvent> onApplyActionEvent) {
        this.onApplyActionEvent = onApplyActionEvent;
    }
}

/*
 * Contract for elements that can be selected, unselected or toggled.
 */
package com.garribex.cavelib.carto;

public interface Selectionable {
    boolean isSelected();

    void select();

    void unSelect();

    void invertSelection();
}

/*
 * Contract for elements whose editing can be allowed and switched on or off.
 */
package com.garribex.cavelib.carto;

interface Editable {
    boolean isEditable();
    void setEditable(boolean value);
    void editActivate();
    void editDeactivate();
    boolean isEditActivated();
}

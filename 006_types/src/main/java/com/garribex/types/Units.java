/*
 * Mutable list of units with a name-to-symbol lookup.
 */
package com.garribex.types;

import java.util.ArrayList;

public final class Units {
    private ArrayList<Unit> items = new ArrayList<>();

    public ArrayList<Unit> getItems() {
        return items;
    }

    public void setItems(ArrayList<Unit> items) {
        this.items = items;
    }

    /**
     * Scans the whole list, so the last entry whose name matches wins; no match returns an empty
     * string.
     */
    public String symbolFromName(String name){
        String retValue = "";
        for (Unit unit:getItems()){
            if (name.equals(unit.getName())){
                retValue = unit.getSymbol();
            }
        }
        return retValue;
    }
}

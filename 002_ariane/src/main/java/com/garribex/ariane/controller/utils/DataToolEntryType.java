/*
 * The kinds of field that a data tool entry can describe.
 */
package com.garribex.ariane.controller.utils;

public enum DataToolEntryType {
    LISTSECTION,
    LISTEXPLORER,
    LISTSTATION,
    LISTCOLOR,
    CHECKLISTSECTIONS,
    TEXTFIELD,
    APPLY,
    COLORCHOOSER,
    TEXTLABEL
}

/*
 * A Way subclass that adds public fields for endpoint IDs, a closure ID, an error percentage, a
 * closed flag, a station ID and an int array, beside the string codes LOOP and CONNECTION and a
 * typeLoop string.
 */
package com.garribex.cavelib.component;

public final class Loop extends Way {
    
    public static final String LOOP = "L";
    public static final String CONNECTION = "C";
    
    public int IDfrom,IDto;
    public int closureID;
    public double errorPercent;
    public String typeLoop;
    public boolean closed = false;
    public int IDStation;
    public int[] array; 
    
    public Loop()
    {
           
    }
}

/*
 * A survey shot between two stations with a type and a reverse-travel flag. Each constructor
 * copies the given stations, so reassigning a field on the shot's stations leaves the caller's
 * stations untouched. Shorter constructors default to REAL and to no reverse travel.
 */
package com.garribex.cavelib.component;

public final class Shot {

    public final Station inStation, outStation;
    /**
     * The type is private and has no getter in this class.
     */
    private final TypeShot type; 
    public boolean reverseTravel;

    public Shot(Station inst, Station outst) {
        inStation = new Station(inst);
        outStation = new Station(outst);
        type=TypeShot.REAL;
        reverseTravel=false;
    }
    
    public Shot(Station inst, Station outst, boolean isreverse) {
        inStation = new Station(inst);
        outStation = new Station(outst);
         type=TypeShot.REAL;
         reverseTravel=isreverse;
    }
        
    public Shot(Station inst, Station outst, boolean isreverse,TypeShot typesh) {
        inStation = new Station(inst);
        outStation = new Station(outst);
         type=typesh;
         reverseTravel=isreverse;
    }
}

package com.garribex.cavelib.component;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * This class is designed to contain way between two stations in a connected survey graph.
 */
public class Way {

    public static Comparator<Way> wayLengthComparator = Comparator.comparing(Way::getLength);

    public final ArrayList<Station> pathStations;

    public final ArrayList<Shot> pathShots = new ArrayList<>(1);

    public String description;

    public int ID;

    Way() {
        this.pathStations = new ArrayList<>(1);
    }

    /**
     * Compute the length of the way.
     *
     * @return the length of the way.
     */
    private Double getLength() {
        return pathShots.stream().mapToDouble(shot -> shot.outStation.position.distance(shot.inStation.position)).sum();
    }

    /**
     * Return the station of the pathStations with the searched ID if found;
     * else the method returns a new empty Station.
     *
     * @param id - searched ID station to find
     * @return the station with ID.
     */
    public Station findStationInPathByID(int id) {
        for (Station sta : pathStations) {
            if (sta.IDStation == id) {
                return sta;
            }
        }
        return new Station();
    }

}

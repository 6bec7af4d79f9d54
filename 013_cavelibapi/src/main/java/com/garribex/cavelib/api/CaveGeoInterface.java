package com.garribex.cavelib.api;

import java.util.List;

/**
 * A survey with its computed stations.
 */
public interface CaveGeoInterface {

    List<StationInterface> getGeoCoordinateList();
}

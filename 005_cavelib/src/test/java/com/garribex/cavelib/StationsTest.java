/*
 * Checks station placement and geographic output for a two-station project opened from a test
 * resource, plus the UTM converter. The first two tests open the resource fresh and call
 * buildDisplayData before reading coordinates or the plugin-facing station list. The station test
 * checks that a 10 m slope that drops 6 m at azimuth 90 lands 8 m east (the square root of 100
 * minus 36) and 6 m down. The last test projects one northern and one southern point and converts
 * the southern one back to latitude and longitude.
 */
package com.garribex.cavelib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garribex.cavelib.api.StationInterface;
import com.garribex.cavelib.utils.GeoUTMConverter;
import com.garribex.cavelib.utils.Hemisphere;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;

import org.junit.jupiter.api.Test;

class StationsTest {

    @Test
    void stationCoordinates() throws Exception {
        CaveFile cave = ProjectFileTest.open("/two-stations.xml");
        cave.buildDisplayData(false);
        // 10 m slope, 6 m deeper, azimuth 90: 8 m east
        assertEquals(0, cave.getCoordinateStation(1).distance(new Point3D(8, 0, 6)), 1e-9);
        // The list holds only the start station and the end of its one shot.
        assertEquals(2, cave.getListStation().size());
    }

    @Test
    void geoCoordinateListForPlugins() throws Exception {
        CaveFile cave = ProjectFileTest.open("/two-stations.xml");
        // The closure from station 1 back to 0 is added before the build, yet the geographic list
        // below still has two entries, so the closing shot does not show up as a station of its
        // own.
        cave.addClosing(1, 0);
        cave.buildDisplayData(false);
        List<StationInterface> stations = cave.getGeoCoordinateList();
        assertEquals(2, stations.size());
        StationInterface e1 = stations.get(1);
        assertEquals(1, e1.getID());
        assertEquals("S1", e1.getSection());
        assertEquals("end", e1.getComment());
        // The 6 m depth of the shot is reported as an elevation of -6.
        assertEquals(-6, e1.getAbsoluteElevation(), 1e-9);
        // Azimuth 90 moves the station only east, so the latitude stays at exactly 20.
        assertEquals(20.0, e1.getLatitude(), 1e-7);
        // The 8 m east offset becomes degrees of longitude on a sphere of radius 6378137 m shrunk
        // by cos 20°: 8 / 5993479 rad is about 1.335e-6 rad, or about 7.65e-5°.
        assertEquals(-87.0 + Math.toDegrees(8 / (6378137 * Math.cos(Math.toRadians(20)))), e1.getLongitude(), 1e-6);
    }

    @Test
    void utmProjection() {
        // zone 16 north, zone 34 south (false northing)
        assertEquals(new Point2D(604609.32, 2211793.56), round(GeoUTMConverter.ToUTM(20, -86)));
        assertEquals(new Point2D(259583.22, 6245888.05), round(GeoUTMConverter.ToUTM(-33.9, 18.4)));
        // The inverse needs the zone and hemisphere, because a southern easting and northing alone
        // do not fix the point.
        Point2D back = GeoUTMConverter.ToLatLon(259583.22, 6245888.05, 34, Hemisphere.Southern);
        assertEquals(18.4, back.getX(), 1e-7);
        assertEquals(-33.9, back.getY(), 1e-7);
    }

    /**
     * Rounds each coordinate half-up to two decimals, for example 604609.3249 gives 60460932.49,
     * which rounds to 60460932, which gives 604609.32.
     */
    private static Point2D round(Point2D p) {
        return new Point2D(Math.round(p.getX() * 100) / 100.0, Math.round(p.getY() * 100) / 100.0);
    }
}

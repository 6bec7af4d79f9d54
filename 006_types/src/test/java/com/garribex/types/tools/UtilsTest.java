/*
 * Pins the behaviour of the Units name lookup and of the Utils helpers: geographic distance in
 * metres or feet, colour strings for the web and for KML, padding and rounding, and angle measures
 * and conversions.
 */
package com.garribex.types.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garribex.types.Constant;
import com.garribex.types.Location;
import com.garribex.types.Units;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void unitListGivesSymbolFromName() {
        Units units = new Units();
        units.getItems().add(Constant.METERUNIT);
        units.getItems().add(Constant.FEETUNIT);
        assertEquals("m", units.symbolFromName("Meter"));
        assertEquals("ft", units.symbolFromName("Feet"));
        // A name not in the list gives an empty string, not null.
        assertEquals("", units.symbolFromName("Yard"));
    }

    @Test
    void distanceInMetersAndFeet() {
        Location a = new Location(45.0, 5.0);
        // A step of 0.001° in latitude is about 111.32 m, and in feet that is 111.32 / 0.3048 ≈
        // 365.22.
        assertEquals(111.32, Utils.distancelocations(a, new Location(45.001, 5.0), "m"), 0.01);
        assertEquals(365.22, Utils.distancelocations(a, new Location(45.001, 5.0), "ft"), 0.01);
        // a longitude step shrinks with the cosine of the latitude
        assertEquals(111.32 * Math.cos(Math.PI / 4), Utils.distancelocations(a, new Location(45.0, 5.001), "m"), 0.01);
    }

    @Test
    void colourEncoders() {
        assertEquals("#ff0000ff", Utils.encodeWebColor(Color.RED));
        // An opacity of 50 becomes the alpha byte 80 in hex, that is 128, half of 255 rounded up.
        assertEquals("#0000ff80", Utils.encodeWebColorWithOpacity(Color.BLUE, 50));
        // KML orders the bytes as alpha, blue, green, red, so red at 50% gives 80, then blue 00,
        // green 00 and red ff.
        assertEquals("800000ff", Utils.encodeKMLColorWithOpacity(Color.RED, 50));
        assertEquals("ffff0000", Utils.encodeKMLColorWithOpacity(Color.BLUE, 100));
    }

    @Test
    void padLeftAndRounding() {
        assertEquals("00042", Utils.padLeft(5, "0", 42));
        // A value longer than the width is returned whole, not cut.
        assertEquals("12345", Utils.padLeft(3, "0", 12345));
        assertEquals(2.346, Utils.roundTo3Decimal(2.34567));
        assertEquals(2.35, Utils.roundTo2Decimal(2.3456f), 1e-9);
        // The half case rounds upward: -12.5 tenths give -12, so -1.25 becomes -1.2, while 2.5
        // becomes 3.
        assertEquals(-1.2, Utils.roundTo1Decimal(-1.25));
        assertEquals(3.0, Utils.roundTo0Decimal(2.5));
    }

    @Test
    void angles() {
        // The sign depends on the order of the arguments: turning from (1,0) to (0,1) gives -90,
        // and the reverse order gives +90.
        assertEquals(-90.0, Utils.signedAngleBetweenInDegrees(new Point2D(1, 0), new Point2D(0, 1)), 1e-9);
        assertEquals(90.0, Utils.signedAngleBetweenInDegrees(new Point2D(0, 1), new Point2D(1, 0)), 1e-9);
        // The unsigned angle has no sign: (1,0) against (-1,1) is 135°.
        assertEquals(135.0, Utils.angleBetweenInDegrees(new Point2D(1, 0), new Point2D(-1, 1)), 1e-9);
        // angleBetween returns radians and ignores vector length; (0,0,2) is still perpendicular
        // to the x axis.
        assertEquals(Math.PI / 2, Utils.angleBetween(new Point3D(1, 0, 0), new Point3D(0, 0, 2)), 1e-9);
        assertEquals(Math.PI, Utils.convertDegreetoRadian(180), 1e-12);
        assertEquals(45.0, Utils.convertRadiantoDegree(Math.PI / 4), 1e-12);
    }
}

/*
 * Tests of Declination after the coefficient table is loaded once. They check declinations against
 * expected values, against the yearly change extended one year past 2024, and against the 0.0
 * result for 2026 and 1899. A last test checks a save, reset and load round trip of the cache
 * file.
 */
package com.garribex.IGRF;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.types.Constant;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DeclinationTest {

    /**
     * The coefficient table is loaded once for all tests, before any declination is computed.
     */
    @BeforeAll
    static void loadTable() {
        Declination.loadGFCoefficients();
    }

    @Test
    void declinationFromTable() {
        // The expected declinations are in degrees, checked to within 0.001 for two places and
        // years.
        assertEquals(-4.654, new Declination().igrf_Declination(0, 0, 0, 2020), 0.001);
        assertEquals(4.257, new Declination().igrf_Declination(48.123, 16.123, 0, 2018), 0.001);
    }

    @Test
    void year2025ExtrapolatesAndLaterYearsGiveZero() {
        double d2023 = new Declination().igrf_Declination(10, 20, 0, 2023);
        double d2024 = new Declination().igrf_Declination(10, 20, 0, 2024);
        double d2025 = new Declination().igrf_Declination(10, 20, 0, 2025);
        // the secular variation goes on one more year
        assertEquals(d2024 - d2023, d2025 - d2024, 0.01);
        // Years outside the covered range give exactly 0.0 rather than an exception.
        assertEquals(0.0, new Declination().igrf_Declination(10, 20, 0, 2026));
        assertEquals(0.0, new Declination().igrf_Declination(10, 20, 0, 1899));
    }

    @Test
    void cacheIsSavedAndReadBack() throws Exception {
        // The cache file is written into Constant.ARIANE_ROOT_DIR, so that directory must exist
        // before saving.
        Files.createDirectories(Path.of(Constant.ARIANE_ROOT_DIR));
        Declination.resetCache();
        double computed = new Declination().igrf_Declination(44.5, 3.25, 0.5, 2012);
        Declination.saveCacheDeclinationCorrection();
        File file = new File(Constant.ARIANE_ROOT_DIR, "cachedeclination.txt");
        // A cached line starts with latitude;longitude;altitude;year, and the year is written as a
        // double, e.g. 2012.0.
        assertTrue(Files.readString(file.toPath()).startsWith("44.5;3.25;0.5;2012.0;"));

        Declination.resetCache();
        Declination.loadCacheDeclinationCorrection();
        Declination fromCache = new Declination();
        // After the reset empties the in-memory cache, only the loaded file can supply this value,
        // which must match the computed one to within 1e-12.
        assertEquals(computed, fromCache.igrf_Declination(44.5, 3.25, 0.5, 2012), 1e-12);
        // answered from the cache: the model was not evaluated
        assertTrue(fromCache.gCoeffLists.isEmpty());
    }
}

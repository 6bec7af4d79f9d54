/*
 * Checks that loadLinkedVideo reads the video file name and the station time links from an XML
 * file, and how getNextStation and getPreviousStation pick a link around a playback time. A second
 * test shows that a malformed or absent file yields an empty result rather than an exception.
 */
package com.garribex.linkedvideo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.util.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkedVideoTest {

    /**
     * JUnit creates a fresh temporary folder for each test and fills this field before the test
     * runs.
     */
    @TempDir
    Path dir;

    @Test
    void loadAndSeekStations() throws Exception {
        Path file = Files.writeString(dir.resolve("cave.xml"),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ns2:linkedVideo xmlns:ns2=\"GarriBex.LinkedVideo\"><Links>"
                + "<TimeLink><AGGstationID>8</AGGstationID><duration>40</duration><stationFileName>main.tml</stationFileName><stationID>4</stationID></TimeLink>"
                + "<TimeLink><AGGstationID>7</AGGstationID><duration>12</duration><stationFileName>main.tml</stationFileName><stationID>3</stationID></TimeLink>"
                + "</Links><videoFileName>cave.mp4</videoFileName></ns2:linkedVideo>");
        LinkedVideo video = LinkedVideo.loadLinkedVideo(file.toString());
        assertEquals("cave.mp4", video.getVideoFileName());
        assertEquals(2, video.getStationTimeLinks().size());
        // Index 1 is the second link written in the file, so the list keeps file order: AGG
        // station 7 at 12 s.
        assertEquals(7, video.getStationTimeLinks().get(1).getAGGstationID());
        assertEquals("main.tml", video.getStationTimeLinks().get(1).getStationFileName());

        // At 20 s the next link is the one at 40 s (station 4) and the previous one is the one at
        // 12 s (station 3).
        assertEquals(4, video.getNextStation(Duration.seconds(20)).getStationID());
        assertEquals(3, video.getPreviousStation(Duration.seconds(20)).getStationID());
        // an exact time matches both ways
        assertEquals(3, video.getNextStation(Duration.seconds(12)).getStationID());
        assertEquals(4, video.getPreviousStation(Duration.seconds(40)).getStationID());
        // Past the last link, at 41 s, there is no next station; before the first, at 11 s, there
        // is no previous one.
        assertNull(video.getNextStation(Duration.seconds(41)));
        assertNull(video.getPreviousStation(Duration.seconds(11)));
    }

    @Test
    void unreadableFileGivesEmptyLinkedVideo() throws Exception {
        Path bad = Files.writeString(dir.resolve("bad.xml"), "<linkedVideo><Links>");
        // A truncated document and a path that does not exist are held to the same expectations.
        for (String source : new String[] {bad.toString(), dir.resolve("missing.xml").toString()}) {
            LinkedVideo video = LinkedVideo.loadLinkedVideo(source);
            assertNull(video.getVideoFileName());
            assertTrue(video.getStationTimeLinks().isEmpty());
        }
    }
}

/*
 * Tests of KML and GeoTIFF overlays that write their input files into a fresh JUnit temporary
 * directory. Helpers build a KML wrapper, a 4×3 TIFF and a GroundOverlay snippet. These feed the
 * tests for ground overlay images, GeoTIFF image views, placemark points and line strings. The
 * JavaFX toolkit is started once before all tests, and an earlier start is tolerated.
 */
package com.garribex.overlay;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.geotiff.GeoTIFFImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OverlayTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
    }

    /**
     * Every call overwrites the same f.kml, putting the body inside a KML 2.2 Document element.
     */
    private File kml(String body) throws IOException {
        return Files.writeString(dir.resolve("f.kml"), "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n" + body + "\n</Document></kml>\n").toFile();
    }

    /** A 4×3 TIFF, red at (0,0) and blue elsewhere. */
    private Path tiff(String name) throws IOException {
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 3; y++) {
                // 0x0000ff is pure blue in TYPE_INT_RGB. The image has no alpha channel, so the
                // pixels read back as opaque.
                image.setRGB(x, y, 0x0000ff);
            }
        }
        image.setRGB(0, 0, 0xff0000);
        Path file = dir.resolve(name);
        // ImageIO.write returns false when it finds no writer for the format, so this assertion
        // stops the test early if TIFF cannot be written.
        assertTrue(ImageIO.write(image, "tiff", file.toFile()));
        return file;
    }

    private static String groundOverlay(String href) {
        // The href is given as a bare file name, and the image sits in the same directory as the
        // KML file. The box spans 45.1–45.2 north and 5.7–5.8 east, with a rotation of 10.
        return "<GroundOverlay><Icon><href>" + href + "</href></Icon><LatLonBox><north>45.2</north><south>45.1</south>"
                + "<east>5.8</east><west>5.7</west><rotation>10</rotation></LatLonBox></GroundOverlay>";
    }

    @Test
    void groundOverlayWithTiff() throws Exception {
        tiff("img.tif");
        KMLOverlayView view = new KMLOverlayView();
        view.loadFile(kml(groundOverlay("img.tif")), "cave");
        // The four bounds come back exactly as written in the LatLonBox; the rotation is not
        // checked.
        assertArrayEquals(new double[] {45.2, 45.1, 5.8, 5.7}, new double[] {view.getNorth(), view.getSouth(), view.getEast(), view.getWest()});
        assertEquals("cave", view.getMemberName());
        Image image = view.getImage();
        assertEquals(4, image.getWidth());
        assertEquals(3, image.getHeight());
        // getArgb returns opaque ARGB. Red at (0,0) and blue at the far corner (3,2) show the
        // image keeps its orientation.
        assertEquals(0xffff0000, image.getPixelReader().getArgb(0, 0));
        assertEquals(0xff0000ff, image.getPixelReader().getArgb(3, 2));

        // only PNG, JPEG and TIFF images are decoded
        Files.copy(dir.resolve("img.tif"), dir.resolve("img.bmp"));
        // The .bmp file holds TIFF bytes yet still fails with IOException, so the file name's
        // suffix, not its content, decides whether the image is decoded.
        assertThrows(IOException.class, () -> new KMLOverlayView().loadFile(kml(groundOverlay("img.bmp")), "cave"));
        // a PNG loads, a missing one is a failed load
        assertTrue(ImageIO.write(ImageIO.read(dir.resolve("img.tif").toFile()), "png", dir.resolve("img.png").toFile()));
        KMLOverlayView png = new KMLOverlayView();
        png.loadFile(kml(groundOverlay("img.png")), "cave");
        assertEquals(4, png.getImage().getWidth());
        // A missing image fails the whole loadFile call with IOException instead of leaving the
        // view without an image.
        assertThrows(IOException.class, () -> new KMLOverlayView().loadFile(kml(groundOverlay("missing.png")), "cave"));
    }

    @Test
    void geoTiffAsImageView() throws Exception {
        // A plain TIFF without geographic tags still loads, and its pixels read back unchanged.
        Image image = GeoTIFFImageView.loadFile(tiff("map.tiff").toString()).getImage();
        assertEquals(4, image.getWidth());
        assertEquals(0xffff0000, image.getPixelReader().getArgb(0, 0));
    }

    @Test
    void placemarkPoints() throws Exception {
        // The first point has spaces around its coordinates and an altitude. The second is nested
        // in a MultiGeometry and has no altitude. Both become points with longitude as centerX and
        // latitude as centerY.
        File file = kml("<Placemark><Point><coordinates> 5.7245,45.1885,212 </coordinates></Point></Placemark>\n"
                + "<Placemark><MultiGeometry><Point><coordinates>6,46</coordinates></Point></MultiGeometry></Placemark>");
        KMLPointGroup group = new KMLPointGroup();
        group.loadFile(file);
        assertEquals(2, group.getChildren().size());
        KMLPoint first = (KMLPoint) group.getChildren().get(0);
        KMLPoint second = (KMLPoint) group.getChildren().get(1);
        assertArrayEquals(new double[] {5.7245, 45.1885, 6, 46}, new double[] {first.getCenterX(), first.getCenterY(), second.getCenterX(), second.getCenterY()});

        group.setPointRadius(4);
        // After setPointRadius(4), adjustPointRadius(2) leaves radius 2 with a stroke width of 1.
        group.adjustPointRadius(2);
        assertEquals(2, first.getRadius());
        assertEquals(1, first.getStrokeWidth());
        // a point's stroke follows its radius
        group.adjustPolylineLineStrokeWidth(2);
        assertEquals(1, first.getStrokeWidth());

        // hasType reports whether the file contains a geometry element of the given name.
        assertTrue(KMLUtil.hasType(file, "Point"));
        assertFalse(KMLUtil.hasType(file, "LineString"));
    }

    @Test
    void lineStrings() throws Exception {
        KMLLineStringGroup group = new KMLLineStringGroup();
        // one indented point a line
        group.loadFile(kml("<Placemark><LineString><coordinates>\n  5.1,45.1,0\n  5.2,45.2,0\n\t5.3,45.15\n</coordinates></LineString></Placemark>\n"
                + "<Placemark><LineString><coordinates>1,2 3,4</coordinates></LineString></Placemark>"));
        assertEquals(2, group.getChildren().size());
        KMLPolyline line = (KMLPolyline) group.getChildren().get(0);
        assertArrayEquals(new Double[] {5.1, 45.1, 5.2, 45.2, 5.3, 45.15}, line.getPoints().toArray(new Double[0]));
        // A newly loaded polyline has a stroke width of 2.
        assertEquals(2, line.getStrokeWidth());

        group.setPolylineLineStrokeWidth(3);
        group.adjustPolylineLineStrokeWidth(3);
        // After setting 3 and adjusting by 3, the second line's stroke is 1, so the adjusted width
        // is not simply the value passed.
        assertEquals(1, ((KMLPolyline) group.getChildren().get(1)).getStrokeWidth());
    }
}

/*
 * Exports a small three-station cave to KML, CSV and OBJ and checks what is written. cave builds
 * the survey through LoopClosureTest's helpers and pins E1 with a comment. The KML is written to a
 * temporary file and parsed back as DOM, so folders, styles and coordinate tuples can be read. The
 * OBJ tests first run ProfileCorridorTask to build the wall corridors whose points and triangles
 * the export must reproduce. The JavaFX toolkit is started once for the class before any export.
 */
package com.garribex.cavelib;

import static com.garribex.cavelib.LoopClosureTest.shot;
import static com.garribex.cavelib.LoopClosureTest.start;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.cavelib.component.corridor.Corridor;
import com.garribex.cavelib.component.corridor.TriangleIndices;
import com.garribex.cavelib.task.ProfileCorridorTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Point3D;
import javafx.scene.paint.Color;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ExportTest {

    /**
     * Degrees of arc per metre on a sphere of circumference 40075160 m, about 8.983e-6. LON1 lies
     * 8 m east of 87W at latitude 20, divided by cos(20°) = 0.9397 because meridians converge: 8 *
     * 8.983e-6 / 0.9397 is about 7.65e-5 degrees.
     */
    static final double DEG = 360 / 40075160.0;        // degrees per metre on the library's sphere
    static final double LON1 = -87 + 8 * DEG / Math.cos(Math.toRadians(20));

    @TempDir
    File dir;

    @BeforeAll
    static void startToolkit() {
        // Platform.startup throws IllegalStateException when the toolkit is already running, for
        // example when another test class started it first, so that exception is ignored.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
    }

    /** Entrance at 20N 87W; E1 8 m east and 6 m down (pinned), E2 5 m south of E1. */
    static CaveFile cave(String unit) throws Exception {
        CaveFile c = LoopClosureTest.cave(unit);
        // A 10 m shot that drops 6 m covers sqrt(10^2 - 6^2) = 8 m horizontally, which is where
        // LON1's 8 m comes from; the second shot is 5 m at azimuth 180.
        shot(c, shot(c, start(c, -87, 20, ""), 90, 10, 6), 180, 5, 6);
        c.getSurveyData().get(1).setComment("#PIN#sump");
        // Display data is rebuilt after the comment edit so the exports see current coordinates
        // and pins.
        c.buildDisplayData(false);
        return c;
    }

    /**
     * Sets bits 0 to n-1: bits(3) selects all three stations, and bits(2) leaves E2 out.
     */
    static BitSet bits(int n) {
        BitSet b = new BitSet();
        b.set(0, n);
        return b;
    }

    private Element kml(CaveFile c, BitSet filter, boolean uni) throws Exception {
        File f = new File(dir, "cave.kml");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Only the filter, the single-colour flag and the colour vary between tests; the other
            // export arguments stay fixed, and the file is parsed back as DOM to read its
            // elements.
            c.exportKMLFile(out, filter, 2, 0.1, uni, Color.RED, false, 0);
        }
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
    }

    private static List<Element> list(Element parent, String tag) {
        NodeList n = parent.getElementsByTagName(tag);
        List<Element> l = new ArrayList<>();
        for (int i = 0; i < n.getLength(); i++) l.add((Element) n.item(i));
        return l;
    }

    private static Element folder(Element kml, String name) {
        // Matches a Folder by the text of the first name element beneath it, and fails the test if
        // no folder matches.
        return list(kml, "Folder").stream().filter(f -> list(f, "name").get(0).getTextContent().equals(name)).findFirst().orElseThrow();
    }

    /**
     * Splits every coordinates element on whitespace into lon,lat,alt tuples and each tuple on
     * commas into doubles, keeping document order.
     */
    private static List<double[]> tuples(Element parent) {
        return list(parent, "coordinates").stream().flatMap(e -> List.of(e.getTextContent().trim().split("\\s+")).stream())
                .filter(t -> !t.isEmpty()).map(t -> List.of(t.split(",")).stream().mapToDouble(Double::parseDouble).toArray())
                .collect(Collectors.toList());
    }

    @Test
    void kmlExport() throws Exception {
        // The root id comes from the cave name set in LoopClosureTest.cave; with uni false the
        // line gets per-section styles such as LineS1.
        Element kml = kml(cave("m"), bits(3), false);

        assertEquals("CAVE", kml.getAttribute("id"));
        assertEquals(List.of("Line", "Wall2D", "Start", "Stations"),
                list(kml, "Folder").stream().map(f -> list(f, "name").get(0).getTextContent()).collect(Collectors.toList()));
        Element style = list(kml, "Style").stream().filter(s -> s.getAttribute("id").equals("LineS1")).findFirst().orElseThrow();
        assertEquals("ffff0000", list(style, "color").get(0).getTextContent()); // blue as aabbggrr
        List<double[]> line = tuples(folder(kml, "Line"));
        assertEquals(4, line.size()); // entrance (twice: its own zero shot), E1, E2
        assertArrayEquals(new double[]{-87, 20, 0}, line.get(0), 1e-9);
        // The second line tuple is E1, at LON1 with the 6 m depth written as altitude -6.
        assertArrayEquals(new double[]{LON1, 20, -6}, line.get(2), 1e-9);
        // E2 lies 5 m south, so its latitude drops by 5*DEG and its 8 m east offset is recomputed
        // with the cosine of that new latitude.
        double lat2 = 20 - 5 * DEG;
        assertArrayEquals(new double[]{-87 + 8 * DEG / Math.cos(Math.toRadians(lat2)), lat2, -6}, line.get(3), 1e-9);

        Element starts = folder(kml, "Start");
        // The folder's own name comes first and is skipped; then come the start S1 and the pinned
        // E1, labelled with its index, name and the text after the pin tag.
        assertEquals(List.of("S1", "1 - E1 - sump"), list(starts, "name").stream().skip(1).map(Element::getTextContent).collect(Collectors.toList()));
        assertArrayEquals(new double[]{LON1, 20, -6}, tuples(starts).get(1), 1e-9);
        assertEquals(3, list(folder(kml, "Stations"), "Placemark").size());
    }

    @Test
    void kmlSingleColourAndSegmentFilter() throws Exception {
        // The single-colour flag switches the line to the shared LineColor style that carries the
        // requested red, and bits(2) drops E2 from the line.
        Element line = folder(kml(cave("m"), bits(2), true), "Line");
        assertEquals("ff0000ff", list(line, "color").get(0).getTextContent()); // red
        assertEquals("#LineColor", list(line, "styleUrl").get(0).getTextContent());
        assertEquals(3, tuples(line).size()); // the E1-E2 segment is filtered out
    }

    @Test
    void csvExport() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null filter exports every station; the output is split on the platform line separator,
        // so rows must be ended with it.
        cave("m").exportCSVFile(out, null);
        String[] lines = out.toString().split(System.lineSeparator());

        // Five lines: the cave name with its unit, the header row, and one row per station.
        assertEquals(5, lines.length);
        assertEquals("CAVE,Unit: m,", lines[0]);
        assertEquals("closureToID,section,type,explorer,color,profileType,date,length,azimut,inclination,depth,depthIn,down,up,"
                + "right,left,longitude,latitude,comment,ID,fromID,name,HasProfileAzimut,ProfileAzimut,HasProfileTilt,ProfileTilt,"
                + "Angle/Length,", lines[1]);
        // Row 3 is E1: depth 6, the 1 m LRUD values given by shot(), Color.BLUE in 0xrrggbbaa
        // form, the pin comment, and a trailing list of angle;length pairs for the four radius
        // vectors.
        assertEquals("-1,S1,REAL,x,0x0000ffff,VERTICAL,2020-01-15,10.0,90.0,0.0,6.0,0.0,1.0,1.0,1.0,1.0,0.0,0.0,#PIN#sump,1,0,E1,"
                + "false,0.0,false,0.0,0.0;1.0;180.0;1.0;270.0;1.0;90.0;1.0;,", lines[3]);
    }

    @Test
    void csvQuotesATextWithACommaOrAQuote() throws Exception {
        CaveFile c = cave("m");
        c.getSurveyData().get(1).setComment("sump, \"dry\"");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        c.exportCSVFile(out, null);
        String row = out.toString().split(System.lineSeparator())[3];
        // A comment holding a comma and quotes is wrapped in double quotes, with each inner quote
        // doubled as in standard CSV.
        assertTrue(row.contains(",1.0,0.0,0.0,\"sump, \"\"dry\"\"\",1,0,E1,false,"), row);
    }

    private static List<Corridor> walls(CaveFile c) {
        // Slices are set before the corridor task runs on this thread; only corridors that are not
        // hidden are compared with the export.
        c.setSlices(8, 2, 1);
        ProfileCorridorTask task = new ProfileCorridorTask(false);
        task.setCaveFile(c);
        task.setUsesSpline(false);
        task.call();
        return c.getCorridors().stream().filter(w -> !w.getNoShow()).collect(Collectors.toList());
    }

    private List<String[]> obj(CaveFile c, boolean utm, String prefix) throws Exception {
        File f = new File(dir, "cave.obj");
        // Writes the OBJ, then keeps only lines with the given prefix, split on single spaces so
        // that index 0 is the record tag.
        c.exportOBJFile(f, null, utm);
        return Files.readAllLines(f.toPath()).stream().filter(l -> l.startsWith(prefix)).map(l -> l.split(" ")).collect(Collectors.toList());
    }

    private static List<Point3D> points(List<Corridor> walls) {
        return walls.stream().flatMap(w -> w.getListPointswithNormal().stream()).map(p -> p.point).collect(Collectors.toList());
    }

    @Test
    void objExportInLocalMetres() throws Exception {
        CaveFile c = cave("m");
        List<Corridor> walls = walls(c);
        List<Point3D> p = points(walls);

        List<String[]> v = obj(c, false, "v ");
        assertEquals(p.size(), v.size());
        for (int i = 0; i < p.size(); i++) { // north up (y negated), depth down (z negated), then a DEPTH tag
            assertEquals(p.get(i).getX(), Double.parseDouble(v.get(i)[1]), 1e-5);
            assertEquals(-p.get(i).getY(), Double.parseDouble(v.get(i)[2]), 1e-5);
            assertEquals(-p.get(i).getZ(), Double.parseDouble(v.get(i)[3]), 1e-5);
        }
        assertEquals("DEPTH", v.get(0)[4]);
        assertEquals(p.size(), obj(c, false, "vn ").size());
        List<String[]> f = obj(c, false, "f ");
        assertEquals(2, walls.size()); // one corridor per shot
        // Faces of the second corridor are offset by the vertex count of the first and made
        // 1-based, and each face repeats the vertex index as its normal index.
        List<TriangleIndices> t = walls.get(1).getListTriangleIndices();
        assertEquals(walls.get(0).getListTriangleIndices().size() + t.size(), f.size());
        int a = t.get(t.size() - 1).indiceA + walls.get(0).getListPointswithNormal().size() + 1; // 1-based, after corridor 0
        assertEquals(a + "//" + a, f.get(f.size() - 1)[1]);
    }

    @Test
    void objNumbersUseADotWhateverTheLocale() throws Exception {
        CaveFile c = cave("m");
        List<Point3D> p = points(walls(c));
        Locale locale = Locale.getDefault();
        // The French locale formats decimals with a comma, so the dot in every v and vn line shows
        // the export ignores the default locale; the old default is restored in finally so later
        // tests are unaffected.
        Locale.setDefault(Locale.FRANCE);
        try {
            assertEquals(p.get(1).getX(), Double.parseDouble(obj(c, false, "v ").get(1)[1]), 1e-5);
            // The bare prefix "v" matches both vertex and normal lines, hence twice the point
            // count.
            assertEquals(2 * p.size(), obj(c, false, "v").stream().filter(l -> l[1].contains(".")).count());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void objExportInUtm() throws Exception {
        CaveFile c = cave("m");
        List<Point3D> p = points(walls(c));
        // 87W is the central meridian of zone 16: E0 = 500000, N0 = 0.9996 * meridian arc(20N) = 2211481.31.
        // A library metre (sphere of 40075160 m) maps to 0.9996 * N(20N) / a = 0.999992 m east
        // and 0.9996 * M(20N) / a = 0.994078 m north of the WGS84 grid.
        List<String[]> v = obj(c, true, "v ");
        for (int i = 0; i < p.size(); i++) {
            assertEquals(500000 + 0.999992 * p.get(i).getX(), Double.parseDouble(v.get(i)[1]), 2e-3);
            assertEquals(2211481.31 - 0.994078 * p.get(i).getY(), Double.parseDouble(v.get(i)[2]), 2e-2);
            // Depth is not projected, only negated as in the local export.
            assertEquals(-p.get(i).getZ(), Double.parseDouble(v.get(i)[3]), 1e-5);
        }
    }

    @Test
    void objUtmOfAFeetProjectIsInMetres() throws Exception {
        CaveFile c = cave("ft");
        // Wall points of a feet project are in feet, so the deepest z times 0.3048 must equal the
        // lowest UTM altitude, which is written in metres.
        Point3D deepest = points(walls(c)).stream().max((a, b) -> Double.compare(a.getZ(), b.getZ())).orElseThrow();
        double lowest = obj(c, true, "v ").stream().mapToDouble(l -> Double.parseDouble(l[3])).min().orElseThrow();
        assertEquals(-deepest.getZ() * 0.3048, lowest, 1e-4);
    }
}

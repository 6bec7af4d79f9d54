/*
 * A command-line example for the cave library. It loads the project file named by the first
 * argument, then builds the display data before any station is read. It prints each station's
 * local x, y and depth next to its latitude and longitude, then exports a KML file to the second
 * argument with every station id selected.
 */
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.api.StationInterface;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.BitSet;

import javafx.geometry.Point3D;
import javafx.scene.paint.Color;

/** Opens a project file, computes its stations, prints them and writes a KML file. */
public class Example {

    public static void main(String[] args) throws Exception {
        CaveFile cave = new CaveFile();
        try (FileInputStream in = new FileInputStream(args[0])) {
            cave.loadTMLFile(in, false);
        }
        cave.buildDisplayData(false);
        for (StationInterface s : cave.getGeoCoordinateList()) {
            // The local position is looked up by station id, while latitude and longitude come
            // from the station itself.
            Point3D p = cave.getCoordinateStation(s.getID());
            System.out.printf("%d x=%.2f y=%.2f depth=%.2f lat=%.6f lon=%.6f%n",
                    s.getID(), p.getX(), p.getY(), p.getZ(), s.getLatitude(), s.getLongitude());
        }
        BitSet all = new BitSet();
        // set(0, n + 1) sets bits 0 to n inclusive, so with a highest id of 41, ids 0 to 41 (42
        // bits) are exported.
        all.set(0, cave.getHighestID() + 1);
        try (FileOutputStream out = new FileOutputStream(args[1])) {
            cave.exportKMLFile(out, all, 2, 1, false, Color.RED, false, 0);
        }
        System.out.println("wrote " + args[1]);
    }
}

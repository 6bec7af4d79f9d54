/*
 * Stateless helpers for the JavaFX side of the program: vector angles, a planar distance between
 * two Locations, color-to-hex encoding for web and KML strings, depth-based color picks, opacity
 * fades, rounding and padding, a TCP reachability probe, and PNG export with DPI metadata. Apart
 * from three fixed colors and two shared StringConverter instances, each call stands alone.
 * saveBufferedImage relies on the private setDPI to merge resolution into the writer's metadata
 * before the image is written.
 */
package com.garribex.types.tools;

import com.garribex.types.Constant;
import com.garribex.types.Location;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.FadeTransition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.util.Duration;
import javafx.util.StringConverter;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

// Utility class holding static helper methods; it is not meant to be instantiated
public final class Utils {

    // deep, shallow and in-range colors for depth thresholds
    private final static Color DEEPCOLOR = Color.RED; // deep
    private final static Color SHALLOWCOLOR = Color.BLUE; // shallow
    private final static Color INRANGECOLOR = Color.YELLOW; // in range

    /**
     * toString maps null to null; fromString uses Integer.valueOf, which throws
     * NumberFormatException on non-integer text.
     */
    public final static StringConverter<Integer> integerStringConverter = new StringConverter<>( ) {
        @Override public String toString ( Integer t ) {
            return t == null ? null : t.toString( );
        }
        @Override public Integer fromString ( String string ) {
            return Integer.valueOf(string);
        }
    };

    public final static StringConverter<Double> doubleStringConverter = new StringConverter<>( ) {
        @Override public String toString ( Double t ) {
            return t == null ? null : t.toString( );
        }
        @Override public Double fromString ( String string ) {
            // Unparsable text becomes 0.0 rather than an error; a null string is not caught, as
            // parseDouble throws NullPointerException for it.
            try{
                return Double.parseDouble(string);
            } catch (NumberFormatException e){
                return 0.0d;
            }
        }
    };

    // angle between two vectors, in radians
    public static double angleBetween(Point3D v1, Point3D v2) {
        // Result lies in 0..π with no sign, e.g. (1,0,0) and (0,1,0) give π/2; a zero-length
        // vector makes 0/0, so the result is NaN.
        return Math.acos(v1.dotProduct(v2) / (v1.magnitude() * v2.magnitude()));
    }

    public static double angleBetweenInDegrees(Point2D v1, Point2D v2) {
        // 2D version converted to degrees by 360/(2π); (1,0) and (1,1) give acos(1/√2) = 45.
        return Math.acos(v1.dotProduct(v2) / (v1.magnitude() * v2.magnitude())) * 360 / (2 * Math.PI);
    }

    public static String convertStreamToString( InputStream is ) {
        // The \A delimiter matches only at the start of input, so the one token is the whole
        // stream; an empty stream gives "".
        Scanner s = new Scanner( is ).useDelimiter( "\\A" );
        return s.hasNext( ) ? s.next( ) : "";
    }

    public static double signedAngleBetweenInDegrees(Point2D a, Point2D b) {
        // atan2 of the cross and dot products gives the counterclockwise angle from a to b, and
        // the minus sign flips it: a=(1,0), b=(0,1) gives atan2(1,0) = 90°, returned as -90.
        return - 180.0 / Math.PI * Math.atan2(
                a.getX( ) * b.getY( ) - a.getY( ) * b.getX( ),
                a.getX( ) * b.getX( ) + a.getY( ) * b.getY( )
        );
    }

    public static double distancelocations(Location startcoord, Location endcoord, String unit) {
        double circ;
        // The unit is matched by substring against the feet unit's symbol; any other text takes
        // the other constant.
        if (unit.contains(Constant.FEETUNIT.getSymbol())) {
            circ = 1.31479920766667E08;
        } else {
            circ = 40075160;
        }
        // circ/360 turns degrees into distance; with 40075160 one degree of latitude gives
        // 40075160/360 ≈ 111320.
        double latdiff = circ * (startcoord.latitude - endcoord.latitude) / 360;
        // Longitude is shrunk by the cosine of the start latitude only; at latitude 60 a degree of
        // longitude counts half as much as at latitude 0.
        double longdiff = circ * (startcoord.longitude - endcoord.longitude) / 360 * Math.cos((startcoord.latitude)/360*2*Math.PI);

        return Math.sqrt(Math.pow(latdiff, 2) + Math.pow(longdiff, 2));
    }

    // convertToHex
    public static String encodeWebColor(Color col) {
        // Each 0..1 channel is scaled by 255 and truncated, then written as two hex digits in RGBA
        // order; opaque white gives #ffffffff.
        return String.format("#%02x%02x%02x%02x",
                (int) (col.getRed( ) * 255),
                (int) (col.getGreen( ) * 255),
                (int) (col.getBlue( ) * 255),
                (int) (col.getOpacity() * 255));
    }

    public static String encodeWebColorWithOpacity(Color col, double opacity) {
        // Here opacity is a percentage and is rounded: 50 gives round(127.5) = 128, written as 80.
        return String.format("#%02x%02x%02x%02x",
                (int) (col.getRed( ) * 255),
                (int) (col.getGreen( ) * 255),
                (int) (col.getBlue( ) * 255),
                (int) Math.round((opacity/100) * 255));
    }

    public static String encodeKMLColorWithOpacity(Color col, double opacity) {
        // Alpha comes first, then blue, green, red, with no leading #; pure red at opacity 100
        // gives ff0000ff.
        return String.format("%02x%02x%02x%02x",
                (int) Math.round((opacity/100) * 255),
                (int) (col.getBlue( ) * 255),
                (int) (col.getGreen( ) * 255),
                (int) (col.getRed( ) * 255));
    }

    public static void resetCanvas(Canvas canvas) {
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    public static String getFileExtension(File file){
        String FileName = file.getName();
        // No dot or a dot only at index 0 gives "": "README" and ".profile" return "", "a.tar.gz"
        // returns "gz", and "name." returns "".
        if (FileName.lastIndexOf('.')== -1 || FileName.lastIndexOf('.')==0){return "";}
        return FileName.substring(FileName.lastIndexOf('.')+1);
    }

    public static void nodeFade(Node node, double opacityfrom, double opacityto){
        // Each fade builds a new FadeTransition and returns while it is still running; only the
        // overloads taking an EventHandler report when it ends.
        FadeTransition ft = new FadeTransition(Duration.millis(400), node);
        ft.setFromValue(opacityfrom);
        ft.setToValue(opacityto);
        ft.play();
    }

    public static void paneFadeOut(Pane pane){
        FadeTransition ft = new FadeTransition(Duration.millis(400), pane);
        ft.setFromValue(pane.getOpacity());
        ft.setToValue(0);
        ft.play();
    }

    public static void nodeFadeOutFast(Node node){
        FadeTransition ft = new FadeTransition(Duration.millis(100), node);
        ft.setFromValue(node.getOpacity());
        ft.setToValue(0);
        ft.play();
    }

    public static void nodeFadeOutFast(Node node, EventHandler<ActionEvent> eventHandler){
        // Same name as the 100 ms version but runs 200 ms; the handler fires once the fade ends.
        FadeTransition ft = new FadeTransition(Duration.millis(200), node);
        ft.setFromValue(node.getOpacity());
        ft.setToValue(0);
        ft.setOnFinished(eventHandler);
        ft.play();
    }

    public static void nodeFadeInFast(Node node, EventHandler<ActionEvent> eventHandler){
        FadeTransition ft = new FadeTransition(Duration.millis(200), node);
        ft.setFromValue(node.getOpacity());
        ft.setToValue(1);
        ft.setOnFinished(eventHandler);
        ft.play();
    }

    public static void nodeFadeInFast(Node node){
        FadeTransition ft = new FadeTransition(Duration.millis(200), node);
        ft.setFromValue(node.getOpacity());
        ft.setToValue(1);
        ft.play();
    }

    public static void nodeFadeFromToFast(Node node, double fromOpacity, double toOpacity){
        FadeTransition ft = new FadeTransition(Duration.millis(200), node);
        ft.setFromValue(fromOpacity);
        ft.setToValue(toOpacity);
        ft.play();
    }

    public static void paneFadeTo(Pane pane, double opacityto){
        FadeTransition ft = new FadeTransition(Duration.millis(400), pane);
        ft.setFromValue(pane.getOpacity());
        ft.setToValue(opacityto);
        ft.play();
    }

    public static Color interpolateColor(double depth, double depthmin, double depthmax, double averageDepth){
        // The color interpolates between one of three ranges :
        // depth > average : green (shallow) -> red (deep)
        // depth == average : green
        // depth < average : blue -> green
        Color crmin, crmax;
        double depthA, depthB;
        // >= puts the average in the upper range, where facta is 1 and the result is pure green.
        if (depth>=averageDepth) {
            crmin=Color.rgb(0,255,0);
            crmax=Color.rgb(255,0,0);
            depthA = averageDepth;
            depthB = depthmax;
        } else {
            crmin=Color.rgb(0,0,255);
            crmax=Color.rgb(0,255,0);
            depthA = depthmin;
            depthB = averageDepth;
        }

        // facta is 1 at depthA and 0 at depthB, weighting crmin against crmax; depths outside
        // depthA..depthB push it past 0..1, which the clamps below absorb.
        float facta=(float)((depthB-depth)/(depthB-depthA));

        //linear interpolate
        return Color.rgb( (int)Math.max(0,Math.min(255,255*(facta*crmin.getRed()+(1-facta)*crmax.getRed()))),
                            (int)Math.max(0,Math.min(255,255*(facta*crmin.getGreen()+(1-facta)*crmax.getGreen()))),
                            (int)Math.max(0,Math.min(255,255*(facta*crmin.getBlue()+(1-facta)*crmax.getBlue())))
        );
    }

    public static Color interpolateColorThreshold(double depth, double thresholdDepthLevel){
        // A depth exactly at the threshold counts as shallow.
        if(depth > thresholdDepthLevel){
            return DEEPCOLOR;
        }else{
            return SHALLOWCOLOR;
        }
    }

    public static Color interpolateColorRangeThreshold(double depth, double rangeLowDepthLevel, double rangeHighDepthLevel){
        // Both bounds belong to the in-range band.
        if(depth > rangeHighDepthLevel){
            return DEEPCOLOR;
        }else if (depth < rangeLowDepthLevel){
            return SHALLOWCOLOR;
        }else{
            return INRANGECOLOR;
        }
    }

    public static double roundTo3Decimal(Number number){
        // Scale, round to a long, scale back: 2.71828 gives 2718, then 2.718; Math.round saturates
        // for scaled values beyond the long range.
        return Math.round(number.doubleValue()*1000.)/1000.;
    }

    public static double roundTo2Decimal(Number number){
        return Math.round(number.doubleValue()*100.)/100.;
    }

    public static double roundTo1Decimal(Number number){
        return Math.round(number.doubleValue()*10.)/10.;
    }

    public static double roundTo0Decimal(Number number){
        // Scaling by 1 has no effect; ties go toward positive infinity, so 2.5 gives 3.0 and -2.5
        // gives -2.0.
        return Math.round(number.doubleValue()*1.)/1.;
    }

    public static double convertDegreetoRadian(double angle){
        return (angle/180)*Math.PI;
    }

    public static double convertRadiantoDegree(double angle){
        return angle*180/Math.PI;
    }

    public static Color chooseAorBforBestContrast(Color backgr){
        int r =  (int)Math.round(backgr.getRed()*255);
        int g =  (int)Math.round(backgr.getGreen()*255);
        int b =  (int)Math.round(backgr.getBlue()*255);
        // Weights sum to 1000, keeping yiq in 0..255; white scores 255 and picks DARKBLUE, black
        // scores 0 and picks YELLOW.
        int yiq = ((r*299)+(g*587)+(b*114))/1000;
        return (yiq >= 128) ? Color.DARKBLUE : Color.YELLOW;
    }

    public static Color chooseWorBforBestContrast(Color backgr){
        int r =  (int)Math.round(backgr.getRed()*255);
        int g =  (int)Math.round(backgr.getGreen()*255);
        int b =  (int)Math.round(backgr.getBlue()*255);
        // Same score as above; pure red scores 255*299/1000 = 76, under 128, so it gets WHITE.
        int yiq = ((r*299)+(g*587)+(b*114))/1000;
        return (yiq >= 128) ? Color.BLACK : Color.WHITE;
    }
    
    /**
     * Appends one space per loop until the length is reached; longer strings come back unchanged
     * and a null string throws.
     */
    static public String completeStringToLength(String string, int length){
        while (string.length()<length) string = string.concat(" ");
        return string;
    }

    /**
     * Inserts the whole padding at the front each round, so multi-character padding can overshoot:
     * padLeft(4, "ab", 7) gives "abab7"; a null value pads the text "null".
     */
    static public String padLeft(int length, String padding, Object value)
    {
        StringBuilder temp = new StringBuilder(String.valueOf(value));
        while (temp.length() < length)
            temp.insert(0,padding);
        return temp.toString();
    }

    static public boolean isNotValidateEmail(final String email)
    {
        // Only asks for at least one character on each side of an @, so "a@b" and "a@b@c" pass and
        // "@b" fails; the method returns the inverse of the match.
        String regex = "^(.+)@(.+)$";

        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(email);
        return !matcher.matches();
    }

    public static boolean testInet(String site){
        // Connects by TCP to port 80 of site with a 10 s timeout; any IOException, such as an
        // unknown host or a refused connection, gives false, and the socket closes on exit.
        try(Socket sock = new Socket()) {
            InetSocketAddress addr = new InetSocketAddress(site, 80);
            sock.connect(addr,10000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void saveBufferedImage(File output, BufferedImage bimg, double dpi) throws IOException {
        // Any existing file is removed before the new one is written.
        output.delete();

        String formatName = "png";

        // Uses the first PNG writer whose default metadata is writable and supports the standard
        // format, then stops; if none qualifies, the method returns without writing.
        for (Iterator<ImageWriter> iw = ImageIO.getImageWritersByFormatName(formatName); iw.hasNext();) {
            ImageWriter writer = iw.next();
            ImageWriteParam writeParam = writer.getDefaultWriteParam();
            ImageTypeSpecifier typeSpecifier = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB);
            IIOMetadata metadata = writer.getDefaultImageMetadata(typeSpecifier, writeParam);
            if (metadata.isReadOnly() || !metadata.isStandardMetadataFormatSupported()) {
                continue;
            }

            setDPI(metadata, dpi);

            // The stream closes after the write; IOExceptions from opening or writing reach the
            // caller.
            try (final ImageOutputStream stream = ImageIO.createImageOutputStream(output)) {
                writer.setOutput(stream);
                writer.write(metadata, new IIOImage(bimg, null, metadata), writeParam);
            }
            break;
        }
    }

    private static void setDPI(IIOMetadata metadata, double dpi) throws IIOInvalidTreeException {
        // dpi over 25.4 (10 × 2.54), e.g. 300 dpi gives about 11.81; the same value goes to both
        // axes.
        double dotsPerMilli = 1.0 * dpi / 10.0 / 2.54;
        IIOMetadataNode horiz = new IIOMetadataNode("HorizontalPixelSize");
        horiz.setAttribute("value", Double.toString(dotsPerMilli));
        IIOMetadataNode vert = new IIOMetadataNode("VerticalPixelSize");
        vert.setAttribute("value", Double.toString(dotsPerMilli));
        IIOMetadataNode dim = new IIOMetadataNode("Dimension");
        dim.appendChild(horiz);
        dim.appendChild(vert);
        IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
        root.appendChild(dim);
        // Merges under the plugin-neutral standard format, which the caller checked is supported;
        // a rejected tree throws IIOInvalidTreeException.
        metadata.mergeTree("javax_imageio_1.0", root);
    }

}

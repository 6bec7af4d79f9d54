/*
 * Parses a KML file and turns each LineString's coordinate list into a yellow polyline child of
 * this group, with longitude as x and latitude as y. Loading runs loadFile, then
 * KMLUtil.getAllElements, then extractLineString and setPolylineStyle for each match. Every child
 * keeps an original stroke width. setPolylineLineStrokeWidth changes that stored value, and
 * adjustPolylineLineStrokeWidth divides it by the display scale to get the drawn width. Both width
 * methods cast every child to KMLPolyline.
 */
package com.garribex.overlay;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineJoin;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Load KML LineString (e.g for Trajectory, Ground track) into javafx Polyline group
 */
public class KMLLineStringGroup extends Group {

    /**
     * loadFile
     *
     * @param kmlFileName
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws SAXException
     */
    public void loadFile(File kmlFileName) throws ParserConfigurationException, IOException, SAXException {

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities or DTDs
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // The features must be set on the factory before the builder is created, because the
        // builder takes the factory's settings when it is made.
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        // Malformed XML raises SAXException and an unreadable file raises IOException; in either
        // case no polylines are added.
        Document doc = docBuilder.parse(kmlFileName);

        // get root element
        Element root = doc.getDocumentElement();

        // get all line string elements
        List<Node> lineStringElements = KMLUtil.getAllElements(root, KMLConstant.LINE_STRING);

        // Each call appends one polyline, so loading a second file adds to the lines already in
        // the group rather than replacing them.
        for (Node lineStringElement : lineStringElements) {
            extractLineString((Element) lineStringElement);
        }
    }

    /**
     * extractLineString
     *
     * @param lineStringElement
     */
    private void extractLineString(Element lineStringElement) {
        KMLPolyline polyline = new KMLPolyline();
        Node coordinates = lineStringElement.getElementsByTagName("coordinates").item(0);
        Node listCoordinates = coordinates.getChildNodes().item(0);
        // Only the first coordinates element and its first child node are read, and that child
        // must be the text node; a list such as "10.5,45.2,0 11.0,46.0,0" splits on whitespace
        // into two tuples.
        String[] coordStrings = listCoordinates.getNodeValue().trim().split("\\s+");
        Stream.of(coordStrings).forEach(s -> {
            String[] sSplit = s.split(",");
            // Only longitude and latitude are kept, so the example above gives points 10.5, 45.2,
            // 11.0, 46.0 and drops the altitude; an empty coordinates text splits into one empty
            // string, and parseDouble then throws NumberFormatException.
            polyline.getPoints().addAll(Double.parseDouble(sSplit[0]), Double.parseDouble(sSplit[1]));
        });
        setPolylineStyle(polyline);
        getChildren().add(polyline);
    }

    /**
     * @param polyline
     */
    private void setPolylineStyle(KMLPolyline polyline) {
        // Set the style of the lines yellow with 2 pixel width
        polyline.setStroke(Color.YELLOW);
        polyline.setStrokeWidth(2d);
        polyline.setStrokeLineJoin(StrokeLineJoin.ROUND);
        // The drawn width and the original width both start at 2, so a later adjust call with
        // display scale 4 draws 0.5.
        polyline.setOriginalStrokeWidth(2d);
    }

    /**
     *
     * @param displayScale
     */
    public void adjustPolylineLineStrokeWidth(double displayScale) {
        //Adjust the stroke width based on screen measure
        this.getChildren().forEach(p-> {
            ((KMLPolyline) p).setStrokeWidth(((KMLPolyline) p).originalStrokeWidth / displayScale);
        });
    }

    /**
     *
     * @param strokeThicknessLine
     */
    public void setPolylineLineStrokeWidth(double strokeThicknessLine) {
        // Only the stored width changes here; the drawn width follows on the next
        // adjustPolylineLineStrokeWidth call.
        this.getChildren().forEach(p-> {
            ((KMLPolyline) p).setOriginalStrokeWidth(strokeThicknessLine);
        });
    }


}

/*
 * Parses a KML file and adds one hollow blue-violet circle to this group for each Point element,
 * centred at longitude x and latitude y. Circles start with Circle's default radius of zero.
 * Callers therefore set a base radius with setPointRadius, then call adjustPointRadius with the
 * display scale, which draws the base divided by the scale. Stroke width is bound to half the
 * radius and follows it. The radius methods cast every child to KMLPoint.
 */
package com.garribex.overlay;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.scene.Group;
import javafx.scene.paint.Color;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The Class KMLPointGroup.
 */
public class KMLPointGroup extends Group {

    /**
     * Load KML points.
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
        // The builder is created only after the features are set, so it takes them.
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        Document doc = docBuilder.parse(kmlFileName);

        // get root element
        Element root = doc.getDocumentElement();

        // get all point elements
        List<Node> pointElements = KMLUtil.getAllElements(root, KMLConstant.PLACEMARK_POINT);

        // Points are appended, so repeated loads accumulate circles.
        for (Node pointElement : pointElements) {
            extractPoint((Element) pointElement);
        }
    }

    /**
     * extract point.
     */
    private void extractPoint(Element pointElement) {

        KMLPoint kmlPoint = new KMLPoint();
        Node coordinates = pointElement.getElementsByTagName("coordinates").item(0);
        Node listCoordinates = coordinates.getChildNodes().item(0);
        String coordString = listCoordinates.getNodeValue().trim();
        // A Point holds one tuple such as "7.25,43.7,0"; splitting on commas gives longitude 7.25
        // as centre x and latitude 43.7 as centre y, and the altitude is ignored.
        String[] coordSplit = coordString.split(",");

        kmlPoint.setCenterX(Double.parseDouble(coordSplit[0]));
        kmlPoint.setCenterY(Double.parseDouble(coordSplit[1]));
        setPointStyle(kmlPoint);
        getChildren().add(kmlPoint);
    }

    /**
     * @param kmlPoint
     */
    private void setPointStyle(KMLPoint kmlPoint) {
        kmlPoint.setStroke(Color.BLUEVIOLET);
        kmlPoint.setFill(Color.TRANSPARENT);
        // The binding makes the stroke width half the radius, so radius 3 gives 1.5; because the
        // property is bound, setting strokeWidth directly would throw.
        kmlPoint.strokeWidthProperty().bind(kmlPoint.radiusProperty().divide(2.0));
    }

    /**
     * @param displayScale
     */
    public void adjustPolylineLineStrokeWidth(double displayScale) {
        //Adjust the stroke width based on screen measure; a point's stroke follows its radius
        this.getChildren().forEach(p-> {
            // Children added by loadFile are KMLPoint, so this check skips them; their stroke
            // already tracks the radius through the binding.
            if (p instanceof KMLPolyline) {
                ((KMLPolyline) p).setStrokeWidth(((KMLPolyline) p).originalStrokeWidth / displayScale);
            }
        });
    }

    /**
     *
     * @param radius
     */
    public void setPointRadius(double radius) {
        // Set the original point radius
        this.getChildren().forEach(p-> {
            ((KMLPoint) p).setOriginalRadius(radius);
        });
    }

    /**
     * Each point's stored radius is divided by the display scale, so base 6 at scale 2 draws
     * radius 3 and stroke 1.5; if setPointRadius was never called, the base is 0 and the points
     * stay invisible.
     */
    public void adjustPointRadius(double displayScale) {
        //Adjust the radius
        this.getChildren().forEach(p-> {
            ((KMLPoint) p).setRadius(((KMLPoint) p).originalRadius / displayScale);
        });
    }
}

package com.garribex.overlay;

import com.garribex.geotiff.GeoTIFFImageView;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The Class KMLOverlayView.
 */
public class KMLOverlayView extends ImageView {
    /**
     * The north.
     */
    private double north;

    /**
     * The south.
     */
    private double south;

    /**
     * The east.
     */
    private double east;

    /**
     * The west.
     */
    private double west;

    /**
     * The member name.
     */
    private String memberName;

    /**
     * Instantiates a new KML overlay view.
     */
    public KMLOverlayView() {
    }

    /**
     * Get north bound of image.
     *
     * @return the north
     */
    public double getNorth() {
        return this.north;
    }

    /**
     * Get south bound of image.
     *
     * @return the south
     */
    public double getSouth() {
        return this.south;
    }

    /**
     * Get east bound of image.
     *
     * @return the east
     */
    public double getEast() {
        return this.east;
    }

    /**
     * get west bound of image.
     *
     * @return the west
     */
    public double getWest() {
        return this.west;
    }

    /**
     * Get member name of which image belongs to.
     *
     * @return the member name
     */
    public String getMemberName() {
        return this.memberName;
    }

    /**
     * Set the member name of which image belongs to.
     *
     * @param memberName
     */
    private void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    /**
     * Load ground overlay in KML.
     *
     * @param kmlFileName
     * @param memberName
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws SAXException
     */
    public void loadFile(File kmlFileName, String memberName) throws ParserConfigurationException, IOException, SAXException {

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities or DTDs
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(kmlFileName);

        // get root element
        Element root = doc.getDocumentElement();

        Node groundOverlayElement = KMLUtil.getFirstElement(root, KMLConstant.GOUND_OVERLAY);

        extractGroundOverlay(kmlFileName, memberName, (Element) groundOverlayElement);

    }

    /**
     * extract ground overlay from KML file.
     *
     * @param kmlFileName
     * @param memberName
     * @param groundOverlayElement
     * @throws IOException
     */
    private void extractGroundOverlay(File kmlFileName, String memberName, Element groundOverlayElement) throws IOException {
        Node node;
        Node iconElement = groundOverlayElement.getElementsByTagName("Icon").item(0);
        node = ((Element) iconElement).getElementsByTagName("href").item(0);
        node = node.getChildNodes().item(0);
        String imageFileName = node.getNodeValue();
        URL url = new URL("file:" + kmlFileName.getParentFile() + File.separator + imageFileName);


        if (!loadImage(url)) {
            throw new IOException();
        }

        node = groundOverlayElement.getElementsByTagName("LatLonBox").item(0);

        //  <north>
        Node latlonBoxEle = ((Element) node).getElementsByTagName("north").item(0);
        latlonBoxEle = latlonBoxEle.getChildNodes().item(0);
        this.north = Double.parseDouble(latlonBoxEle.getNodeValue());

        //  <south>
        latlonBoxEle = ((Element) node).getElementsByTagName("south").item(0);
        latlonBoxEle = latlonBoxEle.getChildNodes().item(0);
        this.south = Double.parseDouble(latlonBoxEle.getNodeValue());

        //  <east>
        latlonBoxEle = ((Element) node).getElementsByTagName("east").item(0);
        latlonBoxEle = latlonBoxEle.getChildNodes().item(0);
        this.east = Double.parseDouble(latlonBoxEle.getNodeValue());

        //  <west>
        latlonBoxEle = ((Element) node).getElementsByTagName("west").item(0);
        latlonBoxEle = latlonBoxEle.getChildNodes().item(0);
        this.west = Double.parseDouble(latlonBoxEle.getNodeValue());

        setMemberName(memberName);
    }

    /**
     * Load image in KML.
     *
     * @param url
     * @return true, if successful
     */
    private boolean loadImage(URL url) {

        String extension = url.getPath().substring(url.getPath().lastIndexOf(".") + 1).toUpperCase();
        Image image = null;
        switch (extension) {
            case "PNG":
            case "JPG":
            case "JPEG":
                try {
                    image = new Image(String.valueOf(url));
                } catch (Exception e) {
                    image = null;
                }
                break;
            case "TIFF":
            case "TIF":
                try {
                    image = GeoTIFFImageView.loadTiffFileIntoImage(url.getFile());
                } catch (IOException e) {
                    e.printStackTrace();
                    image = null;
                }
                break;
        }

        if (image != null && !image.isError()) {
            this.setImage(image);
        } else {
            return false;
        }
        return true;
    }

}

/*
 * Imports a TMLv2 XML document into the supplied CaveFile as a background JavaFX task. The caller
 * must set caveFile first; call reads its input stream, parses it as XML and fills that same
 * CaveFile in place. A first XPath pass creates one SurveyData per ArianeDS ID. A second pass
 * queries each ID's child elements, copies them into that record, and reports progress and honours
 * cancellation along the way. XML, I/O, XPath and parser-setup failures are logged, shown in an
 * error box and rethrown as FileFormatErrorException.
 */
package com.garribex.cavelib.task;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.Constant;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.exceptions.FileFormatErrorException;
import com.garribex.types.tools.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Task;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * @class TMLv2ImportTask
 *
 * @brief Loads TMLv2 file in memory for editing.
 */
public class TMLv2ImportTask extends Task<Void> {

    /**
     * Target of the import; it must be non-null with its inStream open before the task runs, since
     * call dereferences both without checks.
     */
    private CaveFile caveFile;

    public CaveFile getCaveFile() {
        return caveFile;
    }

    public void setCaveFile(CaveFile caveFile) {
        this.caveFile = caveFile;
    }

    /**
     * Returns null both on completion and on cancellation; the only result is the state written
     * into caveFile.
     */
    @Override
    protected Void call() throws Exception {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        try {
            // Do not resolve external entities or DTDs from the imported file
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            builderFactory.setExpandEntityReferences(false);

            DocumentBuilder builder = builderFactory.newDocumentBuilder();

            // The whole stream is read into a string and re-encoded with the platform default
            // charset before parsing, so the input is held in memory twice.
            String xml = Utils.convertStreamToString(caveFile.inStream);

            Document document = builder.parse(new ByteArrayInputStream(xml.getBytes()));
            XPath xPath = XPathFactory.newInstance().newXPath();

            // The name is replaced if a nomtopo element is found, while the unit stays feet for
            // every import.
            caveFile.setCaveName("Imported");
            caveFile.setUnit(Constant.FEETUNIT.getSymbol());

            String expression = "/DataSetTopo/ArianeDS/ID";
            // Each ID element yields one record, in document order; a repeated ID yields two
            // records, and each of them later matches both elements.
            NodeList nodelist = (NodeList) xPath.compile(expression).evaluate(document, XPathConstants.NODESET);

            for (int i = 0; i < nodelist.getLength(); i++) {
                SurveyData surveyData = new SurveyData();
                // A non-numeric ID throws NumberFormatException, which is not in the catch list
                // below, so it propagates out of call.
                surveyData.setID(Integer.parseInt(nodelist.item(i).getTextContent()));
                surveyData.setProfileType("VERTICAL");
                caveFile.getSurveyData().add(surveyData);
            }

            int counter = 0;
            int max = caveFile.getSurveyData().size();

            // An empty result is treated as a format error before any record is filled.
            if (max == 0)
            {
                throw new FileFormatErrorException();
            }
            // Above 50 records a warning is shown first, because the loop below runs one absolute
            // XPath query per record over the whole document.
            if (max > 50)
            {
                CaveFile.WarningBox.show("This file is from Ariane v2. Its import is slow. Once open save the file so it will open faster next time.", "SLOW OPERATION", null);
            }

            for (SurveyData data : caveFile.getSurveyData()) {
                counter++;

                // Progress and cancellation are checked only on every tenth record. With 35
                // records the bar moves at 10, 20 and 30, and a cancel is only seen at those
                // points, leaving the records already filled in caveFile.
                if(counter % 10 == 0) {
                    updateProgress(counter, max);
                    if (isCancelled()) {
                        return null;
                    }
                }

                expression = "/DataSetTopo/ArianeDS[ID=" + data.getID() + "]/*";
                NodeList nodelistID = (NodeList) xPath.compile(expression).evaluate(document, XPathConstants.NODESET);

                if (nodelistID != null) {

                    for (int i = 0; i < nodelistID.getLength(); i++) {
                        Node node = nodelistID.item(i);

                        String nodeName = nodelistID.item(i).getNodeName();
                        // Takes the value of the first child node, or an empty string when the
                        // element has no children or its first child has no value, such as a
                        // nested element.
                        String value = node.getChildNodes().getLength() != 0 && node.getChildNodes().item(0).getNodeValue() != null ? node.getChildNodes().item(0).getNodeValue() : "";

                        // Names are matched case-sensitively, and any name not listed is ignored.
                        switch (nodeName) {
                            case "nomtopo":
                                caveFile.setCaveName(value);
                                break;
                            case "nomsegment":
                                data.setName(value);
                                break;
                            case "comesfrom":
                                data.setFromID(Integer.parseInt(value));
                                break;
                            case "goesto":
                                data.setClosureToID(Integer.parseInt(value));
                                break;
                            case "nomsection":
                                data.setSection(value);
                                break;
                            case "typesegment":
                                data.setType(value);
                                break;
                            case "nomexplorateur":
                                data.setExplorer(value);
                                break;
                            case "datexplo":
                                // The value must be an ISO date-time with a time part; only its
                                // date portion is kept, stored as yyyy-MM-dd text.
                                LocalDate date = LocalDate.parse(value, DateTimeFormatter.ISO_DATE_TIME);
                                data.setDate(date.toString());
                                break;
                            case "colorsection":
                                // Rewrites "#FF" as "0x", e.g. "#FF00AA33" becomes "0x00AA33",
                                // dropping the FF byte.
                                data.setColor(value.replace("#FF", "0x"));
                                break;
                            case "taille":
                                data.setLength(Double.parseDouble(value));
                                break;
                            case "direction":
                                data.setAzimut(Double.parseDouble(value));
                                break;
                            case "Inclination":
                                data.setInclination(Double.parseDouble(value));
                                break;
                            case "depthout":
                                data.setDepth(Double.parseDouble(value));
                                break;
                            case "depthin":
                                data.setDepthIn(Double.parseDouble(value));
                                break;
                            case "GPSLong":
                                data.setLongitude(Double.parseDouble(value));
                                break;
                            case "GPSLat":
                                data.setLatitude(Double.parseDouble(value));
                                break;
                            case "Comment":
                                data.setComment(value);
                                break;
                            case "Reverse":
                                // Turns the azimut already read by 180 degrees, e.g. 270 becomes
                                // 90. A direction element that comes later among the children
                                // overwrites the result.
                                if (Boolean.parseBoolean(value)) {
                                    data.setAzimut((data.getAzimut() + 180) % 360);
                                }
                            default:
                                break;
                        }
                    }
                }

                // Any record with a defined goesto target is forced to CLOSURE type, overriding a
                // typesegment value read above.
                if (data.getClosureToID() != Constant.NOT_DEFINED)
                    data.setType(TypeShot.CLOSURE.name());
            }
        } catch (SAXException | IOException | XPathExpressionException | ParserConfigurationException e) {
            // Logs the cause, shows error code 2001 to the user, then fails the task with a
            // FileFormatErrorException.
            Logger.getLogger(CaveFile.class.getName()).log(Level.SEVERE, null, e);
            CaveFile.ErrorBox.show("ERROR IMPORTING ARIANE V2", 2001, null);
            throw new FileFormatErrorException();
        }

        return null;
    }
}

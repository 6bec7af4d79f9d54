/*
 * Holds a video file name and a list of station links, each tied to a time offset, and loads them
 * from XML through JAXB. After loadLinkedVideo builds the object, getNextStation and
 * getPreviousStation find the link at or after, or at or before, a playback time by comparing each
 * link's duration to that time in seconds.
 */
package com.garribex.linkedvideo;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;

import javafx.util.Duration;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

@XmlRootElement(namespace = "GarriBex.LinkedVideo")
public class LinkedVideo {

    /**
     * Marked transient so that JAXB binds this value through the public getter and setter pair
     * instead of the field.
     */
    @XmlTransient
    private String videoFileName;

    @XmlTransient
    private ArrayList<StationTimeLink> stationTimeLinks = new ArrayList<>();

    public LinkedVideo(String videoFileName) {
        this.videoFileName = videoFileName ;
    }

    public LinkedVideo() {}

    /**
     * On any read, parse or binding error, the stack trace is printed and the empty instance made
     * above is returned, with no file name and no links.
     */
    public static LinkedVideo loadLinkedVideo(String sourceFile) {
        LinkedVideo linkedVideo = new LinkedVideo();
        try (FileInputStream theFile = new FileInputStream(sourceFile)) {

            JAXBContext context = JAXBContext.newInstance(LinkedVideo.class);
            Unmarshaller um = context.createUnmarshaller();
            // Parse without DTDs or external entities
            XMLInputFactory xif = XMLInputFactory.newFactory();
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader reader = xif.createXMLStreamReader(theFile);
            linkedVideo = (LinkedVideo) um.unmarshal(reader);
        } catch (JAXBException | IOException | XMLStreamException e) {
            e.printStackTrace();
        }
        return linkedVideo;
    }

    public String getVideoFileName() {
        return videoFileName;
    }

    public void setVideoFileName(String videoFileName) {
        this.videoFileName = videoFileName;
    }

    @XmlElementWrapper(name = "Links")
    @XmlElement(name = "TimeLink")
    public ArrayList<StationTimeLink> getStationTimeLinks() {
        return stationTimeLinks;
    }

    public void setStationTimeLinks(ArrayList<StationTimeLink> stationTimeLinks) {
        this.stationTimeLinks = stationTimeLinks;
    }

    /**
     * Sorts by duration ascending and takes the first link at or after the time. With links at 10,
     * 30 and 60 and a time of 25 s, this gives 30, and a time of exactly 30 s also gives 30. Past
     * the last link it returns null.
     */
    public StationTimeLink getNextStation(Duration time) {
        return getStationTimeLinks().stream()
                .sorted(Comparator.comparing(StationTimeLink::getDuration))
                .filter(tl -> tl.getDuration() >= time.toSeconds()).findFirst().orElse(null);
    }

    /**
     * Mirrors getNextStation with a descending sort and an at-or-before test, so 25 s gives 10 and
     * 5 s gives null.
     */
    public StationTimeLink getPreviousStation(Duration time) {
        return getStationTimeLinks().stream()
                .sorted(Comparator.comparing(StationTimeLink::getDuration).reversed())
                .filter(tl -> tl.getDuration() <= time.toSeconds()).findFirst().orElse(null);
    }


}

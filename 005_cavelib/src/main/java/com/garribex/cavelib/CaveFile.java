/*
 * Loads, merges and writes cave survey data, working on the shot list, cartography elements,
 * profiles, corridors and geolocation arrays that CaveFile inherits from Cave3D. TML files pass
 * through JAXB, and their tag names are rewritten by the XMLAbbreviation tables on the way in and
 * out. TRO and DAT text files are parsed into SegmentImport rows, turned into stations one section
 * at a time, and then joined by consolidateCompassDAT. KML and SVG exports build DOM trees, while
 * DAT, MAK, CSV and OBJ are written as text. SRV, WPJ and live TML imports run through task
 * objects, which are either held in fields set by the init methods or passed in.
 */
package com.garribex.cavelib;

import com.garribex.cavelib.SRVImport.SRV_WPJ;
import com.garribex.cavelib.aggregator.Aggregation;
import com.garribex.cavelib.carto.CaveCarto;
import com.garribex.cavelib.carto.Constraint;
import com.garribex.cavelib.carto.ElementType;
import com.garribex.cavelib.carto.HermiteSplineWithTangent;
import com.garribex.cavelib.carto.Layer;
import com.garribex.cavelib.carto.OverlayRectangle;
import com.garribex.cavelib.component.LineColored;
import com.garribex.cavelib.component.Station;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.Corridor;
import com.garribex.cavelib.component.corridor.PointWithNormal;
import com.garribex.cavelib.component.corridor.Profile;
import com.garribex.cavelib.component.corridor.ProfileShape;
import com.garribex.cavelib.component.corridor.ProfileType;
import com.garribex.cavelib.component.corridor.RadiusVector;
import com.garribex.cavelib.component.corridor.TriangleIndices;
import com.garribex.cavelib.task.SRVImportTask;
import com.garribex.cavelib.task.TMLLiveImportTask;
import com.garribex.cavelib.task.TMLv2ImportTask;
import com.garribex.cavelib.utils.GeoUTMConverter;
import com.garribex.types.LineType;
import com.garribex.types.Location;
import com.garribex.types.tools.Profiling;
import com.garribex.types.tools.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;
import javafx.geometry.BoundingBox;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Keeps little state of its own beyond the import tasks and the aggregation flag. The shot list,
 * elements, layers, profiles, corridors, fastData and stationGeolocation used below are all
 * inherited.
 */
public final class CaveFile extends Cave3D {

    public String url;

    public boolean isDisplayed;

    public InputStream inStream;

    /**
     * Each task field stays null until its init method creates it. The getters, loadWPJFile and
     * setDefaultWallImportParameter read these fields without a null check.
     */
    private TMLLiveImportTask importTMLFileTask;
    private SRVImportTask importSRVFilesTask;
    /**
     * This is a boxed Boolean, and XmlTransient keeps it out of the JAXB mapping. The no-arg
     * constructor and copyValues set it to false. The copy constructor takes the original's value.
     */
    @XmlTransient
    private Boolean aggregation;
    private TMLv2ImportTask importTMLv2FileTask;

    /**
     * Sets aggregation to false so that isAggregation on a new object returns false rather than
     * the null an unset Boolean field holds.
     */
    public CaveFile() {
        super();
        this.setAggregation(false);

    }

    /**
     * Makes a shallow copy. listLoop and comeFromStationMap are assigned directly, so the copy and
     * the original share those objects. Only survey data, unit, magnetic azimuth flag, loop list,
     * corrections, come-from map and aggregation are taken. Cave name, geocoding and cartography
     * are not copied.
     */
    public CaveFile(CaveFile original) {
        setSurveyData(original.getSurveyData());
        setUnit(original.getUnit());
        setUseMagneticAzimuth(original.getUseMagneticAzimuth());
        listLoop = original.listLoop;
        setListCorrection(original.getListCorrection());
        comeFromStationMap = original.comeFromStationMap;
        aggregation = original.aggregation;
    }

    public TMLv2ImportTask getImportTMLv2FileTask() {
        return importTMLv2FileTask;
    }

    public void setImportTMLv2FileTask(TMLv2ImportTask importTMLv2FileTask) {
        this.importTMLv2FileTask = importTMLv2FileTask;
    }

    /**
     * Returned as Task<Void>. It is null until initTaskImportTMLLiveFile runs, and each later call
     * to that method replaces it.
     */
    public Task<Void> getImportTMLFileTask() {
        return importTMLFileTask;
    }

    public SRVImportTask getImportSRVFilesTask() {
        return importSRVFilesTask;
    }

    public Boolean isAggregation() {
        return aggregation;
    }

    public void setAggregation(Boolean aggregation) {
        this.aggregation = aggregation;
    }

    /**
     * Writes the survey as JAXB XML into outputStream and leaves the stream open for the caller.
     * With filtered set, it writes makeFilteredCopy(bitSet) instead of this object. With shorten
     * set, the XML is first built in memory so that shortenXML can strip indentation and swap tag
     * names before anything reaches outputStream. Any JAXB or buffering failure is logged at
     * SEVERE and returns false.
     */
    public boolean saveTMLFile(OutputStream outputStream, boolean shorten, boolean filtered, BitSet bitSet) {
        if (shorten) {
            // The buffer holds the whole document because shortenXML works by string replacement
            // over the complete text.
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // A new JAXBContext for CaveCarto is built on every save, so only what that
                // mapping covers is written.
                JAXBContext context = JAXBContext.newInstance(CaveCarto.class);
                Marshaller m = context.createMarshaller();
                // Formatted output indents nested elements. That indentation is what shortenXML
                // later strips by deleting every run of four spaces.
                m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
                if (filtered) {
                    m.marshal(makeFilteredCopy(bitSet), out);
                } else {
                    m.marshal(this, out);
                }
                shortenXML(new ByteArrayInputStream(out.toByteArray()), outputStream);

            } catch (JAXBException | IOException ex) {
                Logger.getLogger(CaveFile.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        } else {
            // This path streams straight into outputStream, so a failure part-way can leave
            // partial XML already written.
            try {
                JAXBContext context = JAXBContext.newInstance(CaveCarto.class);
                Marshaller m = context.createMarshaller();
                m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
                if (filtered) {
                    m.marshal(makeFilteredCopy(bitSet), outputStream);
                } else {
                    m.marshal(this, outputStream);
                }

            } catch (JAXBException ex) {
                Logger.getLogger(CaveFile.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        }
        return true;
    }

    /**
     * Abbreviates tag names by plain text replacement. First every run of four spaces is deleted,
     * including runs inside text values. Then, for each XMLAbbreviation entry, the exact forms
     * <Full> and </Full> become <Short> and </Short>. Tags with attributes and self-closing tags
     * do not match and stay as they are. Example: <Longitude>12.5</Longitude> becomes
     * <LGT>12.5</LGT>.
     */
    private void shortenXML(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Profiling calls run only when the PROFILING_CAVELIB switch is on. The clock name ties
        // the start call to the end call.
        if (com.garribex.types.Constant.PROFILING_CAVELIB) {
            Profiling.startClock("shortenXML");
        }
        // The text lives in a field of an anonymous object because a lambda can only capture
        // effectively final locals, while forEach below has to reassign the string.
        var ref = new Object() {
            String entireFileText = Utils.convertStreamToString(inputStream).replace("    ", "");
        };

        // Entries are applied in list order. Each replacement includes the angle brackets, so
        // <Azimut> never matches inside <profileAzimut>, and <Depth> never matches inside
        // <DepthIn>.
        XMLAbbreviation.listAbbreviations.forEach(abr -> {
            ref.entireFileText
                    = ref.entireFileText.replace("<" + abr.getFull() + ">", "<" + abr.getAbreviated() + ">")
                            .replace("</" + abr.getFull() + ">", "</" + abr.getAbreviated() + ">");
        });
        // getBytes() with no argument encodes the text with the platform default charset.
        outputStream.write(ref.entireFileText.getBytes());
        if (com.garribex.types.Constant.PROFILING_CAVELIB) {
            Profiling.getClock("shortenXML", "End");
        }
    }

    /**
     * Prepares stored TML text for unmarshalling. With expand set, every short tag is turned back
     * into its full name, which reverses shortenXML. Without it, the text must already use full
     * names. The listUpdates renames then run in every case. For example, <CaveName>X</CaveName>
     * becomes <caveName>X</caveName>.
     */
    private void processInXML(InputStream inputStream, OutputStream outputStream, boolean expand) throws IOException {
        if (com.garribex.types.Constant.PROFILING_CAVELIB) {
            Profiling.startClock("expandXML");
        }

        var ref = new Object() {
            String entireFileText = Utils.convertStreamToString(inputStream);
        };
        // Expansion is literal and case-sensitive, so <D> becomes <Down> but <d> is left alone.
        // Any short name used as ordinary text between other tags is not touched, because the
        // brackets must match exactly.
        if (expand) {
            XMLAbbreviation.listAbbreviations.forEach(abr -> {
                ref.entireFileText
                        = ref.entireFileText.replace("<" + abr.getAbreviated() + ">", "<" + abr.getFull() + ">")
                                .replace("</" + abr.getAbreviated() + ">", "</" + abr.getFull() + ">");
            });
        }
        // Runs after expansion, so full names produced above can also be renamed. None of the
        // listUpdates names appear in the abbreviation list on either side, so the two passes
        // never rewrite each other's output.
        XMLAbbreviation.listUpdates.forEach(abr -> {
            ref.entireFileText
                    = ref.entireFileText.replace("<" + abr.getFull() + ">", "<" + abr.getAbreviated() + ">")
                            .replace("</" + abr.getFull() + ">", "</" + abr.getAbreviated() + ">");
        });

        outputStream.write(ref.entireFileText.getBytes());
        if (com.garribex.types.Constant.PROFILING_CAVELIB) {
            Profiling.getClock("expandXML", "End");
        }
    }

    /**
     * Each call builds a fresh task bound to this file, so getImportTMLFileTask returns the newest
     * one afterwards.
     */
    public void initTaskImportTMLLiveFile() {
        importTMLFileTask = new TMLLiveImportTask();
        importTMLFileTask.setCaveFile(this);
    }

    /**
     * Same pattern for the version 2 TML import. The earlier importTMLv2FileTask object is
     * dropped.
     */
    public void initTaskImportTMLFileV2() {
        importTMLv2FileTask = new TMLv2ImportTask();
        importTMLv2FileTask.setCaveFile(this);
    }

    /**
     * A null fileList skips setFileList, so the list can be supplied later, as loadWPJFile does.
     */
    public void initTaskImportSRVFiles(List<File> fileList) {
        importSRVFilesTask = new SRVImportTask();
        importSRVFilesTask.setCaveFile(this);
        if (fileList != null) {
            importSRVFilesTask.setFileList(fileList);
        }
    }

    /**
     * Pulls the unmarshalled CaveCarto's description, unit, name, geocoding, every element list,
     * layers, constraints, overlays, annotations, linked surfaces, survey data and start elevation
     * into this object through setters. setConstraints resolves to the override below, so each
     * constraint is also pointed back at this file. Aggregation is reset because XmlTransient
     * keeps it out of the file.
     */
    private void copyValues(CaveCarto cavefile) {
        setDescription(cavefile.getDescription());
        setUnit(cavefile.getUnit());
        setCaveName(cavefile.getCaveName());
        setGeoCoding(cavefile.getGeoCoding());

        setLineElements(cavefile.getLineElements());
        setRectangleElements(cavefile.getRectangleElements());
        setPageRectangles(cavefile.getPageRectangles());
        setEllipseElements(cavefile.getEllipseElements());
        setSplineElements(cavefile.getSplineElements());
        setLayerList(cavefile.getLayerList());
        setConstraints(cavefile.getConstraints());
        setOverlayElements(cavefile.getOverlayElements());
        setListAnnotation(cavefile.getListAnnotation());
        setLinkedSurfaceElements(cavefile.getLinkedSurfaceElements());
        setSurveyData(cavefile.getSurveyData());
        setUseMagneticAzimuth(cavefile.getUseMagneticAzimuth());
        setFirstStartAbsoluteElevation(cavefile.getFirstStartAbsoluteElevation());
        this.aggregation = false;
    }

    /**
     * Replaces this file's content with the TML stream. processInXML prepares the text, which is
     * unmarshalled as CaveCarto and copied in; then the shot list is repaired in a fixed order.
     * setClosureCompatibility must run before removeInvalidClosure, so that shots carrying only a
     * ClosureToID are typed CLOSURE and checked as well. validateTypeShot then turns unknown types
     * into REAL. Finally, empty radius collections get default walls before fakeZero shapes are
     * zeroed.
     */
    public void loadTMLFile(InputStream inputStream, boolean useExpand) throws JAXBException, IOException {
        JAXBContext context = JAXBContext.newInstance(CaveCarto.class);
        Unmarshaller um = context.createUnmarshaller();

        // The input is held in memory twice: once as the rewritten text and once as the byte array
        // handed to the unmarshaller.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        processInXML(inputStream, out, useExpand);

        CaveCarto cavefile = (CaveCarto) um.unmarshal(new ByteArrayInputStream(out.toByteArray()));
        // The current list is emptied before copyValues hands over the loaded list.
        getSurveyData().clear();
        copyValues(cavefile);
        setLineTypeDefault();
        setClosureCompatibility();
        removeInvalidClosure();
        validateTypeShot();
        setWallIfAllEmpty();
        setWallsToRealZero();
    }

    /**
     * A type string that is not exactly a TypeShot constant name, such as a misspelt or lower-case
     * value, makes valueOf throw IllegalArgumentException, and the shot becomes REAL.
     */
    private void validateTypeShot() {
        getSurveyData().stream().forEach(s -> {
            try {
                TypeShot.valueOf(s.getType());
            } catch (IllegalArgumentException ex) {
                s.setType(TypeShot.REAL.name());
            }
        });
    }

    /**
     * Three passes drop CLOSURE shots that close onto their own origin, whose ClosureToID names no
     * shot, or whose FromID names no shot. Example: a closure with FromID 4 and ClosureToID 4 goes
     * in the first pass. A closure with ClosureToID 99, when no shot has ID 99, goes in the
     * second.
     */
    private void removeInvalidClosure() {
        getSurveyData().removeIf(s -> s.getType().equals(TypeShot.CLOSURE.name()) && s.getClosureToID() == s.getFromID());
        getSurveyData().removeIf(s -> s.getType().equals(TypeShot.CLOSURE.name()) && getSurveyData().stream().noneMatch(d -> d.getID() == s.getClosureToID()));
        getSurveyData().removeIf(s -> s.getType().equals(TypeShot.CLOSURE.name()) && getSurveyData().stream().noneMatch(d -> d.getID() == s.getFromID()));
    }

    /**
     * Elements whose style has a null line type are given STANDARD. Elements that already have a
     * line type keep it.
     */
    private void setLineTypeDefault() {
        getElements().stream().filter(element -> element.getStyle().getLineType() == null)
                .forEach(element -> element.getStyle().setLineType(LineType.STANDARD.name()));
    }

    /**
     * Does a two-level lookup. First it looks for a non-START shot with this name in this section,
     * comparing the section without tags. If there is none, it looks for any shot with this name,
     * in any section and of any type. It returns the first match in list order, or
     * STATION_NOTFOUND. Example: if A3 is absent from section S2 but present in S1, asking with S2
     * returns the S1 shot's ID.
     */
    private int getIDFromNamedStationEvery(String name, String sectionName) {
        List<SurveyData> idSegto = getSurveyData().stream()
                .filter((SurveyData s) -> s.getName().equals(name) && s.getSectionNoTags().equals(sectionName) && !s.getType().equals(TypeShot.START.name()))
                .collect(Collectors.toList());
        if (idSegto.isEmpty()) {
            List<SurveyData> IDSegtoevery = getSurveyData().stream()
                    .filter((SurveyData s) -> s.getName().equals(name))
                    .collect(Collectors.toList());
            if (IDSegtoevery.isEmpty()) {
                return Constant.STATION_NOTFOUND;
            }
            return IDSegtoevery.get(0).getID();
        } else {
            return idSegto.get(0).getID();
        }
    }

    /**
     * Returns the first shot with this name in any section, or STATION_NOTFOUND. The TRO loader
     * resolves names this way, so equal names in different sections are treated as one station.
     */
    private int getIDFromNamedStation(String name) {
        return getSurveyData().stream().filter((SurveyData s) -> s.getName().equals(name)).mapToInt(SurveyData::getID).findFirst().orElse(Constant.STATION_NOTFOUND);
    }

    /**
     * Same lookup, limited to the section returned by getSectionNoTags. The DAT loader uses it, so
     * equal names in different sections stay separate until consolidateCompassDAT joins them.
     */
    private int getIDFromNamedStation(String name, String nameSection) {
        return getSurveyData().stream().filter((SurveyData s) -> s.getName().equals(name) && s.getSectionNoTags().equals(nameSection)).mapToInt(SurveyData::getID).findFirst().orElse(Constant.STATION_NOTFOUND);
    }

    /**
     * Reads a TRO text file into SegmentImport rows, adds stations section by section, and then
     * joins duplicated starts with consolidateCompassDAT. The first five lines are skipped, the
     * sixth is the first line examined, and reading stops at the first line containing
     * [Configuration. Unlike loadDATFile, station names are looked up without regard to section,
     * and nothing is cleared beforehand.
     */
    public void loadTROFile(File theFile) throws IOException {
        ArrayList<SegmentImport> listsegimport = new ArrayList<>();
        // The cave name is overwritten with this fixed label on every TRO import.
        setCaveName("Import TRO");
        String sectionName = "";
        String colorcode = "";
        // Every row gets today's date; no date is read from the file.
        LocalDate datetime = LocalDate.now();
        boolean usesInclinometer = false;

        try (BufferedReader reader = new BufferedReader(new FileReader(theFile.getPath()))) {
            try {
                String temp;
                // Six reads in a row: the first five lines are discarded and the sixth becomes the
                // first line the loop examines.
                temp = reader.readLine();
                temp = reader.readLine();
                temp = reader.readLine();
                temp = reader.readLine();
                temp = reader.readLine();
                temp = reader.readLine();

                int countsec = 0;
                int countid = 0;
                String formerTo = "";
                while (!temp.contains("[Configuration")) {
                    // A Param line opens a new section named Section1, Section2 and so on. Its
                    // colour is taken from PREDEFINED_COLOR at countsec modulo the array length,
                    // so the first section uses index 1. The fourth space-separated token being
                    // Clino marks inclinations as clinometer angles. The line after Param is
                    // skipped, and the one after that is examined next.
                    if (temp.split(" ")[0].equals("Param")) {
                        countsec++;
                        sectionName = "Section" + countsec;
                        colorcode = Constant.PREDEFINED_COLOR[countsec % Constant.PREDEFINED_COLOR.length];
                        usesInclinometer = temp.split(" ")[3].equals("Clino");
                        temp = reader.readLine();
                        temp = reader.readLine();
                        continue;
                    }
                    // countid is counted but never stored, so rows built here keep Id 0. The later
                    // sort by getId therefore leaves them in reading order, because sorted is
                    // stable on an ordered stream.
                    countid++;

                    // Splitting on single spaces yields an empty string for each extra space.
                    // Dropping those keeps the columns at fixed indexes: from, to, length,
                    // bearing, inclination, left, right, up, down.
                    Object[] parts = new ArrayList(Arrays.asList(temp.split(" "))).stream()
                            .filter((part) -> !part.equals(""))
                            .toArray();

                    SegmentImport seg = new SegmentImport();
                    seg.Survey_name = sectionName;
                    seg.Colorcode = colorcode;
                    seg.Team = "Unknown";
                    seg.From = parts[0].toString();
                    // A blank first column reuses the previous row's To as From.
                    if (seg.From.isBlank()) {
                        seg.From = formerTo;
                    }
                    seg.To = parts[1].toString();
                    formerTo = seg.To;
                    seg.Survey_date = datetime;

                    seg.usesInclination = usesInclinometer;
                    // Each numeric column falls back to 0 when its text does not parse or the
                    // column is missing. ArrayIndexOutOfBoundsException is also caught here as an
                    // Exception.
                    try {
                        seg.Length = Double.parseDouble(parts[2].toString());
                    } catch (Exception ex) {
                        seg.Length = 0;
                    }
                    try {
                        seg.Bearing = Double.parseDouble(parts[3].toString());
                    } catch (Exception ex) {
                        seg.Bearing = 0.0;
                    }
                    try {
                        // With Clino the value is kept as read. Otherwise its sign is flipped, and
                        // that flipped value is later passed, unchanged, in the same argument slot
                        // that holds the computed depth in the Clino case.
                        if (usesInclinometer) {
                            seg.Inc = Double.parseDouble(parts[4].toString());
                        } else {
                            seg.Inc = -Double.parseDouble(parts[4].toString());
                        }
                    } catch (Exception ex) {
                        seg.Inc = 0.0;
                    }

                    try {
                        seg.Left = Double.parseDouble(parts[5].toString());
                    } catch (Exception ex) {
                        seg.Left = 0.0;
                    }
                    try {
                        seg.Right = Double.parseDouble(parts[6].toString());
                    } catch (Exception ex) {
                        seg.Right = 0.0;
                    }
                    try {
                        seg.Up = Double.parseDouble(parts[7].toString());
                    } catch (Exception ex) {
                        seg.Up = 0.0;
                    }
                    try {
                        seg.Down = Double.parseDouble(parts[8].toString());
                    } catch (Exception ex) {
                        seg.Down = 0.0;
                    }

                    listsegimport.add(seg);
                    // A single empty line after a row is skipped before the next check.
                    temp = reader.readLine();
                    if (temp.equals("")) {
                        temp = reader.readLine();
                    }
                }
            } finally {
                reader.close();
            }

            // Groups rows by section name in order of first appearance, and sorts each group by
            // Id. Sections are added one after another, so later sections can attach to stations
            // created by earlier ones.
            listsegimport.stream()
                    .map(seg -> seg.Survey_name)
                    .distinct()
                    .map(item -> listsegimport.stream().filter(seg -> seg.Survey_name.equals(item))
                            .sorted(Comparator.comparing(SegmentImport::getId))
                            .collect(Collectors.toList()))
                    .forEach(listsegimportsection -> {

                        // Chooses the walking direction. If the first row's From already exists,
                        // the section is walked forward. Otherwise, if the last row's To exists,
                        // it is walked backward from the end. If neither exists, as for the first
                        // section of an empty survey, it stays forward and a START is created.
                        SegmentImport itemsection;
                        boolean orderin = true;
                        itemsection = listsegimportsection.get(0);
                        if (getIDFromNamedStationEvery(itemsection.From, itemsection.Survey_name) != Constant.STATION_NOTFOUND) {
                            orderin = true;
                        } else {
                            itemsection = listsegimportsection.get(listsegimportsection.size() - 1);
                            if (getIDFromNamedStationEvery(itemsection.To, itemsection.Survey_name) != Constant.STATION_NOTFOUND) {
                                orderin = false;
                            }
                        }

                        if (orderin) {
                            for (SegmentImport t : listsegimportsection) {
                                itemsection = t;
                                // In the forward walk, each row's colour is replaced by BLUE
                                // before any station is added, so the section colour picked while
                                // reading is not used in this branch.
                                itemsection.Colorcode = "BLUE";
                                // Neither end is known yet, so a START shot is created at From
                                // with zero measurements and no FromID. It becomes the anchor that
                                // the following case builds on.
                                if (getIDFromNamedStation(itemsection.From) == Constant.STATION_NOTFOUND && getIDFromNamedStation(itemsection.To) == Constant.STATION_NOTFOUND) {
                                    addStation(itemsection.Survey_name,
                                            itemsection.Team,
                                            itemsection.Survey_date,
                                            itemsection.From,
                                            0.0,
                                            0.0,
                                            0.0,
                                            0.0,
                                            Constant.NOT_DEFINED,
                                            Constant.NOT_DEFINED,
                                            TypeShot.START.name(),
                                            Color.valueOf(itemsection.Colorcode),
                                            0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                                            itemsection.Comment, ProfileType.VERTICAL.name(), false);
                                }
                                // Both ends are already known, so the row closes a loop. A REAL
                                // shot named To plus an asterisk is added from From, and
                                // addClosing receives that new shot together with the existing To
                                // ID and the To name.
                                if (getIDFromNamedStation(itemsection.From) != Constant.STATION_NOTFOUND && getIDFromNamedStation(itemsection.To) != Constant.STATION_NOTFOUND) {
                                    addClosing(addStation(itemsection.Survey_name,
                                            itemsection.Team,
                                            itemsection.Survey_date,
                                            itemsection.To + "*",
                                            itemsection.Bearing,
                                            itemsection.Length,
                                            -1.0,
                                            itemsection.usesInclination ? Utils.roundTo1Decimal(findByID(getIDFromNamedStation(itemsection.From)).getDepth() - Math.sin(((itemsection.Inc * 2.0) / 360.0) * Math.PI) * itemsection.Length)
                                            : 
                                            itemsection.Inc,
                                            getIDFromNamedStation(itemsection.From),
                                            Constant.NOT_DEFINED,
                                            TypeShot.REAL.name(),
                                            Color.valueOf(itemsection.Colorcode),
                                            0.0, 0.0, itemsection.Up, itemsection.Down, itemsection.Left, itemsection.Right, itemsection.Comment, ProfileType.VERTICAL.name(), false), getIDFromNamedStation(itemsection.To), itemsection.To);
                                } else {
                                    // Only From is known, so To is added as a REAL shot from From.
                                    // With clinometer data, the depth is From's depth minus
                                    // sin(Inc)·Length, rounded to one decimal, where Inc·2π/360
                                    // converts degrees to radians. Example: From at 10.0, Inc 30,
                                    // Length 4 gives 10.0 − 0.5·4 = 8.0.
                                    if (getIDFromNamedStation(itemsection.From) != Constant.STATION_NOTFOUND) {

                                        addStation(itemsection.Survey_name,
                                                itemsection.Team,
                                                itemsection.Survey_date,
                                                itemsection.To,
                                                itemsection.Bearing,
                                                itemsection.Length,
                                                -1.0,
                                                itemsection.usesInclination ? Utils.roundTo1Decimal(findByID(getIDFromNamedStation(itemsection.From)).getDepth() - Math.sin(((itemsection.Inc * 2.0) / 360.0) * Math.PI) * itemsection.Length)
                                                : 
                                                itemsection.Inc,
                                                getIDFromNamedStation(itemsection.From),
                                                Constant.NOT_DEFINED,
                                                TypeShot.REAL.name(),
                                                Color.valueOf(itemsection.Colorcode),
                                                0.0, 0.0, itemsection.Up, itemsection.Down, itemsection.Left, itemsection.Right,
                                                itemsection.Comment, ProfileType.VERTICAL.name(), false);
                                    } else {
                                        // Only To is known, so the row is added in reverse: From
                                        // is created off To with the bearing turned by 180 modulo
                                        // 360 (300 becomes 120). The sine uses −Inc, so To at 8.0
                                        // with Inc 30 and Length 4 places From at 8.0 + 2 = 10.0.
                                        addStation(itemsection.Survey_name,
                                                itemsection.Team,
                                                itemsection.Survey_date,
                                                itemsection.From,
                                                (itemsection.Bearing + 180.0) % 360.0,
                                                itemsection.Length,
                                                -1.0,
                                                itemsection.usesInclination ? Utils.roundTo1Decimal(findByID(getIDFromNamedStation(itemsection.To)).getDepth() - Math.sin(((-itemsection.Inc * 2.0) / 360.0) * Math.PI) * itemsection.Length)
                                                : 
                                                itemsection.Inc,
                                                getIDFromNamedStation(itemsection.To),
                                                Constant.NOT_DEFINED,
                                                TypeShot.REAL.name(),
                                                Color.valueOf(itemsection.Colorcode),
                                                0.0, 0.0, itemsection.Up, itemsection.Down, itemsection.Left, itemsection.Right,
                                                itemsection.Comment, ProfileType.VERTICAL.name(), false);
                                    }
                                }
                            }
                        } else {
                            // The backward walk goes from the last row to the first. When neither
                            // end is known it anchors the START at To instead of From. The three
                            // cases below mirror the forward ones, and the section colour is kept.
                            for (int i = listsegimportsection.size() - 1; i >= 0; i--) {
                                itemsection = listsegimportsection.get(i);
                                if (getIDFromNamedStation(itemsection.From) == Constant.STATION_NOTFOUND && getIDFromNamedStation(itemsection.To) == Constant.STATION_NOTFOUND) {
                                    addStation(itemsection.Survey_name,
                                            itemsection.Team,
                                            itemsection.Survey_date,
                                            itemsection.To,
                                            0.0,
                                            0.0,
                                            0.0,
                                            0.0,
                                            Constant.NOT_DEFINED,
                                            Constant.NOT_DEFINED,
                                            TypeShot.START.name(),
                                            Color.valueOf(itemsection.Colorcode),
                                            0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                                            itemsection.Comment, ProfileType.VERTICAL.name(), false);
                                }

                                if (getIDFromNamedStation(itemsection.From) != Constant.STATION_NOTFOUND && getIDFromNamedStation(itemsection.To) != Constant.STATION_NOTFOUND) {
                                    addClosing(addStation(itemsection.Survey_name,
                                            itemsection.Team,
                                            itemsection.Survey_date,
                                            itemsection.To + "*",
                                            itemsection.Bearing,
                                            itemsection.Length,
                                            -1.0,
                                            itemsection.usesInclination ? Utils.roundTo1Decimal(findByID(getIDFromNamedStation(itemsection.From)).getDepth() - Math.sin(((itemsection.Inc * 2.0) / 360.0) * Math.PI) * itemsection.Length)
                                            : 
                                            itemsection.Inc,
                                            getIDFromNamedStation(itemsection.From),
                                            Constant.NOT_DEFINED,
                                            TypeShot.REAL.name(),
                                            Color.valueOf(itemsection.Colorcode),
                                            0.0, 0.0, itemsection.Up, itemsection.Down, itemsection.Left, itemsection.Right, itemsection.Comment, ProfileType.VERTICAL.name(), false), getIDFromNamedStation(itemsection.To), itemsection.To);
                                } else {
                                    if (getIDFromNamedStation(itemsection.From) != Constant.STATION_NOTFOUND) {
                                        addStation(itemsection.Survey_name,
                                                itemsection.Team,
                                                itemsection.Survey_date,
                                                itemsection.To,
                                                itemsection.Bearing,
                                                itemsection.Length,
                                                -1.0,
                                                itemsection.usesInclination ? Utils.roundTo1Decimal(
                                                        findByID(getIDFromNamedStation(itemsection.From)).getDepth() - Math.sin(((itemsection.Inc * 2.0) / 360.0) * Math.PI) * itemsection.Length)
                                                : 
                                                itemsection.Inc,
                                                getIDFromNamedStation(itemsection.From),
                                                Constant.NOT_DEFINED,
                                                TypeShot.REAL.name(),
                                                Color.valueOf(itemsection.Colorcode), 0.0, 0.0, itemsection.Up, itemsection.Down, itemsection.Left, itemsection.Right, itemsection.Comment, ProfileType.VERTICAL.name(), false);
                                    } else {
                                        addStation(itemsection.Survey_name,
                                                itemsection.Team,
                                                itemsection.Survey_date,
                                                itemsection.From,
                                                (itemsection.Bearing + 180.0) % 360.0,
                                                itemsection.Length,
                                                -1.0,
                                                itemsection.usesInclination ? Utils.roundTo1Decimal(findByID(getIDFromNamedStation(itemsection.To)).getDepth() - Math.sin(((-itemsection.Inc * 2.0) / 360.0) * Math.PI) * itemsection.Length)
                                                : 
                                                itemsection.Inc,
                                                getIDFromNamedStation(itemsection.To),
                                                Constant.NOT_DEFINED,
                                                TypeShot.REAL.name(),
                                                Color.valueOf(itemsection.Colorcode), 0.0, 0.0, itemsection.Up, itemsection.Down, itemsection.Left, itemsection.Right, itemsection.Comment, ProfileType.VERTICAL.name(), false);
                                    }
                                }
                            }
                        }

                    });
            // Runs once every section is placed, merging each START that shares its name with an
            // already connected station.
            consolidateCompassDAT();
        }
    }

    /**
     * Reads a text file of survey blocks, each ending at a form-feed line, in the layout
     * exportDATFile writes. Each block supplies a section name, a date, a team line and shot rows.
     * The rows are placed section by section as in loadTROFile, but with section-scoped lookups
     * and always with the sine depth formula. The cave name ends up as the first line of the last
     * block.
     */
    public void loadDATFile(File theFile) throws IOException {
        ArrayList<SegmentImport> listsegimport = new ArrayList<>();
        String colorcode;
        try (BufferedReader reader = new BufferedReader(new FileReader(theFile.getPath()))) {
            try {
                // The outer loop stops at end of file, at an empty line, or at a line starting
                // with character 26, which exportDATFile writes as its very last character.
                StringBuilder temp = new StringBuilder(reader.readLine());
                int countsec = 0;
                int countid = 0;
                while (temp != null && temp.length() > 0 && temp.charAt(0) != (char) 26) {
                    // The colour index is read before countsec is incremented, so the first block
                    // uses PREDEFINED_COLOR[0].
                    colorcode = Constant.PREDEFINED_COLOR[countsec % Constant.PREDEFINED_COLOR.length];
                    countsec++;
                    setCaveName(temp.toString());
                    String section = reader.readLine();
                    if (section != null && !section.isEmpty()) {
                        // Drops the first twelve characters and trims the rest. For the SURVEY
                        // NAME: line written by exportDATFile, this leaves just the section name:
                        // SURVEY NAME: North becomes North.
                        section = section.substring(12).trim();
                    }
                    String[] parts = new String[20];
                    // The date fields are read by position after splitting on single spaces: index
                    // 2 is the month, 3 the day and 4 the year, the same order exportDATFile
                    // writes.
                    temp = new StringBuilder(reader.readLine());//Date
                    if (temp != null) {
                        parts = temp.toString().split(" ");
                    }
                    if (parts.length < 5) {
                        parts[0] = ""; // format error
                    }
                    LocalDate datetime;
                    // With fewer than five fields, or any non-number in those positions, the
                    // exception is logged at INFO and today's date is used.
                    try {
                        datetime = LocalDate.of(Integer.parseInt(parts[4]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
                    } catch (Exception e) {
                        Logger.getLogger(CaveFile.class.getName()).log(Level.INFO, null, e);
                        datetime = LocalDate.now();
                    }

                    // After the date line, one line is skipped, the next is taken as the explorer,
                    // and four more are skipped. exportDATFile writes the team label, the team,
                    // the declination line, a blank line, the column header and another blank line
                    // in that order.
                    reader.readLine();
                    String explorer = reader.readLine();
                    reader.readLine();
                    reader.readLine();
                    reader.readLine();
                    reader.readLine();
                    temp = new StringBuilder(reader.readLine());

                    int countline = 0;
                    // Rows are read until a line equal to a single form feed, or until end of
                    // file.
                    while (temp != null && !temp.toString().equals("\f")) {
                        countline++;
                        // A leading space is added, and each run of 1 to 24 spaces becomes one
                        // semicolon, longest runs first so no run is split into several
                        // separators. Because of the added space the first field is always empty,
                        // which fixes the indexes: 1 from, 2 to, 3 length, 4 bearing, 5
                        // inclination, 6 left, 7 up, 8 down, 9 right. Example: A1, five spaces, A2
                        // becomes ;A1;A2.
                        temp.insert(0, " ");
                        // A run longer than 24 spaces leaves a remainder that becomes a second
                        // semicolon, and so an extra empty field.
                        temp = new StringBuilder(temp.toString().replace("                        ", ";"));//24
                        temp = new StringBuilder(temp.toString().replace("                       ", ";"));//23
                        temp = new StringBuilder(temp.toString().replace("                      ", ";"));//22
                        temp = new StringBuilder(temp.toString().replace("                     ", ";"));//21
                        temp = new StringBuilder(temp.toString().replace("                    ", ";"));//20
                        temp = new StringBuilder(temp.toString().replace("                   ", ";"));//19
                        temp = new StringBuilder(temp.toString().replace("                  ", ";"));//18
                        temp = new StringBuilder(temp.toString().replace("                 ", ";"));//17
                        temp = new StringBuilder(temp.toString().replace("                ", ";"));//16
                        temp = new StringBuilder(temp.toString().replace("               ", ";"));//15
                        temp = new StringBuilder(temp.toString().replace("              ", ";"));//14
                        temp = new StringBuilder(temp.toString().replace("             ", ";"));//13
                        temp = new StringBuilder(temp.toString().replace("            ", ";"));//12
                        temp = new StringBuilder(temp.toString().replace("           ", ";"));//11
                        temp = new StringBuilder(temp.toString().replace("          ", ";"));//10
                        temp = new StringBuilder(temp.toString().replace("         ", ";"));//9
                        temp = new StringBuilder(temp.toString().replace("        ", ";"));//8
                        temp = new StringBuilder(temp.toString().replace("       ", ";"));//7
                        temp = new StringBuilder(temp.toString().replace("      ", ";"));//6
                        temp = new StringBuilder(temp.toString().replace("     ", ";"));//5
                        temp = new StringBuilder(temp.toString().replace("    ", ";"));//4
                        temp = new StringBuilder(temp.toString().replace("   ", ";"));//3
                        temp = new StringBuilder(temp.toString().replace("  ", ";"));//2
                        temp = new StringBuilder(temp.toString().replace(" ", ";"));//1
                        parts = temp.toString().split(";");
                        StringBuilder comment = new StringBuilder();
//Comment
                        if (parts.length >= 11) {
                            // Every field from index 10 on is joined with single spaces into the
                            // comment, which keeps a trailing space.
                            for (int i = 10; i < parts.length; i++) {
                                comment.append(parts[i]).append(" ");
                            }
                        }
                        // Rows with fewer than ten fields, such as blank lines, are skipped. A
                        // non-numeric value in columns 3 to 9 throws NumberFormatException out of
                        // the method.
                        if (parts.length > 9) {

                            // The arguments take left from index 6, right from 9, up from 7 and
                            // down from 8, following the LEFT UP DOWN RIGHT column order.
                            // usesInclination is always true here.
                            listsegimport.add(new SegmentImport(countid, section, colorcode, explorer,
                                    datetime, parts[1], parts[2], Double.parseDouble(parts[3]), Double.parseDouble(parts[4]),
                                    Double.parseDouble(parts[5]), Double.parseDouble(parts[6]), Double.parseDouble(parts[9]),
                                    Double.parseDouble(parts[7]), Double.parseDouble(parts[8]), comment.toString(), true));
                            // countid only grows for accepted rows, so Ids follow file order
                            // across all blocks, and the later sort keeps that order.
                            countid++;
                        }
                        // Optional turns the null that readLine returns at end of file into a null
                        // temp, instead of letting new StringBuilder(null) throw.
                        temp = Optional.ofNullable(reader.readLine()).map(StringBuilder::new).orElse(null);
                    }
                    // The line after the form feed is the next block's first line, which is read
                    // as its cave name.
                    temp = Optional.ofNullable(reader.readLine()).map(StringBuilder::new).orElse(null);
                }
            } finally {
                reader.close();
            }

            listsegimport.stream()
                    .map(seg -> seg.Survey_name)
                    .distinct()
                    .map(item -> listsegimport.stream()
                            .filter(seg -> seg.Survey_name.equals(item))
                            .sorted(Comparator.comparing(SegmentImport::getId))
                            .collect(Collectors.toList()))
                    .forEach(listsegimportsection -> {

                        SegmentImport itemsection;
                        boolean orderin = true;
                        itemsection = listsegimportsection.get(0);
                        // Uses the same direction rule as loadTROFile. The section-spanning
                        // fallback in getIDFromNamedStationEvery lets a block that starts on
                        // another section's station walk forward.
                        if (getIDFromNamedStationEvery(itemsection.From, itemsection.Survey_name) != Constant.STATION_NOTFOUND) {
                            orderin = true;
                        } else {
                            itemsection = listsegimportsection.get(listsegimportsection.size() - 1);
                            if (getIDFromNamedStationEvery(itemsection.To, itemsection.Survey_name) != Constant.STATION_NOTFOUND) {
                                orderin = false;
                            }
                        }

                        if (orderin) {
                            for (SegmentImport t : listsegimportsection) {
                                itemsection = t;
                                // Every lookup here passes the section, so a name that exists only
                                // in another section counts as unknown and gets a new START.
                                // consolidateCompassDAT later merges such starts with their named
                                // twin.
                                if (getIDFromNamedStation(itemsection.From, itemsection.Survey_name) == Constant.STATION_NOTFOUND
                                        && getIDFromNamedStation(itemsection.To, itemsection.Survey_name) == Constant.STATION_NOTFOUND) {
                                    addStation(itemsection.Survey_name,
                                            itemsection.Team,
                                            itemsection.Survey_date,
                                            itemsection.From,
                                            0.0,
                                            0.0,
                                            0.0,
                                            0.0,
                                            Constant.NOT_DEFINED,
                                            Constant.NOT_DEFINED,
                                            TypeShot.START.name(),
                                            Color.valueOf(itemsection.Colorcode),
                                            0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                                            itemsection.Comment,
                                            ProfileType.VERTICAL.name(), false);
                                }
                                if (getIDFromNamedStation(itemsection.From, itemsection.Survey_name) != Constant.STATION_NOTFOUND
                                        && getIDFromNamedStation(itemsection.To, itemsection.Survey_name) != Constant.STATION_NOTFOUND) {
                                    // This is the closing row: a shot named To plus an asterisk is
                                    // made from From and handed to addClosing with To's ID in this
                                    // section. The depth always uses the sine formula, because DAT
                                    // rows are created with usesInclination true.
                                    addClosing(addStation(itemsection.Survey_name,
                                            itemsection.Team,
                                            itemsection.Survey_date,
                                            itemsection.To + "*",
                                            itemsection.Bearing,
                                            itemsection.Length,
                                            -1.0,
                                            Utils.roundTo1Decimal(findByID(getIDFromNamedStation(itemsection.From, itemsection.Survey_name)).getDepth() - Math.sin(((itemsection.Inc * 2.0) / 360.0) * Math.PI) * itemsection.Length),
                                            getIDFromNamedStation(itemsection.From, itemsection.Survey_name),
                                            Constant.NOT_DEFINED,
                                            TypeShot.REAL.name(),
                                            Color.valueOf(itemsection.Colorcode),
                                            0.0, 0.0, itemsection.Up, itemsection.Down, itemsection.Left, itemsection.Right,
                                            itemsection.Comment, ProfileType.VERTICAL.name(), false), getIDFromNamedStation(itemsection.To, itemsection.Survey_name), itemsection.To);
                                } else {
                                    if (getIDFromNamedStation(itemsection.From, itemsection.Survey_name) != Constant.STATION_NOTFOUND) {

                                        addStation(itemsection.Survey_name,
                                                itemsection.Team,
                                                itemsection.Survey_date,
                                                itemsection.To,
                                                itemsection.Bearing,
                                                itemsection.Length,
                                                -1.0,
                                                Utils.roundTo1Decimal(findByID(getIDFromNamedStation(itemsection.From, itemsection.Survey_name)).getDepth() - Math.sin(((itemsection.Inc * 2.0) / 360.0) * Math.PI) * itemsection.Length),
                                                getIDFromNamedStation(itemsection.From, itemsection.Survey_name),
                                                Constant.NOT_DEFINED,
                                                TypeShot.REAL.name(),
                                                Color.valueOf(itemsection.Colorcode),
                                                0.0, 0.0, itemsection.Up, itemsection.Down, itemsection.Left, itemsection.Right, itemsection.Comment, ProfileType.VERTICAL.name(), false);
                                    } else {
                                        // Reverse case: From is created off To, with the bearing
                                        // turned by 180 degrees and the inclination sign flipped
                                        // inside the sine.
                                        addStation(itemsection.Survey_name,
                                                itemsection.Team,
                                                itemsection.Survey_date,
                                                itemsection.From,
                                                (itemsection.Bearing + 180.0) % 360.0,
                                                itemsection.Length,
                                                -1.0,
                                                Utils.roundTo1Decimal(findByID(getIDFromNamedStation(itemsection.To, itemsection.Survey_name)).getDepth() - Math.sin(((-itemsection.Inc * 2.0) / 360.0) * Math.PI) * itemsection.Length),
                                                getIDFromNamedStation(itemsection.To, itemsection.Survey_name),
                                                Constant.NOT_DEFINED,
                                                TypeShot.REAL.name(),
                                                Color.valueOf(itemsection.Colorcode),
                                                0.0, 0.0, itemsection.Up, itemsection.Down, itemsection.Left, itemsection.Right, itemsection.Comment, ProfileType.VERTICAL.name(), false);
                                    }
                                }
                            }
                        } else {
                            // The backward walk mirrors the forward one from the last row and
                            // anchors a new START at To.
                            for (int i = listsegimportsection.size() - 1; i >= 0; i--) {
                                itemsection = listsegimportsection.get(i);
                                if (getIDFromNamedStation(itemsection.From, itemsection.Survey_name) == Constant.STATION_NOTFOUND
                                        && getIDFromNamedStation(itemsection.To, itemsection.Survey_name) == Constant.STATION_NOTFOUND) {
                                    addStation(itemsection.Survey_name,
                                            itemsection.Team,
                                            itemsection.Survey_date,
                                            itemsection.To,
                                            0.0,
                                            0.0,
                                            0.0,
                                            0.0,
                                            Constant.NOT_DEFINED,
                                            Constant.NOT_DEFINED,
                                            TypeShot.START.name(),
                                            Color.valueOf(itemsection.Colorcode),
                                            0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                                            itemsection.Comment, ProfileType.VERTICAL.name(), false);
                                }

                                if (getIDFromNamedStation(itemsection.From, itemsection.Survey_name) != Constant.STATION_NOTFOUND
                                        && getIDFromNamedStation(itemsection.To, itemsection.Survey_name) != Constant.STATION_NOTFOUND) {
                                    addClosing(addStation(itemsection.Survey_name,
                                            itemsection.Team,
                                            itemsection.Survey_date,
                                            itemsection.To + "*",
                                            itemsection.Bearing,
                                            itemsection.Length,
                                            -1.0,
                                            Utils.roundTo1Decimal(findByID(getIDFromNamedStation(itemsection.From, itemsection.Survey_name)).getDepth() - Math.sin(((itemsection.Inc * 2.0) / 360.0) * Math.PI) * itemsection.Length),
                                            getIDFromNamedStation(itemsection.From, itemsection.Survey_name),
                                            Constant.NOT_DEFINED,
                                            TypeShot.REAL.name(),
                                            Color.valueOf(itemsection.Colorcode),
                                            0.0, 0.0, itemsection.Up, itemsection.Down, itemsection.Left, itemsection.Right,
                                            itemsection.Comment, ProfileType.VERTICAL.name(), false), getIDFromNamedStation(itemsection.To, itemsection.Survey_name), itemsection.To);
                                } else {
                                    if (getIDFromNamedStation(itemsection.From, itemsection.Survey_name) != Constant.STATION_NOTFOUND) {
                                        addStation(itemsection.Survey_name,
                                                itemsection.Team,
                                                itemsection.Survey_date,
                                                itemsection.To,
                                                itemsection.Bearing,
                                                itemsection.Length,
                                                -1.0,
                                                Utils.roundTo1Decimal(
                                                        findByID(getIDFromNamedStation(itemsection.From, itemsection.Survey_name)).getDepth() - Math.sin(((itemsection.Inc * 2.0) / 360.0) * Math.PI) * itemsection.Length),
                                                getIDFromNamedStation(itemsection.From, itemsection.Survey_name),
                                                Constant.NOT_DEFINED,
                                                TypeShot.REAL.name(),
                                                Color.valueOf(itemsection.Colorcode),
                                                0.0, 0.0, itemsection.Up, itemsection.Down, itemsection.Left, itemsection.Right,
                                                itemsection.Comment, ProfileType.VERTICAL.name(), false);
                                    } else {
                                        addStation(itemsection.Survey_name,
                                                itemsection.Team,
                                                itemsection.Survey_date,
                                                itemsection.From,
                                                (itemsection.Bearing + 180.0) % 360.0,
                                                itemsection.Length,
                                                -1.0,
                                                Utils.roundTo1Decimal(
                                                        findByID(getIDFromNamedStation(itemsection.To, itemsection.Survey_name)).getDepth() - Math.sin(((-itemsection.Inc * 2.0) / 360.0) * Math.PI) * itemsection.Length),
                                                getIDFromNamedStation(itemsection.To, itemsection.Survey_name),
                                                Constant.NOT_DEFINED,
                                                TypeShot.REAL.name(),
                                                Color.valueOf(itemsection.Colorcode),
                                                0.0, 0.0, itemsection.Up, itemsection.Down, itemsection.Left, itemsection.Right,
                                                itemsection.Comment, ProfileType.VERTICAL.name(), false);
                                    }
                                }

                            }
                        }
                    });
            consolidateCompassDAT();
        }
    }

    /**
     * Adds depthCorrection to a shot and to every shot reachable below it through FromID links,
     * breadth-first. lcorrected records IDs already shifted, so a shot reached twice is shifted
     * only once. Each depth is rounded to two decimals. Example: a correction of 12.5 on a shot at
     * 3.0 whose child is at 5.0 gives 15.5 and 17.5.
     */
    private void correctDATDepthFrom(SurveyData itemreconnect, double depthCorrection) {
        List<SurveyData> lcorrect = new ArrayList<>();
        List<Integer> lcorrected = new ArrayList<>();
        lcorrect.add(itemreconnect);
        while (lcorrect.size() > 0) {
            SurveyData item = lcorrect.get(0);

            // remove(Object) drops the first entry equal to item, which is the head just read, so
            // the list works as a queue.
            lcorrect.remove(item);
            if (!lcorrected.contains(item.getID())) {
                item.setDepth(Utils.roundTo2Decimal(item.getDepth() + depthCorrection));
                lcorrected.add(item.getID());
                List<SurveyData> comefromcor = getSurveyData().stream().filter((SurveyData c) -> (c.getFromID() == item.getID()))
                        .collect(Collectors.toList());
                lcorrect.addAll(comefromcor);
            }
        }

    }

    /**
     * Merges starts that duplicate an existing station. For each START shot, if another shot has
     * the same name and a defined FromID, every shot hanging off the START is re-parented onto the
     * first such twin. The branch is then shifted by the depth difference, and the START is
     * deleted. Example: START A5 at 0 and a surveyed A5 at 12.5 shift the whole branch down by
     * 12.5. A start with no twin stays a start.
     */
    private void consolidateCompassDAT() {
        List<SurveyData> IDStart = getSurveyData().stream().filter((SurveyData s) -> {
            return s.getType().equals(TypeShot.START.name());
        }).collect(Collectors.toList());
        List<SurveyData> todelete = new ArrayList<>();
        IDStart.forEach((SurveyData item) -> {
            List<SurveyData> IDComingfromStart = getSurveyData().stream().filter((SurveyData s) -> {
                return s.getFromID() == item.getID();
            }).collect(Collectors.toList());
            List<SurveyData> IDSameName = getSurveyData().stream().filter((SurveyData s) -> {
                // Shots without a FromID, such as the STARTs the loaders create, are excluded, so
                // two starts with the same name are not merged with each other.
                return s.getID() != item.getID() && s.getName().equals(item.getName()) && s.getFromID() != Constant.NOT_DEFINED;
            }).collect(Collectors.toList());
            if (!IDSameName.isEmpty()) {
                // peek re-parents each child before forEachOrdered shifts it. The shift is the
                // twin's depth minus the START's depth.
                IDComingfromStart.stream().peek((SurveyData itemreconnect) -> {
                    itemreconnect.setFromID(IDSameName.get(0).getID());
                }).forEachOrdered(itemreconnect -> correctDATDepthFrom(itemreconnect, IDSameName.get(0).getDepth() - item.getDepth()));
                todelete.add(item);
            }

        });
        // Deletion waits until every start is handled, because removing inside forEach would
        // change the list while it is being walked.
        getSurveyData().removeAll(todelete);
    }

    /**
     * Reads another TML stream with short tags expanded and hands it to mergeSurvey together with
     * the aggregation and member. Unless keepID is set, IDs are then renumbered to list positions.
     * Closure types are refreshed afterwards, so every shot with a ClosureToID is typed CLOSURE.
     */
    public void mergeTMLFile(InputStream stream, Aggregation aggregation, String member, boolean keepID) throws JAXBException, IOException {
        mergeSurvey(getCaveSurveyFromTMLFile(stream), aggregation, member);
        if (!keepID) {
            compactIDRange();
        }
        setClosureCompatibility();
    }

    /**
     * Renumbers every shot to its position in the list. FromID and ClosureToID are rewritten
     * through an old-to-new map built before any ID changes, because afterwards old and new
     * numbers could no longer be told apart. A reference to an ID not in the list becomes
     * NOT_DEFINED. Example: IDs 5, 9 and 12 become 0, 1 and 2, and a FromID of 9 becomes 1.
     */
    private void compactIDRange() {
        HashMap<Integer, Integer> indexCorrespondance = new HashMap<>();
        getSurveyData().forEach((SurveyData s) -> {
            // indexOf runs once per shot, so each of these passes takes time that grows with the
            // square of the list size.
            indexCorrespondance.put(s.getID(), getSurveyData().indexOf(s));
        });
        getSurveyData().forEach((SurveyData s) -> {
            s.setID(getSurveyData().indexOf(s));
        });
        getSurveyData().forEach((SurveyData s) -> {
            if (s.getFromID() != Constant.NOT_DEFINED) {
                Integer index = indexCorrespondance.get(s.getFromID());
                s.setFromID(index == null ? Constant.NOT_DEFINED : index);
            }
            if (s.getClosureToID() != Constant.NOT_DEFINED) {
                Integer index = indexCorrespondance.get(s.getClosureToID());
                s.setClosureToID(index == null ? Constant.NOT_DEFINED : index);
            }
        });

    }

    /**
     * Marks every shot that has a ClosureToID as CLOSURE. Shots without one keep their type; none
     * is turned back from CLOSURE.
     */
    private void setClosureCompatibility() {
        getSurveyData().forEach((SurveyData s) -> {
            if (s.getClosureToID() != Constant.NOT_DEFINED) {
                s.setType(TypeShot.CLOSURE.name());
            }
        });
    }

    /**
     * Unlike loadTMLFile, this always expands short tags before unmarshalling. The result is a
     * CaveCarto returned through its CaveSurvey type.
     */
    private CaveSurvey getCaveSurveyFromTMLFile(InputStream inputStream) throws JAXBException, IOException {
        JAXBContext context = JAXBContext.newInstance(CaveCarto.class);
        Unmarshaller um = context.createUnmarshaller();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        processInXML(inputStream, out, true);
        return (CaveCarto) um.unmarshal(new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * Writes a one-line project file that names the DAT file and lists each START shot as a fixed
     * point, then writes that DAT file next to it at the path plus .DAT. Each point is written as
     * ,ID[U,longitude,latitude,0], where U is M when the unit contains the meter symbol and F
     * otherwise. Example: file cave with start 0 at 12.5, 45.1 in meters gives
     * #cave.DAT,0[M,12.5,45.1,0];.
     */
    public void exportMAKFile(File file, BitSet filterArray) throws IOException {

        FileWriter outstream = new FileWriter(file);
        // Closing the BufferedWriter also closes the FileWriter it wraps, before the DAT file is
        // written.
        try (BufferedWriter streamwriter = new BufferedWriter(outstream)) {
            StringBuilder liststationfixed = new StringBuilder();
            List<SurveyData> collection = getSurveyData().stream().filter((SurveyData s1) -> {
                return s1.getType().equals(TypeShot.START.name());
            }).collect(Collectors.toList());
            for (SurveyData s : collection) {
                liststationfixed.append(",");
                liststationfixed.append(String.valueOf(s.getID())).append("[").append(getUnit().contains(Constant.METERUNIT.getSymbol()) ? "M," : "F,").append(s.getLongitude()).append(",").append(s.getLatitude()).append(",0]");
            }
            liststationfixed.append(";");
            streamwriter.write("#" + file.getName() + ".DAT" + liststationfixed);
        }
        exportDATFile(file.getAbsolutePath() + ".DAT", filterArray);
    }

    /**
     * Writes one block per section in the layout loadDATFile reads back, with CR LF line ends from
     * WindowsBufferedWriter. Station names are written as numeric IDs. Shots without a FromID,
     * such as starts, get no row of their own.
     */
    private void exportDATFile(String fileName, BitSet filterArray) throws IOException {
        FileWriter outstream = new FileWriter(fileName, false);

        try (WindowsBufferedWriter stwr = new WindowsBufferedWriter(outstream)) {
            List<String> Sectdist = getSurveyData().stream().map(SurveyData::getSectionNoTags).distinct().collect(Collectors.toList());
            List<String> Sectdistordered = new ArrayList<>();
            // findByID(getFirstStartId()) must find a shot. Its section is written first, and the
            // others follow in order of first appearance.
            String nameFirstStartSection = findByID(getFirstStartId()).getSectionNoTags();
            Sectdistordered.add(nameFirstStartSection);
            Sectdist.stream().filter((s1) -> (!s1.equals(nameFirstStartSection))).forEach(Sectdistordered::add);
            for (String s : Sectdistordered) {
                // The block date comes from the last shot of the section in list order, parsed
                // with LocalDate.parse, so it must be in ISO form.
                List<String> datelist = getSurveyData().stream().filter((SurveyData c) -> (c.getSectionNoTags().equals(s))).map(SurveyData::getDate).collect(Collectors.toList());
                LocalDate date = LocalDate.parse(datelist.get(datelist.size() - 1));
                stwr.write(getCaveName());
                stwr.newLine();
                stwr.write("SURVEY NAME: " + s);
                stwr.newLine();
                // Month, day and year are written in the order loadDATFile reads them back by
                // index.
                stwr.write("SURVEY DATE: " + date.getMonthValue() + " " + date.getDayOfMonth() + " " + date.getYear() + "  COMMENT:Exported from Ariane v3");
                stwr.newLine();
                List<String> explo = getSurveyData().stream().filter((SurveyData c) -> (c.getSectionNoTags().equals(s))).map(SurveyData::getExplorer).collect(Collectors.toList());
                stwr.write("SURVEY TEAM: ");
                stwr.newLine();
                // Only the first shot's explorer is written as the team, and the section must have
                // at least one shot.
                stwr.write(explo.get(0));
                stwr.newLine();
                // These four header lines must stay four, because loadDATFile skips them by count
                // before reading rows.
                stwr.write("DECLINATION:    0.00  FORMAT: DDDDLUDRLADN  CORRECTIONS:  0.00 0.00 0.00");
                stwr.newLine();
                stwr.write("");
                stwr.newLine();
                stwr.write("    FROM       TO   LENGTH  BEARING      INC     LEFT       UP     DOWN    RIGHT   FLAGS  COMMENTS");
                stwr.newLine();
                stwr.write("");
                stwr.newLine();

                List<SurveyData> segm = getSurveyData().stream()
                        .filter((SurveyData c) -> (c.getSectionNoTags().equals(s))).collect(Collectors.toList());
                for (SurveyData item : segm) {
                    // Inclination is rebuilt from depths as −asin((depth − fromDepth)/length) in
                    // degrees, rounded to three decimals. Example: from at 10.0, shot at 8.0,
                    // length 4 gives −asin(−0.5) = 30. When the ratio has no arcsine, as with a
                    // zero length or a depth change longer than the shot, asin gives NaN and 0 is
                    // written.
                    if (item.getFromID() != Constant.NOT_DEFINED) {
                        if (item.getClosureToID() == Constant.NOT_DEFINED) {
                            // Columns follow the header: from, to, length, bearing, inclination,
                            // left, up, down, right. Each is padded to eight characters and
                            // separated by a space, followed by the trimmed comment if there is
                            // one.
                            stwr.write(Utils.padLeft(8, " ", item.getFromID()) + " "
                                    + Utils.padLeft(8, " ", item.getID()) + " "
                                    + Utils.padLeft(8, " ", item.getLength()) + " "
                                    + Utils.padLeft(8, " ", item.getAzimut()) + " "
                                    + Utils.padLeft(8, " ", (Utils.roundTo3Decimal(
                                                    Double.isNaN(Math.asin((item.getDepth() - findByID(item.getFromID()).getDepth()) / item.getLength())) ? 0.0
                                                    :
                                                    (-Math.asin((item.getDepth() - findByID(item.getFromID()).getDepth()) / item.getLength()) * 360.0) / (2.0 * Math.PI)))) + " "
                                    + Utils.padLeft(8, " ", item.getLeft()) + " "
                                    + Utils.padLeft(8, " ", item.getUp()) + " "
                                    + Utils.padLeft(8, " ", item.getDown()) + " "
                                    + Utils.padLeft(8, " ", item.getRight())
                                    + (item.getComment().isEmpty() ? "" : " " + item.getComment().trim()));
                            stwr.newLine();
                        } else {
                            // A closure row links FromID to ClosureToID and writes every
                            // measurement as 0.
                            stwr.write(Utils.padLeft(8, " ", item.getFromID()) + " "
                                    + Utils.padLeft(8, " ", item.getClosureToID()) + " "
                                    + Utils.padLeft(8, " ", 0) + " "
                                    + Utils.padLeft(8, " ", 0) + " "
                                    + Utils.padLeft(8, " ", 0) + " "
                                    + Utils.padLeft(8, " ", 0) + " "
                                    + Utils.padLeft(8, " ", 0) + " "
                                    + Utils.padLeft(8, " ", 0) + " "
                                    + Utils.padLeft(8, " ", 0)
                                    + (item.getComment().isEmpty() ? "" : " " + item.getComment().trim()));
                            stwr.newLine();
                        }
                    }

                }
                // A form-feed line ends the block; this is the line loadDATFile's row loop stops
                // at.
                stwr.write("\f");
                stwr.newLine();
            }

            // After the last block, a single character 26 is written with no newline. Only the
            // first cell of the three-char buffer is used.
            char[] buf = new char[3];
            buf[0] = 26;
            stwr.write(buf, 0, 1);

        }

    }

    /**
     * Turns a map offset from the given start station into latitude, longitude and altitude.
     * Latitude moves by positionY/circ·360 degrees, and longitude by positionX/circ·360 divided by
     * the cosine of the new latitude, so circ acts as the length of a full 360-degree turn in the
     * file's unit. Example in meters: positionY 1000 adds 1000/40075160·360 ≈ 0.00898 degrees.
     * Callers pass a negated map Y and a negated depth.
     */
    public Location getLocationFromCenterGPSandOffsetKML(int idStart, double positionX, double positionY, double depth) {
        double circ;
        // The unit string decides both the circle length and whether depth is converted. A unit
        // containing the feet symbol uses the larger constant and has its depth divided by
        // 3.28084.
        if (getUnit().contains(Constant.FEETUNIT.getSymbol())) {
            circ = 131479920.766667;
        } else {
            circ = 40075160.0;

        }
        double geStartLat = findByID(idStart).getLatitude();
        double geStartLong = findByID(idStart).getLongitude();
        return new Location(geStartLat + (positionY / circ) * 360.0,
                geStartLong + ((positionX / circ) * 360.0 / (Math.cos(((geStartLat + (positionY / circ) * 360.0) / 360.0) * 2.0 * Math.PI))),
                getUnit().contains(Constant.FEETUNIT.getSymbol()) ? depth / 3.28084
                        :
                        depth);
    }

    /**
     * Copies both locations into new Location objects before measuring with
     * Utils.distancelocations in the given unit.
     */
    private double distanceBetweenLocations(Location startCoordinates, Location endCoordinates, String unit) {
        return Utils.distancelocations(new Location(startCoordinates.getLatitude(), startCoordinates.getLongitude(), startCoordinates.getAltitude()),
                new Location(endCoordinates.getLatitude(), endCoordinates.getLongitude(), endCoordinates.getAltitude()), unit);
    }

    /**
     * Appends a Style with the given id, holding a LineStyle of the colour at opacity 100 and the
     * stroke width. Placemarks refer to it through a styleUrl of # plus the id.
     */
    private void writeKMLStyles(Color uniColor, double strokeThicknessLine, Document doc, org.w3c.dom.Element document, String name) {
        org.w3c.dom.Element styleElement = doc.createElement("Style");
        styleElement.setAttribute("id", name);
        org.w3c.dom.Element lineStyleElement = doc.createElement("LineStyle");
        styleElement.appendChild(lineStyleElement);
        org.w3c.dom.Element colorElement = doc.createElement("color");
        lineStyleElement.appendChild(colorElement);
        colorElement.setTextContent(Utils.encodeKMLColorWithOpacity(uniColor, 100.0));

        org.w3c.dom.Element widthElement = doc.createElement("width");
        widthElement.setTextContent(Double.toString(strokeThicknessLine));
        lineStyleElement.appendChild(widthElement);
        document.appendChild(styleElement);
    }

    /**
     * Builds a KML DOM with folders Line, Wall2D, Start and Stations, plus Wall3D when
     * include3DWall is set, and serialises it to fileOutputStream. Line and Wall3D respect the
     * filter bit set. Wall2D, Start and Stations cover every profile or shot.
     */
    public void exportKMLFile(FileOutputStream fileOutputStream, BitSet filterbitarray, double strokeThicknessLine, double stationRadius,
            boolean uniColorMode, Color uniColor, boolean include3DWall, double elevation)
            throws TransformerException, ParserConfigurationException {

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();

        org.w3c.dom.Element rootElement = doc.createElement("kml");
        // The xmlns attribute is set in the XML namespace-declaration namespace, which puts the
        // document in the KML 2.2 namespace. The root id is the cave name.
        rootElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://www.opengis.net/kml/2.2");

        rootElement.setAttribute("id", getCaveName());
        doc.appendChild(rootElement);

        org.w3c.dom.Element docElement = doc.createElement("Document");
        rootElement.appendChild(docElement);

// Line
        org.w3c.dom.Element folderElementLine = doc.createElement("Folder");
        docElement.appendChild(folderElementLine);
        org.w3c.dom.Element namePMElementLine = doc.createElement("name");
        namePMElementLine.setTextContent("Line");
        folderElementLine.appendChild(namePMElementLine);

        // Line data comes from the segment cache in fastData, filtered by each segment's ID in the
        // bit set.
        List<LineColored> datatodraw = fastData.sectionDrawFast.data.stream()
                .filter((LineColored s) -> filterbitarray.get(s.ID))
                .collect(Collectors.toList());
        // In single-colour mode, one LineColor style goes into the Line folder. Otherwise each
        // section gets a style named Line plus the section name at document level, coloured with
        // that section's first distinct colour.
        if (uniColorMode) {
            writeKMLStyles(uniColor, strokeThicknessLine, doc, folderElementLine,
                    "LineColor");
        }
        // Section names are collected in order of first appearance, and the contains check keeps
        // each name once.
        ArrayList<String> lsection = new ArrayList<>();
        datatodraw.stream().filter((LineColored item) -> (!lsection.contains(item.section))).forEach((item) -> {
            lsection.add(item.section);
        });
        lsection.forEach((sname) -> {
            List<Color> colcat = datatodraw.stream().filter(s -> s.section.equals(sname)).map(s -> s.color).distinct().collect(Collectors.toList());
            if (!uniColorMode) {
                writeKMLStyles(colcat.get(0), strokeThicknessLine, doc, docElement,
                        "Line" + sname);
            }

            // Within a section, each distinct colour gets its own run of placemarks. All of them
            // point at the section's style, so a section with several colours is drawn in its
            // first colour.
            colcat.stream().map((Color item) -> {
                List<LineColored> segmentcol = new ArrayList<>();
                datatodraw.stream().filter((LineColored itemb) -> (itemb.section.equals(sname) && itemb.color.equals(item))).forEach(segmentcol::add);
                return segmentcol;
            }).forEach((segmentcol) -> {

                // oldcoord starts at 0,0,0, so the first segment is treated as a gap unless it
                // lies within 0.1 of that point.
                Location oldcoord = new Location(0, 0, 0);
                org.w3c.dom.Element linePMElement = doc.createElement("Placemark");
                folderElementLine.appendChild(linePMElement);
                org.w3c.dom.Element namePMElement = doc.createElement("name");
                namePMElement.setTextContent(sname);
                linePMElement.appendChild(namePMElement);
                org.w3c.dom.Element pmStyleURLElement = doc.createElement("styleUrl");
                linePMElement.appendChild(pmStyleURLElement);

                if (uniColorMode) {
                    pmStyleURLElement.setTextContent("#LineColor");
                } else {
                    pmStyleURLElement.setTextContent("#Line" + sname);
                }

                Location tempocoord;
                ArrayList<Location> lineCoords = new ArrayList<>();

                // Consecutive segments are chained while each start lies within 0.1 of the
                // previous end, in the file unit. On a larger gap, the points gathered so far are
                // written as a LineString in the current placemark, a new placemark with the same
                // style is opened, and the new run begins with this segment's start and end.
                for (LineColored segm : segmentcol) {
                    // Map Y and depth are negated before conversion, so a larger map Y moves south
                    // and depth becomes negative altitude.
                    Location actualcoord = getLocationFromCenterGPSandOffsetKML(segm.IDStart, segm.start.getX(), -segm.start.getY(), -segm.depthStart);
                    if (distanceBetweenLocations(oldcoord, actualcoord, getUnit()) > 0.1) {
                        org.w3c.dom.Element lineStringElement = doc.createElement("LineString");
                        linePMElement.appendChild(lineStringElement);
                        org.w3c.dom.Element coordinatesElement = doc.createElement("coordinates");
                        lineStringElement.appendChild(coordinatesElement);
                        StringBuilder coordinatesStringBuilder = new StringBuilder();

                        addCoordinateToList(lineCoords, coordinatesStringBuilder);

                        coordinatesElement.setTextContent(coordinatesStringBuilder.toString());

                        linePMElement = doc.createElement("Placemark");
                        folderElementLine.appendChild(linePMElement);
                        namePMElement = doc.createElement("name");
                        namePMElement.setTextContent(segm.section);
                        linePMElement.appendChild(namePMElement);

                        pmStyleURLElement = doc.createElement("styleUrl");
                        linePMElement.appendChild(pmStyleURLElement);

                        if (uniColorMode) {
                            pmStyleURLElement.setTextContent("#LineColor");
                        } else {
                            pmStyleURLElement.setTextContent("#Line" + sname);
                        }
                        tempocoord = getLocationFromCenterGPSandOffsetKML(segm.IDStart, segm.end.getX(), -segm.end.getY(), -segm.depthEnd);

                        lineCoords = new ArrayList<>();
                        lineCoords.add(actualcoord);
                        lineCoords.add(tempocoord);
                        oldcoord = tempocoord;
                    } else {
                        tempocoord = getLocationFromCenterGPSandOffsetKML(segm.IDStart, segm.end.getX(), -segm.end.getY(), -segm.depthEnd);
                        oldcoord = tempocoord;
                        lineCoords.add(tempocoord);
                    }
                }
                // The last run is written after the loop, into whichever placemark is current.
                org.w3c.dom.Element lineendLineStringElement = doc.createElement("LineString");
                linePMElement.appendChild(lineendLineStringElement);

                org.w3c.dom.Element coordinatesElement = doc.createElement("coordinates");
                lineendLineStringElement.appendChild(coordinatesElement);

                StringBuilder coordinatesStringBuilder = new StringBuilder();

                addCoordinateToList(lineCoords, coordinatesStringBuilder);
                coordinatesElement.setTextContent(coordinatesStringBuilder.toString());
            });
        });

// Wall2D
        org.w3c.dom.Element folderElementWall = doc.createElement("Folder");
        docElement.appendChild(folderElementWall);
        org.w3c.dom.Element namePMElementWall = doc.createElement("name");
        namePMElementWall.setTextContent("Wall2D");
        folderElementWall.appendChild(namePMElementWall);
        // WallColor is red at opacity 50 with fill on, and every 2D wall polygon uses it.
        writeKMLPolyStyle(Color.RED, doc, folderElementWall, "WallColor");
        // Walls are exported only if some shot's left+right+up+down exceeds 0.4 and profiles
        // exist. Each profile is paired with the profile whose IDStation is its fromID and whose
        // toID is its own station, and the quad between the two is written.
        if (getSurveyData().stream().mapToDouble(s -> s.getLeft() + s.getRight() + s.getUp() + s.getDown()).anyMatch((double d) -> d > 0.4d)
                && listProfile != null) {
            listProfile.forEach((Profile item) -> {
                Optional<Profile> itemfrom = listProfile.stream().filter((Profile s) -> item.fromID == s.IDStation && s.toID == item.IDStation)
                        .findFirst();
                itemfrom.ifPresent((Profile profile) -> {
                    placeWallsOnKML(doc, folderElementWall, profile, item);
                });
            });
        }
// Start
        org.w3c.dom.Element folderElementStart = doc.createElement("Folder");
        docElement.appendChild(folderElementStart);
        org.w3c.dom.Element namePMElementStart = doc.createElement("name");
        namePMElementStart.setTextContent("Start");
        folderElementStart.appendChild(namePMElementStart);
        // Pins are START shots plus non-closure shots whose comment contains #PIN#. Because &&
        // binds tighter than ||, the closure test applies only to pinned comments.
        getSurveyData().stream().filter((SurveyData s) -> (s.getType().equals(TypeShot.START.name()) || s.getComment().contains("#PIN#") && !s.getType().equals(TypeShot.CLOSURE.name()))).forEach((SurveyData s) -> {
            org.w3c.dom.Element startPMElement = doc.createElement("Placemark");
            folderElementStart.appendChild(startPMElement);
            org.w3c.dom.Element namePMElement = doc.createElement("name");
            if (s.getType().equals(TypeShot.START.name())) {
                // Starts are labelled with their section. Other pins are labelled with ID, name
                // and the comment without the #PIN# marker.
                namePMElement.setTextContent(s.getSectionNoTags());
            } else {
                namePMElement.setTextContent(s.getID() + " - " + s.getName() + " - " + s.getComment().replace("#PIN#", ""));
            }
            startPMElement.appendChild(namePMElement);

            org.w3c.dom.Element PointElement = doc.createElement("Point");
            startPMElement.appendChild(PointElement);

            org.w3c.dom.Element coordinatesElement = doc.createElement("coordinates");
            PointElement.appendChild(coordinatesElement);

            StringBuilder coordinatesStringBuilder = new StringBuilder();
            // stationGeolocation is indexed by shot ID, so IDs must fall inside that array. Starts
            // use DepthIn and other shots use Depth, negated as altitude.
            coordinatesStringBuilder.append(stationGeolocation[s.getID()].longitude);
            coordinatesStringBuilder.append(",");
            coordinatesStringBuilder.append(stationGeolocation[s.getID()].latitude);
            coordinatesStringBuilder.append(",");
            if (s.getType().equals(TypeShot.START.name())) {
                coordinatesStringBuilder.append(-s.getDepthIn());
            } else {
                coordinatesStringBuilder.append(-s.getDepth());
            }
            coordinatesElement.setTextContent(coordinatesStringBuilder.toString());

        });

// Station
        org.w3c.dom.Element folderElementStation = doc.createElement("Folder");
        docElement.appendChild(folderElementStation);
        org.w3c.dom.Element namePMElementStation = doc.createElement("name");
        namePMElementStation.setTextContent("Stations");
        folderElementStation.appendChild(namePMElementStation);
        // Every non-closure shot gets a point placemark, labelled the same way as the pins.
        getSurveyData().stream().filter((SurveyData s) -> !(s.getType().equals(TypeShot.CLOSURE.name()))).forEach((SurveyData s) -> {
            try {
                org.w3c.dom.Element startPMElement = doc.createElement("Placemark");
                folderElementStation.appendChild(startPMElement);
                org.w3c.dom.Element namePMElement = doc.createElement("name");
                if (s.getType().equals(TypeShot.START.name())) {
                    namePMElement.setTextContent(s.getSectionNoTags());
                } else {
                    namePMElement.setTextContent(s.getID() + " - " + s.getName() + " - " + s.getComment().replace("#PIN#", ""));
                }
                startPMElement.appendChild(namePMElement);

                org.w3c.dom.Element PointElement = doc.createElement("Point");
                startPMElement.appendChild(PointElement);

                org.w3c.dom.Element coordinatesElement = doc.createElement("coordinates");
                PointElement.appendChild(coordinatesElement);

                StringBuilder coordinatesStringBuilder = new StringBuilder();
                coordinatesStringBuilder.append(stationGeolocation[s.getID()].longitude);
                coordinatesStringBuilder.append(",");
                coordinatesStringBuilder.append(stationGeolocation[s.getID()].latitude);
                coordinatesStringBuilder.append(",");
                if (s.getType().equals(TypeShot.START.name())) {
                    coordinatesStringBuilder.append(-s.getDepthIn());
                } else {
                    coordinatesStringBuilder.append(-s.getDepth());
                }
                coordinatesElement.setTextContent(coordinatesStringBuilder.toString());
            } catch (NullPointerException ex) {
                System.out.println(s.getID());
            }

        });

        if (include3DWall) {
// Wall3D
            org.w3c.dom.Element folderElementWall3D = doc.createElement("Folder");
            docElement.appendChild(folderElementWall3D);
            org.w3c.dom.Element namePMElementWall3D = doc.createElement("name");
            namePMElementWall3D.setTextContent("Wall3D");
            folderElementWall3D.appendChild(namePMElementWall3D);
            writeKMLPolyStyle(Color.RED, doc, folderElementWall3D, "WallColor");
            // Only corridors in the bit set and not flagged NoShow are written, and elevation is
            // added to every vertex altitude.
            getCorridors().stream().filter((Corridor s) -> filterbitarray.get(s.getID()) && !s.getNoShow())
                    .forEach((corridor) -> {
                        placeWalls3DOnKML(doc, folderElementWall3D, corridor, elevation);
                    });
        }

//write the content into xml file
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // A Transformer with no stylesheet copies the DOM as is to the stream, which stays open
        // for the caller.
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(fileOutputStream);
        transformer.transform(source, result);
    }

    /**
     * Writes each corridor triangle as its own Polygon placemark with absolute altitude and a ring
     * A, B, C, A. Vertices are converted relative to the first start, with Y negated and altitude
     * −Z + elevation. The placemark name joins the corridor ID and the three indexes, with no
     * separator between the indexes.
     */
    private void placeWalls3DOnKML(Document doc, org.w3c.dom.Element docElement, Corridor corridor, double elevation) {

        Location tempocoord;
        for (TriangleIndices s : corridor.getListTriangleIndices()) {
            org.w3c.dom.Element wallPMElement = doc.createElement("Placemark");
            docElement.appendChild(wallPMElement);
            org.w3c.dom.Element namePMElement = doc.createElement("name");
            namePMElement.setTextContent(corridor.getID() + "-" + s.indiceA + s.indiceB + s.indiceC);
            wallPMElement.appendChild(namePMElement);
            org.w3c.dom.Element pmStyleURLElement = doc.createElement("styleUrl");
            wallPMElement.appendChild(pmStyleURLElement);
            pmStyleURLElement.setTextContent("#WallColor");

            Point3D pointA = corridor.getListPointswithNormal().get(s.indiceA).point;
            Point3D pointB = corridor.getListPointswithNormal().get(s.indiceB).point;
            Point3D pointC = corridor.getListPointswithNormal().get(s.indiceC).point;

            org.w3c.dom.Element PolygonElement = doc.createElement("Polygon");
            wallPMElement.appendChild(PolygonElement);

            org.w3c.dom.Element extrudeElement = doc.createElement("extrude");
            extrudeElement.setTextContent("0");
            PolygonElement.appendChild(extrudeElement);

            org.w3c.dom.Element altitudeModeElement = doc.createElement("altitudeMode");
            altitudeModeElement.setTextContent("absolute");
            PolygonElement.appendChild(altitudeModeElement);

            org.w3c.dom.Element outerBoundaryIsElement = doc.createElement("outerBoundaryIs");
            PolygonElement.appendChild(outerBoundaryIsElement);

            org.w3c.dom.Element LinearRingElement = doc.createElement("LinearRing");
            outerBoundaryIsElement.appendChild(LinearRingElement);

            org.w3c.dom.Element coordinatesElement = doc.createElement("coordinates");
            LinearRingElement.appendChild(coordinatesElement);

            StringBuilder coordinatesStringBuilder = new StringBuilder();

            ArrayList<Location> lineCoords = new ArrayList<>();
            tempocoord = getLocationFromCenterGPSandOffsetKML(getFirstStartId(), pointA.getX(), -pointA.getY(), -pointA.getZ() + elevation);
            lineCoords.add(tempocoord);
            tempocoord = getLocationFromCenterGPSandOffsetKML(getFirstStartId(), pointB.getX(), -pointB.getY(), -pointB.getZ() + elevation);
            lineCoords.add(tempocoord);
            tempocoord = getLocationFromCenterGPSandOffsetKML(getFirstStartId(), pointC.getX(), -pointC.getY(), -pointC.getZ() + elevation);
            lineCoords.add(tempocoord);
            // Repeating A closes the ring, since a KML linear ring must end on its first point.
            tempocoord = getLocationFromCenterGPSandOffsetKML(getFirstStartId(), pointA.getX(), -pointA.getY(), -pointA.getZ() + elevation);
            lineCoords.add(tempocoord);

            addCoordinateToList(lineCoords, coordinatesStringBuilder);
            coordinatesElement.setTextContent(coordinatesStringBuilder.toString());

        }
    }

    /**
     * Appends a Style holding a PolyStyle with the colour at opacity 50 and fill 1 to the given
     * element.
     */
    private void writeKMLPolyStyle(Color color, Document doc, org.w3c.dom.Element element, String id) {
        org.w3c.dom.Element styleElement = doc.createElement("Style");
        styleElement.setAttribute("id", id);
        org.w3c.dom.Element lineStyleElement = doc.createElement("PolyStyle");
        styleElement.appendChild(lineStyleElement);
        org.w3c.dom.Element colorElement = doc.createElement("color");
        lineStyleElement.appendChild(colorElement);
        colorElement.setTextContent(Utils.encodeKMLColorWithOpacity(color, 50.0));

        org.w3c.dom.Element fillElement = doc.createElement("fill");
        fillElement.setTextContent("1");
        lineStyleElement.appendChild(fillElement);

        element.appendChild(styleElement);

    }

    /**
     * Writes one flat polygon between two consecutive profiles: from-left, from-right, to-right,
     * to-left and back to from-left. All corners sit at altitude 0 and are placed relative to the
     * first start. The placemark is named after the later profile's station ID.
     */
    private void placeWallsOnKML(Document doc, org.w3c.dom.Element docElement, Profile itemfrom, Profile item) {
        org.w3c.dom.Element wallPMElement = doc.createElement("Placemark");
        docElement.appendChild(wallPMElement);
        org.w3c.dom.Element namePMElement = doc.createElement("name");
        namePMElement.setTextContent(String.valueOf(item.IDStation));
        wallPMElement.appendChild(namePMElement);
        org.w3c.dom.Element pmStyleURLElement = doc.createElement("styleUrl");
        wallPMElement.appendChild(pmStyleURLElement);
        pmStyleURLElement.setTextContent("#WallColor");

        org.w3c.dom.Element PolygonElement = doc.createElement("Polygon");
        wallPMElement.appendChild(PolygonElement);

        org.w3c.dom.Element outerBoundaryIsElement = doc.createElement("outerBoundaryIs");
        PolygonElement.appendChild(outerBoundaryIsElement);

        org.w3c.dom.Element LinearRingElement = doc.createElement("LinearRing");
        outerBoundaryIsElement.appendChild(LinearRingElement);

        org.w3c.dom.Element coordinatesElement = doc.createElement("coordinates");
        LinearRingElement.appendChild(coordinatesElement);

        StringBuilder coordinatesStringBuilder = new StringBuilder();

        ArrayList<Location> lineCoords = new ArrayList<>();
        Location tempocoord;
        tempocoord = getLocationFromCenterGPSandOffsetKML(getFirstStartId(), itemfrom.leftWall.getX(), -itemfrom.leftWall.getY(), 0.0);
        lineCoords.add(tempocoord);
        tempocoord = getLocationFromCenterGPSandOffsetKML(getFirstStartId(), itemfrom.rightWall.getX(), -itemfrom.rightWall.getY(), 0.0);
        lineCoords.add(tempocoord);
        tempocoord = getLocationFromCenterGPSandOffsetKML(getFirstStartId(), item.rightWall.getX(), -item.rightWall.getY(), 0.0);
        lineCoords.add(tempocoord);
        tempocoord = getLocationFromCenterGPSandOffsetKML(getFirstStartId(), item.leftWall.getX(), -item.leftWall.getY(), 0.0);
        lineCoords.add(tempocoord);
        tempocoord = getLocationFromCenterGPSandOffsetKML(getFirstStartId(), itemfrom.leftWall.getX(), -itemfrom.leftWall.getY(), 0.0);
        lineCoords.add(tempocoord);

        addCoordinateToList(lineCoords, coordinatesStringBuilder);
        coordinatesElement.setTextContent(coordinatesStringBuilder.toString());
    }

    /**
     * Appends each point as longitude,latitude,altitude followed by a space, which is the order
     * KML expects. An empty list appends nothing.
     */
    private void addCoordinateToList(ArrayList<Location> lineCoords, StringBuilder coordinatesStringBuilder) {
        for (Location coordpoint : lineCoords) {
            coordinatesStringBuilder.append(coordpoint.getLongitude());
            coordinatesStringBuilder.append(",");
            coordinatesStringBuilder.append(coordpoint.getLatitude());
            coordinatesStringBuilder.append(",");
            coordinatesStringBuilder.append(coordpoint.getAltitude());
            coordinatesStringBuilder.append(" ");
        }
    }

    /**
     * Writes an 800 by 800 SVG whose viewBox starts 10% of the box size before the origin and
     * spans 1.1 times its width and height. Example: a 200 by 100 box gives about -20 -10 220 110.
     * Every coordinate is shifted by the box's minX and minY. Groups are added as Lines, Stations,
     * Starts, Walls and Cartography, and later groups paint over earlier ones.
     */
    public void exportSVGFile(OutputStream stream,
            BitSet filterbitarray, double linethickness, double stationradius,
            boolean isUniColor, Color uniColor, Color startColor, BoundingBox boundingBox)
            throws ParserConfigurationException, TransformerException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();

        org.w3c.dom.Element rootElement = doc.createElement("svg");
        rootElement.setAttribute("width", "800");
        rootElement.setAttribute("height", "800");
        rootElement.setAttribute("viewBox",
                ((-boundingBox.getWidth() * 0.1) + " " + (-boundingBox.getHeight() * 0.1) + " "
                        + (boundingBox.getWidth() * 1.1) + " " + (boundingBox.getHeight() * 1.1)));
        rootElement.setAttribute("version", "1.1");
        rootElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://www.w3.org/2000/svg");

        // xmlns:xlink is declared so that overlay images can use xlink:href.
        rootElement.setAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
        rootElement.setAttribute("id", getCaveName());
        doc.appendChild(rootElement);

        writeSVGLines(filterbitarray, linethickness, isUniColor, uniColor, doc, rootElement, boundingBox.getMinX(), boundingBox.getMinY());

        writeSVGStations(filterbitarray, stationradius, isUniColor, uniColor, doc, rootElement, boundingBox.getMinX(), boundingBox.getMinY());
        writeSVGStarts(filterbitarray, stationradius, isUniColor, uniColor, startColor, doc, rootElement, boundingBox.getMinX(), boundingBox.getMinY());

        // Walls are drawn at half the line thickness.
        writeSVGWalls(filterbitarray, linethickness / 2.0, doc, rootElement, boundingBox.getMinX(), boundingBox.getMinY());
        writeSVGCarto(doc, rootElement, boundingBox.getMinX(), boundingBox.getMinY());

//write the content into xml file
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(stream);
        transformer.transform(source, result);

    }

    /**
     * Builds a red quad polyline for each filtered profile and its preceding profile, then writes
     * every Polyline node as a polyline with points shifted by minX and minY. The same wall test
     * as the KML export applies: nothing is drawn unless some shot's left+right+up+down exceeds
     * 0.4.
     */
    private void writeSVGWalls(BitSet filterbitarray, double lineThickness, Document doc, org.w3c.dom.Element rootElement,
            double minX, double minY) {
        org.w3c.dom.Element idtag = doc.createElement("g");
        rootElement.appendChild(idtag);
        idtag.setAttribute("id", "Walls");
        // Appending the same node a second time only moves it to the end of its parent, so the
        // group appears once.
        rootElement.appendChild(idtag);
        List<Node> nodes = new ArrayList<>();
        if (getSurveyData().stream().mapToDouble(s -> s.getLeft() + s.getRight() + s.getUp() + s.getDown()).anyMatch((double d) -> d > 0.4d)) {
            listProfile.stream().filter(item -> filterbitarray.get(item.IDStation))
                    .forEach((item) -> {
                        Optional<Profile> itemfrom = listProfile.stream().filter((Profile s) -> item.fromID == s.IDStation && s.toID == item.IDStation)
                                .findFirst();
                        itemfrom.ifPresent(profile -> nodes.add(placeWallsForSVG(profile, item)));
                    });
        }

        nodes.stream().filter((node) -> (node.getClass().equals(Polyline.class))).forEach((node) -> {
            Polyline polyline = (Polyline) node;

            org.w3c.dom.Element path = doc.createElement("polyline");
            idtag.appendChild(path);
            path.setAttribute("fill", "rgb(255,0,0)");
            // Fill opacity is the fill colour's opacity times the node opacity, which is 1 × 0.8 =
            // 0.8 for the red set in placeWallsForSVG. A null fill counts as transparent.
            path.setAttribute("fill-opacity", String.valueOf(((Color) (polyline.getFill() == null ? Color.TRANSPARENT : polyline.getFill())).getOpacity() * polyline.getOpacity()));
            path.setAttribute("stroke", "rgb("
                    + (int) (((Color) polyline.getStroke()).getRed() * 255) + ","
                    + (int) (((Color) polyline.getStroke()).getGreen() * 255) + ","
                    + (int) (((Color) polyline.getStroke()).getBlue() * 255) + ")");
            path.setAttribute("stroke-width", String.valueOf(lineThickness));
            path.setAttribute("stroke-opacity", String.valueOf(((Color) polyline.getStroke()).getOpacity() * polyline.getOpacity()));

            StringBuilder sb = new StringBuilder();
            boolean isX = true;
            // Points alternate x then y, so a boolean toggles which offset is subtracted.
            for (double d : polyline.getPoints()) {
                if (isX) {
                    sb.append(d - minX).append(",");
                } else {
                    sb.append(d - minY).append(" "); // d is Y here
                }
                isX = !isX;
            }
            path.setAttribute("points", sb.toString());
        });
    }

    /**
     * Builds a closed five-point polyline from-left, from-right, to-right, to-left, from-left,
     * with red fill, grey round stroke and opacity 0.8. writeSVGWalls reads only its colours,
     * opacity and points.
     */
    private Node placeWallsForSVG(Profile itemFrom, Profile itemTo) {
        Polyline polyline = new Polyline();
        polyline.setStrokeWidth(1);
        polyline.setOpacity(0.8);
        polyline.setStroke(Color.GREY);
        polyline.setStrokeLineCap(StrokeLineCap.ROUND);
        polyline.setFill(Color.RED);
        polyline.getPoints().add(itemFrom.leftWall.getX());
        polyline.getPoints().add(itemFrom.leftWall.getY());
        polyline.getPoints().add(itemFrom.rightWall.getX());
        polyline.getPoints().add(itemFrom.rightWall.getY());
        polyline.getPoints().add(itemTo.rightWall.getX());
        polyline.getPoints().add(itemTo.rightWall.getY());
        polyline.getPoints().add(itemTo.leftWall.getX());
        polyline.getPoints().add(itemTo.leftWall.getY());
        polyline.getPoints().add(itemFrom.leftWall.getX());
        polyline.getPoints().add(itemFrom.leftWall.getY());

        polyline.setStrokeLineJoin(StrokeLineJoin.ROUND);
        return polyline;
    }

    /**
     * Writes one group per layer inside a Cartography group, in the order getLayerList returns
     * them.
     */
    private void writeSVGCarto(Document doc, org.w3c.dom.Element rootElement, double minX, double minY) {
        org.w3c.dom.Element cartography = doc.createElement("g");
        rootElement.appendChild(cartography);
        cartography.setAttribute("id", "Cartography");
        rootElement.appendChild(cartography);
        getLayerList().forEach((layer) -> {
            writeSVGLayer(layer, doc, cartography, minX, minY);
        });
    }

    /**
     * Writes the elements of one layer as SVG shapes. Each element builds its JavaFX nodes at
     * scale 1 with the page factor. Nodes are picked by an id of CARTOELEMENT followed by the
     * element type, and by their exact class, and each kind becomes rect, ellipse, line, polyline
     * or image. Stroke widths are multiplied by the page factor, while positions are only shifted
     * by minX and minY.
     */
    private void writeSVGLayer(Layer layer, Document doc, org.w3c.dom.Element rootElement, double minX, double minY) {
        org.w3c.dom.Element idtag = doc.createElement("g");
        rootElement.appendChild(idtag);
        idtag.setAttribute("id", layer.getName());
        rootElement.appendChild(idtag);
        double pageFactor = getPageFactor();

        // An element is kept when its layer name matches and that layer name is visible. Matching
        // is by name, so layers sharing a name share elements.
        getElements().stream()
                .filter(s -> s.getLayer().getName().equals(layer.getName()) && isLayerVisible(s.getLayer().getName()))
                .forEach(element -> {
                    switch (element.getType()) {
                        // All six types fall through to one body, which runs every node filter
                        // whatever the element's type; other types are skipped.
                        case LINE:
                        case SPLINE:
                        case RECTANGLE:
                        case ELLIPSE:
                        case OVERLAY:
                        case LINKEDSURFACE:
                            List<Node> nodes = element.buildNodes(1.0, true, pageFactor);
                            nodes.stream().filter(n -> (n.getId() != null)
                                    && n.getId().equals(ElementType.CARTOELEMENT.name() + ElementType.RECTANGLE.name()))
                                    .forEach((Node node) -> {
                                        node.setTranslateX(-minX);
                                        node.setTranslateY(-minY);
                                        // The exact class comparison means a subclass of Rectangle
                                        // carrying this id is not written.
                                        if (node.getClass() == Rectangle.class) {
                                            Rectangle rect = (Rectangle) node;
                                            org.w3c.dom.Element path = doc.createElement("rect");
                                            idtag.appendChild(path);
                                            path.setAttribute("fill", "rgb("
                                                    + (int) (((Color) rect.getFill()).getRed() * 255) + ","
                                                    + (int) (((Color) rect.getFill()).getGreen() * 255) + ","
                                                    + (int) (((Color) rect.getFill()).getBlue() * 255) + ")");
                                            path.setAttribute("fill-opacity", String.valueOf(((Color) rect.getFill()).getOpacity() * rect.getOpacity()));

                                            path.setAttribute("stroke", "rgb("
                                                    + (int) (((Color) rect.getStroke()).getRed() * 255) + ","
                                                    + (int) (((Color) rect.getStroke()).getGreen() * 255) + ","
                                                    + (int) (((Color) rect.getStroke()).getBlue() * 255) + ")");
                                            path.setAttribute("stroke-width", String.valueOf(rect.getStrokeWidth() * pageFactor));
                                            path.setAttribute("stroke-opacity", String.valueOf(((Color) rect.getStroke()).getOpacity() * rect.getOpacity()));
                                            path.setAttribute("x", String.valueOf(rect.getX() - minX));
                                            path.setAttribute("y", String.valueOf(rect.getY() - minY));
                                            path.setAttribute("width", String.valueOf(rect.getWidth()));
                                            path.setAttribute("height", String.valueOf(rect.getHeight()));
                                        }
                                    });
                            nodes.stream().filter(n -> (n.getId() != null)
                                    && n.getId().equals(ElementType.CARTOELEMENT.name() + ElementType.ELLIPSE.name()))
                                    .forEach((Node node) -> {
                                        if (node.getClass() == Ellipse.class) {
                                            Ellipse ellipse = (Ellipse) node;
                                            org.w3c.dom.Element path = doc.createElement("ellipse");
                                            idtag.appendChild(path);
                                            path.setAttribute("fill", "rgb("
                                                    + (int) (((Color) ellipse.getFill()).getRed() * 255) + ","
                                                    + (int) (((Color) ellipse.getFill()).getGreen() * 255) + ","
                                                    + (int) (((Color) ellipse.getFill()).getBlue() * 255) + ")");
                                            path.setAttribute("fill-opacity", String.valueOf(((Color) ellipse.getFill()).getOpacity() * ellipse.getOpacity()));

                                            path.setAttribute("stroke", "rgb("
                                                    + (int) (((Color) ellipse.getStroke()).getRed() * 255) + ","
                                                    + (int) (((Color) ellipse.getStroke()).getGreen() * 255) + ","
                                                    + (int) (((Color) ellipse.getStroke()).getBlue() * 255) + ")");
                                            path.setAttribute("stroke-width", String.valueOf(ellipse.getStrokeWidth() * pageFactor));
                                            path.setAttribute("stroke-opacity", String.valueOf(((Color) ellipse.getStroke()).getOpacity() * ellipse.getOpacity()));
                                            path.setAttribute("cx", String.valueOf(ellipse.getCenterX() - minX));
                                            path.setAttribute("cy", String.valueOf(ellipse.getCenterY() - minY));
                                            path.setAttribute("rx", String.valueOf(ellipse.getRadiusX()));
                                            path.setAttribute("ry", String.valueOf(ellipse.getRadiusY()));
                                        }
                                    });

                            nodes.stream().filter(n -> (n.getId() != null)
                                    && n.getId().equals(ElementType.CARTOELEMENT.name() + ElementType.LINE.name()))
                                    .forEach((Node node) -> {
                                        if (node.getClass() == Line.class) {
                                            Line line = (Line) node;
                                            org.w3c.dom.Element path = doc.createElement("line");
                                            idtag.appendChild(path);
                                            path.setAttribute("stroke", "rgb("
                                                    + (int) (((Color) line.getStroke()).getRed() * 255) + ","
                                                    + (int) (((Color) line.getStroke()).getGreen() * 255) + ","
                                                    + (int) (((Color) line.getStroke()).getBlue() * 255) + ")");
                                            path.setAttribute("stroke-width", String.valueOf(line.getStrokeWidth() * pageFactor));
                                            path.setAttribute("stroke-opacity", String.valueOf(((Color) line.getStroke()).getOpacity() * line.getOpacity()));
                                            path.setAttribute("x1", String.valueOf(line.getStartX() - minX));
                                            path.setAttribute("y1", String.valueOf(line.getStartY() - minY));
                                            path.setAttribute("x2", String.valueOf(line.getEndX() - minX));
                                            path.setAttribute("y2", String.valueOf(line.getEndY() - minY));
                                        }
                                    });
                            nodes.stream().filter(n -> (n.getId() != null)
                                    && (n.getId().equals(ElementType.CARTOELEMENT.name() + ElementType.SPLINE.name())
                                    || n.getId().equals(ElementType.CARTOELEMENT.name() + ElementType.LINKEDSURFACE.name())))
                                    .forEach((Node node) -> {
                                        if (node.getClass() == HermiteSplineWithTangent.class) {
                                            HermiteSplineWithTangent polyline = (HermiteSplineWithTangent) node;
                                            // Splines and linked surfaces with no points are
                                            // skipped. Points are written with two decimals under
                                            // Locale.ROOT, so the decimal separator is a dot
                                            // whatever the default locale.
                                            if (polyline.getPoints().size() > 0) {
                                                org.w3c.dom.Element path = doc.createElement("polyline");
                                                idtag.appendChild(path);
                                                path.setAttribute("fill", "rgb(" + (int) (((Color) polyline.getFill()).getRed() * 255) + ","
                                                        + (int) (((Color) polyline.getFill()).getGreen() * 255) + ","
                                                        + (int) (((Color) polyline.getFill()).getBlue() * 255) + ")");
                                                path.setAttribute("fill-opacity", String.valueOf(((Color) polyline.getFill()).getOpacity() * polyline.getOpacity()));
                                                path.setAttribute("stroke", "rgb(" + (int) (((Color) polyline.getStroke()).getRed() * 255) + ","
                                                        + (int) (((Color) polyline.getStroke()).getGreen() * 255) + ","
                                                        + (int) (((Color) polyline.getStroke()).getBlue() * 255) + ")");
                                                path.setAttribute("stroke-width", String.valueOf(polyline.getStrokeWidth() * pageFactor));
                                                path.setAttribute("stroke-opacity", String.valueOf(((Color) polyline.getStroke()).getOpacity() * polyline.getOpacity()));

                                                StringBuilder sb = new StringBuilder();
                                                boolean isX = true;
                                                for (double d : polyline.getPoints()) {
                                                    if (isX) {
                                                        sb.append(String.format(Locale.ROOT, "%.2f", (d - minX))).append(",");
                                                    } else {
                                                        sb.append(String.format(Locale.ROOT, "%.2f", (d - minY))).append(" "); // d is Y here
                                                    }
                                                    isX = !isX;
                                                }
                                                path.setAttribute("points", sb.toString());
                                            }

                                        }
                                    });

                            nodes.stream().filter(n -> (n.getId() != null)
                                    && n.getId().equals(ElementType.CARTOELEMENT.name() + ElementType.OVERLAY.name()))
                                    .forEach((Node node) -> {
                                        if (node.getClass() == ImageView.class) {
                                            ImageView imageView = (ImageView) node;
                                            org.w3c.dom.Element path = doc.createElement("image");
                                            idtag.appendChild(path);
                                            // The image reference is the overlay's image name from
                                            // the ImageView user data. The rotation pivots on the
                                            // image's shifted top-left corner.
                                            path.setAttribute("xlink:href", (((OverlayRectangle) imageView.getUserData()).getImageName()));
                                            path.setAttribute("x", String.valueOf(imageView.getX() - minX));
                                            path.setAttribute("y", String.valueOf(imageView.getY() - minY));
                                            path.setAttribute("width", String.valueOf(imageView.getFitWidth()));
                                            path.setAttribute("height", String.valueOf(imageView.getFitHeight()));
                                            path.setAttribute("preserveAspectRatio", "xMinYMin");
                                            path.setAttribute("transform", "rotate("
                                                    + (((OverlayRectangle) imageView.getUserData()).getRotationAngle()) + " "
                                                    + (imageView.getX() - minX) + " "
                                                    + (imageView.getY() - minY) + ")");
                                            path.setAttribute("opacity", String.valueOf(imageView.getOpacity()));
                                        }
                                    });
                            break;
                        default:
                            break;
                    }

                });
    }

    /**
     * Writes one path per distinct shot colour, holding that colour's filtered segments in ID
     * order. Each segment is offset by its start station's position relative to the first start,
     * as returned by geolocationToMapPaneCoordinates. A move command is emitted only when a
     * segment starts more than 0.5 from the previous end; otherwise the path continues with a line
     * command. Example: an end at (10,5) followed by a start at (10.2,5) adds only L.
     */
    private void writeSVGLines(BitSet filterBitarray, double lineThickness,
            boolean isUniColor, Color uniColor,
            Document doc, org.w3c.dom.Element rootElement, double minX, double minY) {
        org.w3c.dom.Element idtag = doc.createElement("g");
        idtag.setAttribute("id", "Lines");
        rootElement.appendChild(idtag);

        getSurveyData().stream().map((SurveyData s) -> {
            // Colours come from the shots' colour strings, while segments are matched by their
            // LineColored colour, so the two must compare equal for a segment to be drawn.
            return Color.valueOf(s.getColor());
        }).distinct().forEach((Color item) -> {

            org.w3c.dom.Element path = doc.createElement("path");
            idtag.appendChild(path);
            path.setAttribute("fill", "none");
            if (isUniColor) {
                path.setAttribute("stroke", "rgb(" + (int) (uniColor.getRed() * 255) + ","
                        + (int) (uniColor.getGreen() * 255) + ","
                        + (int) (uniColor.getBlue() * 255) + ")");
            } else {
                path.setAttribute("stroke", "rgb(" + (int) (item.getRed() * 255) + ","
                        + (int) (item.getGreen() * 255) + ","
                        + (int) (item.getBlue() * 255) + ")");
            }
            // Stroke opacity follows the shot colour, even in single-colour mode.
            path.setAttribute("stroke-opacity", String.valueOf(item.getOpacity()));

            path.setAttribute("stroke-width", String.valueOf(lineThickness));
            path.setAttribute("stroke-linejoin", "round");
            List<LineColored> segmentordered = fastData.sectionDrawFast.data.stream()
                    .filter((LineColored s) -> s.color.equals(item) && filterBitarray.get(s.ID))
                    .sorted(Comparator.comparing(LineColored::getID))
                    .collect(Collectors.toList());
            if (!segmentordered.isEmpty()) {
                // The path id is the section of the first segment, so a colour shared by several
                // sections is named after one of them.
                path.setAttribute("id", segmentordered.get(0).section);
            }
            // Starting at minus the largest double makes the first distance huge, so the first
            // segment always opens with M.
            Point2D oldend = new Point2D(-Double.MAX_VALUE, -Double.MAX_VALUE);
            StringBuilder arg = new StringBuilder();
            for (LineColored segm : segmentordered) {

                Point2D relativelocationofstart = geolocationToMapPaneCoordinates(firstStartLocation, stationGeolocation[segm.IDStart]);
                if (oldend.subtract(new Point2D(segm.start.getX() + relativelocationofstart.getX(),
                        segm.start.getY() + relativelocationofstart.getY())).magnitude() > 0.5) {
                    arg.append("M ").append(segm.start.getX() + relativelocationofstart.getX() - minX).append(",")
                            .append(segm.start.getY() + relativelocationofstart.getY() - minY).append(" ");
                }
                oldend = new Point2D(segm.end.getX() + relativelocationofstart.getX(),
                        segm.end.getY() + relativelocationofstart.getY());
                arg.append("L ").append(oldend.getX() - minX).append(",").append(oldend.getY() - minY).append(" ");

            }
            path.setAttribute("d", arg.toString());
        });
    }

    /**
     * Writes every filtered segment as its own line in a LinesByDepth group, in the segment's
     * colour. First it measures the depth span of the filtered segments: the maximum and minimum
     * over both ends, and the mean of end depths, falling back to the midpoint. These values are 0
     * when nothing passes the filter. Each segment's start and end depths are then passed with
     * that span to Utils.interpolateColor.
     */
    private void writeSVGLinesByDepth(BitSet filterBitarray, double lineThickness,
            boolean isUniColor, Color uniColor,
            Document doc, org.w3c.dom.Element rootElement, double minX, double minY) {

        org.w3c.dom.Element idtag = doc.createElement("g");
        idtag.setAttribute("id", "LinesByDepth");
        rootElement.appendChild(idtag);

        double maxdepth = this.getSectionfastData().stream().filter(s -> filterBitarray.get(s.ID)).mapToDouble(s -> Math.max(s.depthStart, s.depthEnd)).max().orElse(0.0);
        double mindepth = this.getSectionfastData().stream().filter(s -> filterBitarray.get(s.ID)).mapToDouble(s -> Math.min(s.depthStart, s.depthEnd)).min().orElse(0.0);
        double averagedepth = this.getSectionfastData().stream().filter(s -> filterBitarray.get(s.ID)).mapToDouble(s -> s.depthEnd).average().orElse((maxdepth + mindepth) / 2.0);

        fastData.sectionDrawFast.data.stream()
                .filter((LineColored s) -> filterBitarray.get(s.ID))
                .forEach((LineColored segm) -> {
                    Point2D relativelocationofstart = geolocationToMapPaneCoordinates(firstStartLocation,
                            stationGeolocation[segm.IDStart]);
                    Utils.interpolateColor(segm.depthStart, mindepth, maxdepth, averagedepth);
                    Utils.interpolateColor(segm.depthEnd, mindepth, maxdepth, averagedepth);
                    org.w3c.dom.Element path = doc.createElement("line");
                    idtag.appendChild(path);

                    path.setAttribute("stroke", "rgb(" + (int) (segm.color.getRed() * 255) + ","
                            + (int) (segm.color.getGreen() * 255) + ","
                            + (int) (segm.color.getBlue() * 255) + ")");
                    path.setAttribute("stroke-width", String.valueOf(lineThickness));
                    path.setAttribute("stroke-opacity", String.valueOf(segm.color.getOpacity()));
                    path.setAttribute("x1", String.valueOf(segm.start.getX() + relativelocationofstart.getX() - minX));
                    path.setAttribute("y1", String.valueOf(segm.start.getY() + relativelocationofstart.getY() - minY));
                    path.setAttribute("x2", String.valueOf(segm.end.getX() + relativelocationofstart.getX() - minX));
                    path.setAttribute("y2", String.valueOf(segm.end.getY() + relativelocationofstart.getY() - minY));
                });

    }

    /**
     * Draws each non-START station in the bit set as a circle of the given radius, offset by its
     * start's position relative to the first start. The circle id is the station ID, and its
     * onclick calls clickStation with that id. The fill is the station colour unless single-colour
     * mode is on.
     */
    private void writeSVGStations(BitSet filterbitarray, double stationradius,
            boolean isunicolor, Color unicolor,
            Document doc, org.w3c.dom.Element rootElement, double minX, double minY) {
        org.w3c.dom.Element idtag = doc.createElement("g");
        idtag.setAttribute("id", "Stations");
        rootElement.appendChild(idtag);
        for (Station item : getListStation()) {
            // findByID runs for every station, so each station ID must resolve to a shot.
            if (!findByID(item.IDStation).getType().equals(TypeShot.START.name()) && filterbitarray.get(item.IDStation)) {
                Point2D relativelocationofstart = geolocationToMapPaneCoordinates(firstStartLocation, stationGeolocation[item.IDStart]);
                org.w3c.dom.Element stationtag = doc.createElement("circle");
                idtag.appendChild(stationtag);
                stationtag.setAttribute("cx", String.valueOf(item.position.getX() + relativelocationofstart.getX() - minX));
                stationtag.setAttribute("cy", String.valueOf(item.position.getY() + relativelocationofstart.getY() - minY));
                stationtag.setAttribute("r", String.valueOf(stationradius));
                stationtag.setAttribute("id", String.valueOf(item.IDStation));
                if (isunicolor) {
                    stationtag.setAttribute("style", "fill:rgb(" + (int) (unicolor.getRed() * 255) + ","
                            + (int) (unicolor.getGreen() * 255) + ","
                            + (int) (unicolor.getBlue() * 255) + "); stroke-width:0");
                } else {
                    stationtag.setAttribute("style", "fill:rgb(" + (int) (item.color.getRed() * 255) + ","
                            + (int) (item.color.getGreen() * 255) + ","
                            + (int) (item.color.getBlue() * 255) + "); stroke-width:0");
                }
                stationtag.setAttribute("onclick", "clickStation(this.id)");
            }
        }
    }

    /**
     * Draws each START station in the bit set as a group of three ellipses on one centre: a wide
     * flat one (1.5r by 0.3r), a tall narrow one (0.3r by 1.5r) and a circle of 0.75r, forming a
     * cross over a disc. With r = 2 these are 3 by 0.6, 0.6 by 3 and 1.5. The fill is the single
     * colour or startColor.
     */
    private void writeSVGStarts(BitSet filterbitarray, double stationradius,
            boolean isunicolor, Color unicolor, Color startColor,
            Document doc, org.w3c.dom.Element rootElement, double minX, double minY) {

        org.w3c.dom.Element idGroup = doc.createElement("g");
        idGroup.setAttribute("id", "Starts");
        rootElement.appendChild(idGroup);

        for (Station item : getListStation()) {
            if (findByID(item.IDStation).getType().equals(TypeShot.START.name()) && filterbitarray.get(item.IDStation)) {
                org.w3c.dom.Element idtag = doc.createElement("g");
                idtag.setAttribute("id", "Start: " + item.section);
                idGroup.appendChild(idtag);

                Point2D relativelocationofstart = geolocationToMapPaneCoordinates(firstStartLocation, stationGeolocation[item.IDStart]);
                org.w3c.dom.Element stationtag = doc.createElement("ellipse");
                idtag.appendChild(stationtag);
                stationtag.setAttribute("cx", String.valueOf(item.position.getX() + relativelocationofstart.getX() - minX));
                stationtag.setAttribute("cy", String.valueOf(item.position.getY() + relativelocationofstart.getY() - minY));
                stationtag.setAttribute("rx", String.valueOf(stationradius * 1.5));
                stationtag.setAttribute("ry", String.valueOf(stationradius * 0.3));
                stationtag.setAttribute("id", String.valueOf(item.IDStation));
                if (isunicolor) {
                    stationtag.setAttribute("style", "fill:rgb(" + (int) (unicolor.getRed() * 255) + ","
                            + (int) (unicolor.getGreen() * 255) + ","
                            + (int) (unicolor.getBlue() * 255) + "); stroke-width:0");
                } else {
                    stationtag.setAttribute("style", "fill:rgb(" + (int) (startColor.getRed() * 255) + ","
                            + (int) (startColor.getGreen() * 255) + ","
                            + (int) (startColor.getBlue() * 255) + "); stroke-width:0");
                }
                org.w3c.dom.Element stationtagb = doc.createElement("ellipse");
                idtag.appendChild(stationtagb);
                stationtagb.setAttribute("cx", String.valueOf(item.position.getX() + relativelocationofstart.getX() - minX));
                stationtagb.setAttribute("cy", String.valueOf(item.position.getY() + relativelocationofstart.getY() - minY));
                stationtagb.setAttribute("ry", String.valueOf(stationradius * 1.5));
                stationtagb.setAttribute("rx", String.valueOf(stationradius * 0.3));
                stationtagb.setAttribute("id", String.valueOf(item.IDStation));
                if (isunicolor) {
                    stationtagb.setAttribute("style", "fill:rgb(" + (int) (unicolor.getRed() * 255) + ","
                            + (int) (unicolor.getGreen() * 255) + ","
                            + (int) (unicolor.getBlue() * 255) + "); stroke-width:0");
                } else {
                    stationtagb.setAttribute("style", "fill:rgb(" + (int) (startColor.getRed() * 255) + ","
                            + (int) (startColor.getGreen() * 255) + ","
                            + (int) (startColor.getBlue() * 255) + "); stroke-width:0");
                }

                org.w3c.dom.Element stationtagc = doc.createElement("ellipse");
                idtag.appendChild(stationtagc);
                stationtagc.setAttribute("cx", String.valueOf(item.position.getX() + relativelocationofstart.getX() - minX));
                stationtagc.setAttribute("cy", String.valueOf(item.position.getY() + relativelocationofstart.getY() - minY));
                stationtagc.setAttribute("rx", String.valueOf(stationradius * 0.75));
                stationtagc.setAttribute("ry", String.valueOf(stationradius * 0.75));
                stationtagc.setAttribute("id", String.valueOf(item.IDStation));
                if (isunicolor) {
                    stationtagc.setAttribute("style", "fill:rgb(" + (int) (unicolor.getRed() * 255) + ","
                            + (int) (unicolor.getGreen() * 255) + ","
                            + (int) (unicolor.getBlue() * 255) + "); stroke-width:0");
                } else {
                    stationtagc.setAttribute("style", "fill:rgb(" + (int) (startColor.getRed() * 255) + ","
                            + (int) (startColor.getGreen() * 255) + ","
                            + (int) (startColor.getBlue() * 255) + "); stroke-width:0");
                }
            }
        }
    }

    /**
     * Writes a title row, a header row and one row per shot, with a comma after every field, so
     * each row ends with one. The header and the rows walk the same reflective field list with the
     * same type tests, so each name sits above its value. Both the writer and the given stream are
     * closed at the end.
     */
    public void exportCSVFile(OutputStream outputStream, BitSet filterArray) throws IllegalArgumentException, IOException, IllegalAccessException {
        OutputStreamWriter outputWriter = new OutputStreamWriter(outputStream);
        writeTitleOnSheet(outputWriter);
        outputWriter.append(System.lineSeparator());
        writeHeaderOnSheet(outputWriter);

        outputWriter.append(System.lineSeparator());
        for (SurveyData data : getSurveyData()) {
            writeRowOnSheet(data, outputWriter);
            outputWriter.append(System.lineSeparator());
        }
        outputWriter.flush();
        outputWriter.close();
        outputStream.close();
    }

    private void writeHeaderOnSheet(OutputStreamWriter writer) throws IOException {
        // Only fields typed exactly as one of the three JavaFX simple property classes, or as
        // ProfileShape, become columns. A ProfileShape field expands into five columns.
        for (Field field : SurveyData.class.getDeclaredFields()) {
            field.setAccessible(true);
            if (field.getType().equals(SimpleStringProperty.class)
                    || field.getType().equals(SimpleIntegerProperty.class)
                    || field.getType().equals(SimpleDoubleProperty.class)) {
                writer.append(field.getName());
                writer.append(",");
            }
            if (field.getType().equals(ProfileShape.class)) {
                writer.append("HasProfileAzimut");
                writer.append(",");
                writer.append("ProfileAzimut");
                writer.append(",");
                writer.append("HasProfileTilt");
                writer.append(",");
                writer.append("ProfileTilt");
                writer.append(",");
                writer.append("Angle/Length");
                writer.append(",");
            }
        }

    }

    private void writeRowOnSheet(SurveyData data, OutputStreamWriter writer) throws IOException, IllegalAccessException {
        for (Field field : SurveyData.class.getDeclaredFields()) {
            field.setAccessible(true);
            if (field.getType().equals(SimpleStringProperty.class)) {
                String text = String.valueOf(((SimpleStringProperty) field.get(data)).get());
                // Text containing a comma, a quote or a newline is wrapped in quotes with inner
                // quotes doubled, so 2,5 m is written as "2,5 m". A null value is written as null.
                writer.append(text.contains(",") || text.contains("\"") || text.contains("\n") ? "\"" + text.replace("\"", "\"\"") + "\"" : text);
                writer.append(",");
            }
            if (field.getType().equals(SimpleIntegerProperty.class)) {
                writer.append(String.valueOf(((SimpleIntegerProperty) field.get(data)).get()));
                writer.append(",");
            }
            if (field.getType().equals(SimpleDoubleProperty.class)) {
                writer.append(String.valueOf(((SimpleDoubleProperty) field.get(data)).get()));
                writer.append(",");
            }
            if (field.getType().equals(ProfileShape.class)) {
                ProfileShape profileShape = (ProfileShape) field.get(data);
                writer.append(String.valueOf(profileShape.isHasProfileAzimut()));
                writer.append(",");
                writer.append(String.valueOf(profileShape.getProfileAzimut()));
                writer.append(",");
                writer.append(String.valueOf(profileShape.isHasProfileTilt()));
                writer.append(",");
                writer.append(String.valueOf(profileShape.getProfileTilt()));
                writer.append(",");

                // Radius vectors are flattened into angle;length; pairs inside one field.
                // Semicolons keep them within a single comma-separated cell, so two vectors give
                // a;l;a;l;.
                String value = "";
                value = profileShape.getRadiusCollection().stream()
                        .map((RadiusVector radiusVector) -> radiusVector.getAngle() + ";" + radiusVector.getLength() + ";")
                        .reduce(value, String::concat);
                writer.append(value);
                writer.append(",");
            }
        }
    }

    /**
     * The title row holds the cave name and Unit: followed by the unit.
     */
    private void writeTitleOnSheet(OutputStreamWriter writer) throws IOException {
        writer.append(getCaveName());
        writer.append(",");
        writer.append("Unit: ").append(getUnit());
        writer.append(",");
    }

    public void loadXLSXFile(File theFile) {

    }

    /**
     * Shapes reporting fakeZero are reset with setToZero. loadTMLFile calls this after default
     * walls have been filled in.
     */
    private void setWallsToRealZero() {
        getSurveyData().parallelStream().filter(s -> s.getShape().fakeZero()).forEach(s -> {
            s.getShape().setToZero();
        });
    }

    private void setWallsToOne() {
        getSurveyData().parallelStream().forEach(s -> {
            s.getShape().setToOne();
        });
    }

    public boolean hasData() {
        return !getSurveyData().isEmpty();
    }

    /**
     * Shapes whose radius collection is empty get defaultWall; shapes with any radius vector are
     * left alone.
     */
    private void setWallIfAllEmpty() {
        getSurveyData().parallelStream().forEach((s) -> {
            if (s.getShape().getRadiusCollection().size() == 0) {
                s.getShape().defaultWall();
            }
        });
    }

    /**
     * Besides storing the list, points each constraint back at this file, so a null list throws at
     * forEach.
     */
    @Override
    public void setConstraints(ArrayList<Constraint> constraints) {
        this.constraints = constraints;
        constraints.forEach(c -> c.setAttachedCaveFile(this));
    }

    /**
     * Runs an SRV import through the given task. Fixes are scanned first, then shots; if both come
     * back empty, nothing is built and false is returned. With shots but no fixes, a virtual fix
     * is added first. After buildArianeSurvey fills this file, a report dialog is queued and true
     * is returned without waiting. Once the dialog closes, shots the task left unintegrated are
     * logged at SEVERE.
     */
    public boolean loadSRVFile(List<File> fileList, SRVImportTask srvImportTask) {
        // fileList must not be empty, because its first file names the task.
        srvImportTask.setName(fileList.get(0).getName());
        srvImportTask.unit = getUnit();
        // The cave name is set only when there is none yet.
        if (getCaveName() == null) {
            setCaveName("Import SRV");
        }
        StringBuilder message = new StringBuilder();
        srvImportTask.scanAndAddFix(fileList);
        message.append("Files scanned: ").append(fileList.size()).append("\n");
        message.append("Fixes: ").append(srvImportTask.getListFix().size()).append("\n");
        srvImportTask.scanAndAddShots(fileList);
        message.append("Original data: ").append(srvImportTask.getListShot().size()).append("\n");
        if (srvImportTask.getListFix().isEmpty() && srvImportTask.getListShot().isEmpty()) {
            return false;
        } else {
            if (srvImportTask.getListFix().isEmpty()) {
                srvImportTask.scanAndAddVirtualFix();
            }

            srvImportTask.setCaveFile(this);
            srvImportTask.buildArianeSurvey();
            message.append("Rebuild data: ").append(getSurveyData().stream().filter(d -> d.getType().equals(TypeShot.REAL.name())).count());
            // Alert must be built on the JavaFX application thread, and runLater schedules it
            // there whatever thread calls this method.
            Platform.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.INFORMATION, message.toString(), ButtonType.OK);
                alert.setTitle("SRV Import");
                alert.setHeaderText("Report");
                Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                stage.getIcons().add(new Image(getClass().getResourceAsStream("/com/garribex/cavelib/images/log128sepia.png")));
                alert.showAndWait();
                srvImportTask.getListShot().stream().filter(s -> !s.isIntegrated()).forEach(s -> {
                    Logger.getLogger(CaveFile.class.getName()).log(Level.SEVERE, "Orphans: " + s.getNameFrom() + "\t" + s.getNameTo() + "\t" + s.getSection() + "\t" + s.getOriginalFile());
                });
            });
            return true;
        }
    }

    /**
     * Needs initTaskImportSRVFiles to have run, since importSRVFilesTask is used without a null
     * check. Installs a new SRV_WPJ project and sets the task's file list to the files that
     * project lists for the given file.
     */
    public void loadWPJFile(File file) {
        importSRVFilesTask.setWallImportProject(new SRV_WPJ());
        importSRVFilesTask.setFileList(importSRVFilesTask.getWallImportProject().getFilesFromProject(file));
    }

    /**
     * Same precondition as loadWPJFile. Replaces the project object and leaves the file list
     * unchanged.
     */
    public void setDefaultWallImportParameter() {
        importSRVFilesTask.setWallImportProject(new SRV_WPJ());
    }

    /**
     * Writes the corridors not flagged NoShow as one OBJ mesh. Vertices are either local map
     * coordinates with Y negated, or UTM coordinates built from the first start and per-unit scale
     * factors. Each vertex carries a DEPTH value from 0 to 255, and triangle indexes are offset
     * per corridor. The merged object's Z is multiplied by −1 before saving.
     */
    public void exportOBJFile(File file, BitSet filterArray,
            boolean UTMCoord)
            throws IOException {

        OBJObject globalOBJ = new OBJObject();
        OBJObject corridorOBJ = new OBJObject();
        // minZ and maxZ start at 0, so the range always includes 0. For example, vertices between
        // −20 and −5 give a range of −20 to 0.
        double minZ = 0;
        double maxZ = 0;
        List<Corridor> toBeExportedCorridors = this.getCorridors().stream().filter(c -> !c.getNoShow()).collect(Collectors.toList());

        for (Corridor corridor : toBeExportedCorridors) {
            for (PointWithNormal p : corridor.getListPointswithNormal()) {
                if (p.point.getZ() > maxZ) {
                    maxZ = p.point.getZ();
                }
                if (p.point.getZ() < minZ) {
                    minZ = p.point.getZ();
                }
            }
        }

        // The reference is the first start itself, at zero offset, converted to UTM.
        Location reference = getLocationFromCenterGPSandOffsetKML(getFirstStartId(), 0, 0, 0);
        Point2D UTMRef = GeoUTMConverter.ToUTM(reference.getLatitude(), reference.getLongitude());
        BigDecimal UTMRefX = new BigDecimal(UTMRef.getX());
        BigDecimal UTMRefY = new BigDecimal(UTMRef.getY());

        // Scale factors come from moving 100 units east and 100 units north of the reference and
        // dividing the UTM change by 100, which gives UTM meters per map unit on each axis.
        Location referenceX = getLocationFromCenterGPSandOffsetKML(getFirstStartId(), 100, 0, 0);
        Location referenceY = getLocationFromCenterGPSandOffsetKML(getFirstStartId(), 0, 100, 0);
        BigDecimal UTMXFactor = new BigDecimal((GeoUTMConverter.ToUTM(referenceX.getLatitude(), referenceX.getLongitude()).getX() - UTMRef.getX()) / 100.0);
        BigDecimal UTMYFactor = new BigDecimal((GeoUTMConverter.ToUTM(referenceY.getLatitude(), referenceY.getLongitude()).getY() - UTMRef.getY()) / 100.0);

        for (Corridor corridor : toBeExportedCorridors) {
            for (PointWithNormal p : corridor.getListPointswithNormal()) {
                if (UTMCoord) {
                    BigDecimal px = new BigDecimal(p.point.getX());
                    BigDecimal py = new BigDecimal(p.point.getY());

                    // UTM X adds px times the east factor, and UTM Y subtracts py times the north
                    // factor, because map Y grows opposite to northing. Z is converted with
                    // CONVERT_FT_M when the unit is feet. BigDecimal holds the sums until the
                    // final doubleValue.
                    corridorOBJ.pointList.add(new Point3D(UTMRefX.add(px.multiply(UTMXFactor)).doubleValue(), UTMRefY.subtract(py.multiply(UTMYFactor)).doubleValue(), getUnit().contains(Constant.FEETUNIT.getSymbol()) ? p.point.getZ() * Constant.CONVERT_FT_M : p.point.getZ()));
                } else {
                    // Local mode keeps X, negates Y and keeps Z in the file unit.
                    corridorOBJ.pointList.add(new Point3D(p.point.getX(), -p.point.getY(), p.point.getZ()));
                }
                corridorOBJ.normalList.add(p.normal);
                // DEPTH scales Z into 0 to 255 over minZ..maxZ. With a range of −20 to 0, Z = −5
                // gives 255·15/20 = 191.25, which casts to 191. If every Z is 0, the division
                // gives NaN, which casts to 0.
                corridorOBJ.parameterList.add("DEPTH " + (int) (255.0 * (p.point.getZ() - minZ) / (maxZ - minZ)));
            }
        }

        // OBJ indexes count from 1, so the offset starts at 1 and grows by each corridor's point
        // count, pointing later corridors' triangles at their own vertices in the shared lists.
        // Each corner index is pushed twice, as A A B B C C.
        int decalageindice = 1;
        for (Corridor corridor : toBeExportedCorridors) {
            for (TriangleIndices t : corridor.getListTriangleIndices()) {
                IndiceSet indiceSet = new IndiceSet();
                indiceSet.indices.add((t.indiceA + decalageindice));
                indiceSet.indices.add((t.indiceA + decalageindice));
                indiceSet.indices.add((t.indiceB + decalageindice));
                indiceSet.indices.add((t.indiceB + decalageindice));
                indiceSet.indices.add((t.indiceC + decalageindice));
                indiceSet.indices.add((t.indiceC + decalageindice));
                corridorOBJ.indiceSetList.add(indiceSet);
            }
            decalageindice += corridor.getListPointswithNormal().size();
        }

        globalOBJ.merge(corridorOBJ);
        double stretchZ = 1.0;
        // With stretchZ at 1, this only flips the sign of Z.
        globalOBJ.stretch(1.0, 1.0, -stretchZ);
        globalOBJ.saveOBJ(file);
    }

    /**
     * Holds pairs of full and short tag names shared by shortenXML and processInXML.
     * listAbbreviations is applied in both directions. listUpdates is applied only from full to
     * short inside processInXML, where its short side is the lower-camel name. Both lists are
     * static and mutable, so a change affects every CaveFile.
     */
    public static class XMLAbbreviation {

        static ArrayList<XMLAbbreviation> listAbbreviations = new ArrayList<>();
        static ArrayList<XMLAbbreviation> listUpdates = new ArrayList<>();
        //full format
        //<Longitude>...</Longitude>
        //short format
        //<LGT>...</LGT>
        static {
            // Expansion walks this list in order, so if two entries shared a short name, every
            // such tag would become the earlier entry's full name. ID maps to itself.
            listAbbreviations.add(new XMLAbbreviation("SurveyData", "SRVD"));
            listAbbreviations.add(new XMLAbbreviation("Shape", "SH"));
            listAbbreviations.add(new XMLAbbreviation("RadiusCollection", "RC"));
            listAbbreviations.add(new XMLAbbreviation("RadiusVector", "RV"));
            listAbbreviations.add(new XMLAbbreviation("angle", "ag"));
            listAbbreviations.add(new XMLAbbreviation("length", "lg"));
            listAbbreviations.add(new XMLAbbreviation("TensionProfile", "tp"));
            listAbbreviations.add(new XMLAbbreviation("TensionCorridor", "tc"));
            listAbbreviations.add(new XMLAbbreviation("hasProfileAzimut", "HPRA"));
            listAbbreviations.add(new XMLAbbreviation("hasProfileTilt", "HPRT"));
            listAbbreviations.add(new XMLAbbreviation("profileAzimut", "PRAZ"));
            listAbbreviations.add(new XMLAbbreviation("profileTilt", "PRT"));
            listAbbreviations.add(new XMLAbbreviation("Azimut", "AZ"));
            listAbbreviations.add(new XMLAbbreviation("ClosureToID", "CID"));
            listAbbreviations.add(new XMLAbbreviation("Color", "CL"));
            listAbbreviations.add(new XMLAbbreviation("Comment", "CM"));
            listAbbreviations.add(new XMLAbbreviation("Date", "DT"));
            listAbbreviations.add(new XMLAbbreviation("Depth", "DP"));
            listAbbreviations.add(new XMLAbbreviation("DepthIn", "DPI"));
            listAbbreviations.add(new XMLAbbreviation("Down", "D"));
            listAbbreviations.add(new XMLAbbreviation("Explorer", "EX"));
            listAbbreviations.add(new XMLAbbreviation("Excluded", "EXC"));
            listAbbreviations.add(new XMLAbbreviation("FromID", "FRID"));
            listAbbreviations.add(new XMLAbbreviation("ID", "ID"));
            listAbbreviations.add(new XMLAbbreviation("Inclination", "INC"));
            listAbbreviations.add(new XMLAbbreviation("Latitude", "LT"));
            listAbbreviations.add(new XMLAbbreviation("Left", "L"));
            listAbbreviations.add(new XMLAbbreviation("Length", "LG"));
            listAbbreviations.add(new XMLAbbreviation("Locked", "LK"));
            listAbbreviations.add(new XMLAbbreviation("Longitude", "LGT"));
            listAbbreviations.add(new XMLAbbreviation("Name", "NM"));
            listAbbreviations.add(new XMLAbbreviation("Profiletype", "PRTY"));
            listAbbreviations.add(new XMLAbbreviation("Right", "R"));
            listAbbreviations.add(new XMLAbbreviation("Section", "SC"));
            listAbbreviations.add(new XMLAbbreviation("Type", "TY"));
            listAbbreviations.add(new XMLAbbreviation("Up", "U"));

            // These rename capitalised tags to the lower-camel names handed to the unmarshaller.
            // shortenXML does not apply them.
            listUpdates.add(new XMLAbbreviation("Unit", "unit"));
            listUpdates.add(new XMLAbbreviation("CaveName", "caveName"));
            listUpdates.add(new XMLAbbreviation("GeoCoding", "geoCoding"));
            listUpdates.add(new XMLAbbreviation("Description", "description"));

        }

        public XMLAbbreviation(String full, String abreviated) {
            this.full = full;
            this.abreviated = abreviated;
        }

        /**
         * Returns <Full> and </Full> for each entry in list order, beginning <SurveyData>,
         * </SurveyData>, <Shape>, </Shape>.
         */
        public static String[] getFullList() {
            return listAbbreviations.stream().map(abr -> List.of("<" + abr.getFull() + ">", "</" + abr.getFull() + ">")).flatMap(Collection::stream).toArray(String[]::new);
        }

        /**
         * Same layout for short names, beginning <SRVD>, </SRVD>, <SH>, </SH>.
         */
        public static String[] getShortList() {
            return listAbbreviations.stream().map(abr -> List.of("<" + abr.getAbreviated() + ">", "</" + abr.getAbreviated() + ">")).flatMap(Collection::stream).toArray(String[]::new);
        }
        String full;
        String abreviated;

        String getFull() {
            return full;
        }

        public void setFull(String full) {
            this.full = full;
        }

        String getAbreviated() {
            return abreviated;
        }

        public void setAbreviated(String abreviated) {
            this.abreviated = abreviated;
        }

    }

    /**
     * Holds one parsed survey row before it becomes a station; the loaders set its fields
     * directly. Id is set only by the full constructor, so rows built with the empty constructor
     * keep 0. Inc holds degrees that the loaders feed into the sine depth formula when
     * usesInclination is true.
     */
    static final class SegmentImport {

        String Survey_name;
        LocalDate Survey_date;
        String Comment;
        String Team;
        String From;
        String To;
        double Length;
        double Bearing;
        double Inc;
        double Left;
        double Right;
        double Up;
        double Down;
        String Colorcode;
        /**
         * Defaults to false. The DAT loader always passes true, and the TRO loader takes it from
         * the section's Param line.
         */
        boolean usesInclination = false;
        private int Id;

        SegmentImport() {
        }

        SegmentImport(int ID, String surveyName, String colorcode, String team, LocalDate surveyDate, String from, String to, double length, double bearing, double inc, double left, double right, double up, double down, String comment, boolean usesInclination) {
            this.Id = ID;
            this.Survey_name = surveyName;
            this.Colorcode = colorcode;
            this.Team = team;
            this.Survey_date = surveyDate;
            this.From = from;
            this.To = to;
            this.Length = length;
            this.Bearing = bearing;
            this.Inc = inc;
            this.Left = left;
            this.Right = right;
            this.Up = up;
            this.Down = down;
            this.Comment = comment;
            this.usesInclination = usesInclination;
        }

        int getId() {
            return Id;
        }

    }

    /**
     * newLine always writes CR LF, instead of the platform line separator that BufferedWriter's
     * own newLine uses.
     */
    public static class WindowsBufferedWriter extends BufferedWriter {

        public WindowsBufferedWriter(Writer out) {
            super(out);
        }

        @Override
        public void newLine() throws IOException {
            write("\r\n");
        }
    }

    /**
     * Shows a non-modal error alert from any thread by queuing it with runLater. The header reads
     * ERROR CODE : followed by the code, and the body is the message. The window becomes the owner
     * only when it is not null.
     */
    public static class ErrorBox {

        public static void show(String message, int errorCode, Window window) {
            Platform.runLater(() -> {
                Alert alertInvalidInfo;
                alertInvalidInfo = new Alert(Alert.AlertType.ERROR, "ERROR", new ButtonType[]{});
                alertInvalidInfo.initModality(Modality.NONE);
                if (window != null) {
                    alertInvalidInfo.initOwner(window);
                }
                alertInvalidInfo.setContentText(message);
                alertInvalidInfo.getDialogPane().setHeaderText("ERROR CODE : " + errorCode);
                alertInvalidInfo.showAndWait();
            });
        }
    }

    /**
     * Same queued, non-modal pattern as ErrorBox for a warning, with the header cleared to null
     * and the message as content.
     */
    public static class WarningBox {

        public static void show(String message, String Title, Window window) {
            Platform.runLater(() -> {
                Alert alertInvalidInfo;
                alertInvalidInfo = new Alert(Alert.AlertType.WARNING, Title, new ButtonType[]{});
                alertInvalidInfo.initModality(Modality.NONE);
                if (window != null) {
                    alertInvalidInfo.initOwner(window);
                }
                alertInvalidInfo.setContentText(message);
                alertInvalidInfo.getDialogPane().setHeaderText(null);
                alertInvalidInfo.showAndWait();
            });
        }
    }
}

/*
 * Stores one cave survey. It holds a list of SurveyData stations linked by from-IDs and closure
 * IDs, plus annotations, a unit and descriptive fields, mapped to XML through JAXB annotations on
 * the getters. Each added station gets an ID one above the current maximum, and addClosing,
 * mergeSurvey and relink all work through those IDs. Merging converts the incoming stations to
 * this survey's unit and renumbers them past its highest ID. reportError checks the links and
 * compares each depth change with its shot length.
 */
package com.garribex.cavelib;

import com.garribex.cavelib.aggregator.Aggregation;
import com.garribex.cavelib.api.CaveSurveyInterface;
import com.garribex.cavelib.api.SurveyDataInterface;
import com.garribex.cavelib.component.Annotation;
import com.garribex.cavelib.component.DataError;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.ProfileType;
import com.garribex.cavelib.component.corridor.RadiusVector;
import com.garribex.types.tools.Utils;

import java.time.LocalDate;
import java.util.ArrayList;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

public class CaveSurvey implements CaveSurveyInterface {

    /**
     * Excluded from field mapping; JAXB reads and writes the stations through the annotated
     * getSurveyData instead.
     */
    @XmlTransient
    private ArrayList<SurveyData> surveyData;
    private String description;
    private String geoCoding;
    private String caveName;
    private String unit;
    private Boolean useMagneticAzimuth;

    private DoubleProperty firstStartAbsoluteElevation = new SimpleDoubleProperty(0);
    @XmlTransient
    private ArrayList<Annotation> listAnnotation;

    /**
     * Starts with empty lists and magnetic azimuth on. The unit stays null until set, which
     * mergeSurvey handles by adopting the merged survey's unit.
     */
    protected CaveSurvey() {

        setSurveyData(new ArrayList<>());
        setListAnnotation(new ArrayList<>());
        setUseMagneticAzimuth(true);
    }

    @Override
    public double getFirstStartAbsoluteElevation() {
        return firstStartAbsoluteElevation.get();
    }

    public void setFirstStartAbsoluteElevation(double firstStartAbsoluteElevation) {
        this.firstStartAbsoluteElevation.set(firstStartAbsoluteElevation);
    }

    /**
     * Returns the property itself so views can bind to the elevation; the plain getter and setter
     * act on the same property.
     */
    public DoubleProperty firstStartAbsoluteElevationProperty() {
        return firstStartAbsoluteElevation;
    }

    /**
     * Each call returns a new observable wrapper backed by the live station list, so edits made
     * through it change this survey.
     */
    public ObservableList<SurveyData> getObservableData() {
        return FXCollections.observableList(getSurveyData());
    }

    /**
     * A station with no section matches only a null namesection; the others compare their tag-free
     * section text. An empty survey returns false.
     */
    public Boolean isSectionExisting(String namesection) {
        return getSurveyData().stream().anyMatch(s -> (s.getSection() == null) ? namesection == null : s.getSectionNoTags().equals(namesection));
    }


    @XmlElementWrapper(name = "ListAnnotation")
    @XmlElement(name = "Annotation")
    public ArrayList<Annotation> getListAnnotation() {
        return listAnnotation;
    }

    public void setListAnnotation(ArrayList<Annotation> listAnnotation) {
        this.listAnnotation = listAnnotation;
    }


    /**
     * Returns 0 for an empty survey, otherwise one above the highest ID, so gaps are never reused:
     * IDs 0, 3 and 5 give 6.
     */
    private int getUniqueID() {
        if (getSurveyData().isEmpty())
            return 0;
        else {
            return getSurveyData().stream().mapToInt(SurveyData::getID).max().orElse(0) + 1;
        }
    }


    /**
     * Converts lengths, depths and section radii between meters and feet, then relabels the unit;
     * a unit already containing UnitTo is left alone. Feet results are rounded to one decimal and
     * meter results to two. So 10 m becomes 32.8 ft, and 32.8 ft becomes 9.99744, which rounds to
     * 10.0 m.
     */
    private void convertProjectUnit(String UnitTo) {
        if (getUnit().contains(UnitTo)) return;

        double conversionFactor;
        if (getUnit().contains(Constant.METERUNIT.getSymbol())) {
            conversionFactor = Constant.CONVERT_M_FT;
            setUnit(Constant.FEETUNIT.getSymbol());
        } else {
            conversionFactor = Constant.CONVERT_FT_M;
            setUnit(Constant.METERUNIT.getSymbol());
        }
        getSurveyData().forEach(s -> {
            if (conversionFactor == Constant.CONVERT_M_FT) {
                s.setLength(Utils.roundTo1Decimal(s.getLength() * conversionFactor));
                s.setDepth(Utils.roundTo1Decimal(s.getDepth() * conversionFactor));
                s.setDepthIn(Utils.roundTo1Decimal(s.getDepthIn() * conversionFactor));
                s.getShape().getRadiusCollection().forEach(t ->
                        t.setLength(Utils.roundTo1Decimal(t.getLength() * conversionFactor)));
            } else {
                s.setLength(Utils.roundTo2Decimal(s.getLength() * conversionFactor));
                s.setDepth(Utils.roundTo2Decimal(s.getDepth() * conversionFactor));
                s.setDepthIn(Utils.roundTo2Decimal(s.getDepthIn() * conversionFactor));
                s.getShape().getRadiusCollection().forEach(t ->
                        t.setLength(Utils.roundTo2Decimal(t.getLength() * conversionFactor)));
            }
        });
    }

    /**
     * Find a SurveyData with its ID
     *
     * @param id station ID
     * @return the SurveyData seeked, or a new SurveyData if none matches
     */
    public SurveyData findFastByID(int id) {
        // When no station matches, the fresh SurveyData returned is not in the list, so edits to
        // it do not reach the survey.
        return getSurveyData().stream().filter(s -> s.getID() == id).findFirst().orElse(new SurveyData());
    }

    /**
     * Find a SurveyData with its ID
     *
     * @param id station ID
     * @return the SurveyData seeked, or a new SurveyData if none matches
     */
    protected SurveyData findByID(int id) {
        // Same lookup as findFastByID, with protected access.
        return getSurveyData().stream().filter(s -> s.getID() == id).findFirst().orElse(new SurveyData());
    }

    /**
     * The default label gives a station named CLOSURE:CLOSURE.
     */
    public void addClosing(int indexfrom, int indexto) {
        addClosing(indexfrom, indexto, "CLOSURE");
    }

    /**
     * Adds a zero-length CLOSURE shot from indexfrom that closes onto indexto, dated today.
     * Section and explorer are copied from the from-station, or from a blank SurveyData if
     * indexfrom is unknown. The new station's ID is not returned.
     */
    public void addClosing(int indexfrom, int indexto, String stationName) {
        SurveyData stationfrom = findFastByID(indexfrom);

        addStation(stationfrom.getSection(), stationfrom.getExplorer(),
                LocalDate.now(), "CLOSURE:" + stationName, 0, 0, 0, 0, indexfrom,
                indexto, TypeShot.CLOSURE.name(), Color.TRANSPARENT, 0, 0, 0, 0, 0, 0,
                TypeShot.CLOSURE.name(), ProfileType.VERTICAL.name(), false);

    }

    /**
     * add a new survey from a preexisting survey, a specific aggregation and the name of the added structure
     * note that if the added structure is not at the same unit that the current one, conversion is done.
     *
     * @param survey      survey to add
     * @param aggregation the aggregation object you want to add the aggregation to
     * @param member      the name you picked for the structure
     */

    public void mergeSurvey(CaveSurvey survey, Aggregation aggregation, String member) {
        // An empty survey adopts the incoming unit, so the first merge never converts.
        if (this.getUnit() == null || this.getUnit().isEmpty())
            this.setUnit(survey.getUnit());

        // The incoming survey itself is converted, which changes its stored values and unit.
        if (!this.getUnit().equals(survey.getUnit())) {
            // performs conversion
            survey.convertProjectUnit(this.getUnit());
        }

        // source station
        int highestid = getSurveyData().stream().mapToInt(SurveyData::getID).max().orElse(-1) + 1;

        //add the fragment to the list
        survey.getSurveyData().forEach(item -> {
            if (item.getClosureToID() != Constant.NOT_DEFINED)
                item.setClosureToID(item.getClosureToID() + highestid);
            if (item.getFromID() != Constant.NOT_DEFINED)
                item.setFromID(item.getFromID() + highestid);

            int oldID = item.getID();
            item.setID(item.getID() + highestid);
            this.getSurveyData().add(item);

            if (aggregation != null && member != null)
                aggregation.addLink(member, oldID, getSurveyData().indexOf(item));
        });
    }


    /**
     * Null text arguments are stored as empty strings, but datetime must not be null. The color is
     * stored in its text form. The ID is taken from getUniqueID before the station is added and is
     * returned so callers can use it as the fromid of later shots.
     */
    public int addStation(String sectionname, String explorer, LocalDate datetime,
                          String nomstation, double direction, double length,
                          double depthin, double depth, int fromid, int toid, String type, Color color,
                          double longitude, double latitude,
                          double up, double down, double left, double right,
                          String comment, String profiletype, boolean islocked) {
        SurveyData surveydata = new SurveyData();
        surveydata.setSection((sectionname == null) ? "" : sectionname);
        surveydata.setExplorer((explorer == null) ? "" : explorer);

        surveydata.setDate(datetime.toString());
        surveydata.setName((nomstation == null) ? "" : nomstation);
        surveydata.setAzimut(direction);

        surveydata.setLength(length);
        surveydata.setDepthIn(depthin);
        surveydata.setDepth(depth);

        surveydata.setFromID(fromid);
        surveydata.setClosureToID(toid);

        surveydata.setType(type);
        surveydata.setType(type);
        surveydata.setColor(String.valueOf(color));

        surveydata.setLongitude(longitude);
        surveydata.setLatitude(latitude);

        surveydata.setUp(up);
        surveydata.setDown(down);
        surveydata.setLeft(left);
        surveydata.setRight(right);
        surveydata.setComment((comment == null) ? "" : comment);


        surveydata.setProfileType(profiletype);
        surveydata.setID(getUniqueID());
        surveydata.setLocked(islocked);

        // A station with no section radii gets four RadiusVector entries with first arguments 0,
        // 180, 90 and 270 and a second argument of 0.
        if (surveydata.getShape().getRadiusCollection().size() == 0) {
            surveydata.getShape().getRadiusCollection().add(new RadiusVector(0, 0));
            surveydata.getShape().getRadiusCollection().add(new RadiusVector(180, 0));
            surveydata.getShape().getRadiusCollection().add(new RadiusVector(90, 0));
            surveydata.getShape().getRadiusCollection().add(new RadiusVector(270, 0));
        }

        getSurveyData().add(surveydata);

        return surveydata.getID();
    }


    /**
     * return a report of what was incoherent in the survey data
     *
     * @return an arraylist of error. Each error have a title (extra info) and the datalineid of the station concerned
     */
    public ArrayList<DataError> reportError() {
        ArrayList<DataError> report = new ArrayList<>();

        // Only stations with a defined fromID are checked. A missing parent gives an error;
        // otherwise a non-closure shot whose depth change exceeds its length is reported with the
        // excess. Example: parent depth 10, station depth 25 and length 12 give 15 - 12 = 3.0, so
        // the message ends (3.0m) when the unit is m.
        getSurveyData().forEach(item -> {
            if (item.getFromID() != Constant.NOT_DEFINED) {
                // check if the reference id station exists
                if (getSurveyData().stream().noneMatch(s -> s.getID() == item.getFromID())) {
                    report.add(new DataError("Station " + item.getID() + " comes from unknown station", item.getID()));
                } else if (item.getClosureToID() == Constant.NOT_DEFINED && Math.abs(getSurveyData().stream().filter(s -> s.getID() == item.getFromID()).findAny().get().getDepth() - item.getDepth()) > item.getLength()) {
                    double missingVariation = Math.abs(getSurveyData().stream().filter(s -> s.getID() == item.getFromID()).findAny().get().getDepth() - item.getDepth()) - item.getLength();
                    report.add(new DataError("Station " + item.getID() + " length incoherent with depth variation (" + Utils.roundTo1Decimal(missingVariation) + getUnit() + ")", item.getID()));

                }
            }
        });

        return report;
    }

    /**
     * Relink to one another. the child station obtain its parent ID in from.
     * @param idChild the child station
     * @param idParent the parent station
     */
    public void relink(int idChild, int idParent) {
        // An unknown child ID changes only a throwaway object, so the survey is left unlinked; the
        // parent ID is not checked.
        findByID(idChild).setFromID(idParent);
    }

    /**
     * Get the Data of the survey
     *
     * @return the ArrayList
     */

    @XmlElementWrapper(name = "Data")
    @XmlElement(name = "SurveyData")
    public ArrayList<SurveyData> getSurveyData() {
        return surveyData;
    }

    public void setSurveyData(ArrayList<SurveyData> surveyData) {
        this.surveyData = surveyData;
    }

    @Override
    @XmlTransient
    public ArrayList<SurveyDataInterface> getSurveyDataInterface() {
        // Returns a new list of the same stations, so adding to or removing from it leaves the
        // survey's list unchanged.
        return new ArrayList<>(surveyData);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGeoCoding() {
        return geoCoding;
    }

    public void setGeoCoding(String geoCoding) {
        this.geoCoding = geoCoding;
    }

    public String getCaveName() {
        return caveName;
    }

    public void setCaveName(String caveName) {
        this.caveName = caveName;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Boolean getUseMagneticAzimuth() {
        return useMagneticAzimuth;
    }

    public void setUseMagneticAzimuth(Boolean useMagneticAzimuth) {
        this.useMagneticAzimuth = useMagneticAzimuth;
    }
}

package com.garribex.cavelib.component;

import com.garribex.cavelib.api.SurveyDataInterface;
import com.garribex.cavelib.component.corridor.ProfileShape;
import com.garribex.cavelib.component.corridor.RadiusVector;

import java.time.LocalDate;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * This class is designed to contain the topographical data of one shot.
 */
@XmlRootElement(name = "SurveyData")
public final class SurveyData implements SurveyDataInterface {
    public static final String EXPLORERTAGIN = "<Explorer>";
    public static final String EXPLORERTAGOUT = "</Explorer>";
    public static final String SURVEYORTAGIN = "<Surveyor>";
    public static final String SURVEYORTAGOUT = "</Surveyor>";
    public static final String SECTIONDESCRIPTIONTAGIN = "<SectionDescription>";
    public static final String SECTIONDESCRIPTIONTAGOUT = "</SectionDescription>";
    @XmlTransient
    private final SimpleIntegerProperty closureToID;
    @XmlTransient
    private final SimpleStringProperty section;
    @XmlTransient
    private final SimpleStringProperty type;
    @XmlTransient
    private final SimpleStringProperty explorer;
    @XmlTransient
    private final SimpleStringProperty color;
    @XmlTransient
    private final SimpleStringProperty profileType;
    @XmlTransient
    private final SimpleStringProperty date;
    @XmlTransient
    private final SimpleDoubleProperty length;
    @XmlTransient
    private final SimpleDoubleProperty azimut;
    @XmlTransient
    private final SimpleDoubleProperty inclination;
    @XmlTransient
    private final SimpleDoubleProperty depth;
    @XmlTransient
    private final SimpleDoubleProperty depthIn;
    @XmlTransient
    private final SimpleDoubleProperty down;
    @XmlTransient
    private final SimpleDoubleProperty up;
    @XmlTransient
    private final SimpleDoubleProperty right;
    @XmlTransient
    private final SimpleDoubleProperty left;
    @XmlTransient
    private final SimpleDoubleProperty longitude;
    @XmlTransient
    private final SimpleDoubleProperty latitude;
    @XmlTransient
    private final SimpleStringProperty comment;
    @XmlTransient
    private final SimpleBooleanProperty locked;
    /**
     * The unique ID of this shot
     */
    @XmlTransient
    private final SimpleIntegerProperty ID;
    /**
     * The shot start id (used for branch).
     */
    @XmlTransient
    private final SimpleIntegerProperty fromID = new SimpleIntegerProperty();
    @XmlTransient
    private final SimpleStringProperty name;
    @XmlTransient
    private final SimpleBooleanProperty excluded;
    @XmlTransient
    private ProfileShape shape;
    @XmlTransient
    private LocalDate dategiven;

    /**
     * Public basic constructor.
     */
    public SurveyData() {
        this.color = new SimpleStringProperty();
        this.comment = new SimpleStringProperty("");
        this.date = new SimpleStringProperty();
        this.explorer = new SimpleStringProperty();
        this.name = new SimpleStringProperty();
        this.section = new SimpleStringProperty();
        this.type = new SimpleStringProperty("");
        this.azimut = new SimpleDoubleProperty();
        this.depth = new SimpleDoubleProperty();
        this.depthIn = new SimpleDoubleProperty();
        this.down = new SimpleDoubleProperty();
        this.inclination = new SimpleDoubleProperty();
        this.latitude = new SimpleDoubleProperty();
        this.left = new SimpleDoubleProperty();
        this.length = new SimpleDoubleProperty();
        this.longitude = new SimpleDoubleProperty();
        this.right = new SimpleDoubleProperty();
        this.up = new SimpleDoubleProperty();
        this.closureToID = new SimpleIntegerProperty();
        this.ID = new SimpleIntegerProperty();
        this.locked = new SimpleBooleanProperty();
        this.profileType = new SimpleStringProperty("");
        this.excluded = new SimpleBooleanProperty();
        this.shape = new ProfileShape();
        left.addListener(onChangeLeftListener());
        right.addListener(onChangeRightListener());
        down.addListener(onChangeDownListener());
        up.addListener(onChangeUpListener());
    }

    /**
     * Public constructor that clones an existing SurveyData.
     *
     * @param data The survey data to clone.
     */
    public SurveyData(SurveyData data) {
        this();
        this.setFromID(data.getFromID());
        this.setColor(data.getColor());
        this.setComment(data.getComment());
        this.setDate(data.getDate());
        this.setExplorer(data.getExplorer());
        this.setName(data.getName());
        this.setSection(data.getSection());
        this.setType(data.getType());
        this.setAzimut(data.getAzimut());
        this.setDepth(data.getDepth());
        this.setDepthIn(data.getDepthIn());
        this.setDown(data.getDown());
        this.setExcluded(data.isExcluded());
        this.setInclination(data.getInclination());
        this.setLatitude(data.getLatitude());
        this.setLeft(data.getLeft());
        this.setLength(data.getLength());
        this.setLongitude(data.getLongitude());
        this.setRight(data.getRight());
        this.setUp(data.getUp());
        this.setClosureToID(data.getClosureToID());
        this.setFromID(data.getFromID());
        this.setID(data.getID());
        this.setLocked(data.isLocked());
        this.setProfileType(data.getProfileType());
        this.getShape().setHasProfileAzimut(data.getShape().isHasProfileAzimut());
        this.getShape().setHasProfileTilt(data.getShape().isHasProfileTilt());
        this.getShape().setProfileAzimut(data.getShape().getProfileAzimut());
        this.getShape().setProfileTilt(data.getShape().getProfileTilt());
        this.getShape().getRadiusCollection().clear();
        data.getShape().getRadiusCollection().forEach(r -> {
            RadiusVector copy = new RadiusVector(r.getAngle(), r.getLength());
            copy.setTensionProfile(r.getTensionProfile());
            copy.setTensionCorridor(r.getTensionCorridor());
            this.getShape().getRadiusCollection().add(copy);
        });
    }

    public static String getSectionTaggedElement(String tagIn, String tagOut, String section) {
        int indexStart = section.indexOf(tagIn);
        int indexEnd = section.indexOf(tagOut);
        return (indexStart == -1 || indexEnd == -1)
                ? ""
                : section.substring(indexStart + tagIn.length(), indexEnd);
    }

    public static String getSectionNameWithoutTags(String section) {
        final int index = section.indexOf(SECTIONDESCRIPTIONTAGIN);
        return index == -1 ? section : section.substring(0, section.indexOf(SECTIONDESCRIPTIONTAGIN));
    }

    public static String getExplorerSurveyorXML(String explorer, String surveyor) {
        String expXML = EXPLORERTAGIN + explorer + EXPLORERTAGOUT;
        String surXML = SURVEYORTAGIN + surveyor + SURVEYORTAGOUT;
        return (explorer.isBlank() ? "" : expXML) + (surveyor.isBlank() ? "" : surXML);
    }

    /**
     * Extract the section name (the part before SECTIONDESCRIPTIONTAGIN) from section.
     *
     * @return the section without its description tags, or the whole section if there are none
     */
    public String getSectionNoTags() {
        final int index = section.get().indexOf(SECTIONDESCRIPTIONTAGIN);
        return index == -1 ? section.get() : section.get().substring(0, section.get().indexOf(SECTIONDESCRIPTIONTAGIN));
    }

    /**
     * Extract the section description tags (begining with SECTIONDESCRIPTIONTAGIN and ending with SECTIONDESCRIPTIONTAGOUT) from section.
     *
     * @return if existing the section description, else a empty string
     */
    public String getSectionTags() {
        int indexStart = section.get().indexOf(SECTIONDESCRIPTIONTAGIN);
        int indexEnd = section.get().indexOf(SECTIONDESCRIPTIONTAGOUT);
        return (indexStart == -1 || indexEnd == -1)
                ? ""
                : section.get().substring(indexStart, indexEnd + SECTIONDESCRIPTIONTAGOUT.length());
    }

    /**
     * Get the exclude state.
     * <ul>
     * <li>True if the shot must be not used in processing.</li>
     * </ul>
     *
     * @return the exclude state
     */
    @XmlElement(name = "Excluded")
    public Boolean isExcluded() {
        return this.excluded.get();
    }

    /**
     * Get the exclude state.
     * <ul>
     * <li>True if the shot must be not used in processing</li>
     * </ul>
     *
     * @return the exclude state property
     */
    public SimpleBooleanProperty excludedProperty() {
        return this.excluded;
    }

    /**
     * Set the exclude state.
     *
     * @param excluded - the new exclude state
     */
    public void setExcluded(Boolean excluded) {
        this.excluded.set(excluded);
    }

    /**
     * Get the ID property of this shot.
     *
     * @return the ID property of this shot.
     */
    public SimpleIntegerProperty IDProperty() {
        return this.ID;
    }

    /**
     * @return the ID of this shot.
     */
    @XmlElement(name = "ID")
    public int getID() {
        return this.ID.get();
    }

    /**
     * Set the ID of this shot.
     *
     * @param value the new ID
     */
    public void setID(int value) {
        this.ID.set(value);
    }

    /**
     * @return the ID of shot's starting point of this shot (used for branching).
     */
    @XmlElement(name = "FromID")
    public int getFromID() {
        return this.fromID.get();
    }

    /**
     * Set the ID of shot's starting point of this shot (used for branching).
     *
     * @param value the new ID
     */
    public void setFromID(int value) {
        this.fromID.set(value);
    }

    /**
     * Get the ID property of shot's starting point of this shot (used for branching).
     *
     * @return the ID property of this shot.
     */
    public IntegerProperty FromIDProperty() {
        return this.fromID;
    }

    /**
     * @return the ID of the shot with wich the current shot closed.
     */
    @XmlElement(name = "ClosureToID")
    public int getClosureToID() {
        return this.closureToID.get();
    }

    /**
     * Set the ID of shot's ending point of this shot (used for closing).
     *
     * @param value the new ID
     */
    public void setClosureToID(int value) {
        this.closureToID.set(value);
    }

    /**
     * Get the closure ID shot's ending point property of this shot (used for closure).
     *
     * @return the ID property of this shot.
     */
    public IntegerProperty ClosureToIDProperty() {
        return this.closureToID;
    }

    /** {@inheritDoc} */
    @XmlElement(name = "Name")
    public String getName() {
        return this.name.get();
    }

    /** {@inheritDoc} */
    public void setName(String value) {
        this.name.set(value);
    }

    public StringProperty NameProperty() {
        return this.name;
    }

    /** {@inheritDoc} */
    @XmlElement(name = "Section")
    public String getSection() {
        return this.section.get();
    }

    /** {@inheritDoc} */
    public void setSection(String value) {
        this.section.set(value);
    }

    public StringProperty SectionProperty() {
        return this.section;
    }

    /** {@inheritDoc} */
    @XmlElement(name = "Type")
    public String getType() {
        return this.type.get().toUpperCase();
    }

    /** {@inheritDoc} */
    public void setType(String value) {
        this.type.set(value.toUpperCase());
    }

    public StringProperty TypeProperty() {
        return this.type;
    }

    /** {@inheritDoc} */
    @XmlElement(name = "Explorer")
    public String getExplorer() {
        return this.explorer.get();
    }

    /** {@inheritDoc} */
    public void setExplorer(String value) {
        this.explorer.set(value);
    }

    /** {@inheritDoc} */
    public String getXMLExplorer() {
        int startIndex = explorer.get().indexOf(EXPLORERTAGIN);
        int endIndex = explorer.get().indexOf(EXPLORERTAGOUT);
        return (startIndex == -1 || endIndex == -1)
                ? ""
                : explorer.get().substring(startIndex + EXPLORERTAGIN.length(), endIndex);
    }

    /** {@inheritDoc} */
    public String getXMLSurveyor() {
        int startIndex = explorer.get().indexOf(SURVEYORTAGIN);
        int endIndex = explorer.get().indexOf(SURVEYORTAGOUT);
        return (startIndex == -1 || endIndex == -1)
                ? ""
                : explorer.get().substring(startIndex + SURVEYORTAGIN.length(), endIndex);
    }

    public StringProperty ExplorerProperty() {
        return this.explorer;
    }

    /** {@inheritDoc} */
    @XmlElement(name = "Color")
    public String getColor() {
        return this.color.get();
    }

    /** {@inheritDoc} */
    public void setColor(String value) {
        this.color.set(value);
    }

    public StringProperty ColorProperty() {
        return this.color;
    }

    /** {@inheritDoc} */
    @XmlElement(name = "Profiletype")
    public String getProfileType() {
        return this.profileType.get().toUpperCase();
    }

    /** {@inheritDoc} */
    public void setProfileType(String value) {
        this.profileType.set(value.toUpperCase());
    }

    public StringProperty ProfiletypeProperty() {
        return this.profileType;
    }

    /** {@inheritDoc} */
    @XmlElement(name = "Date")
    public String getDate() {
        return ((!"".equals(this.date.get()) && this.dategiven != null)) ? this.dategiven.toString() : LocalDate.now().toString();
    }

    /** {@inheritDoc} */
    public void setDate(String value) {
        dategiven = LocalDate.parse(value);
        this.date.set(dategiven.toString());
    }

    public SimpleStringProperty DateProperty() {
        return this.date;
    }

    /** {@inheritDoc} */
    @XmlElement(name = "Length")
    public double getLength() {
        return this.length.get();
    }

    /** {@inheritDoc} */
    public void setLength(double value) {
        this.length.set(value);
    }

    public DoubleProperty LengthProperty() {
        return this.length;
    }

    /** {@inheritDoc} */
    @XmlElement(name = "Azimut")
    public double getAzimut() {
        return this.azimut.get();
    }

    /** {@inheritDoc} */
    public void setAzimut(double value) {
        this.azimut.set(value);
    }

    public DoubleProperty AzimutProperty() {
        return this.azimut;
    }

    /** {@inheritDoc} */
    @XmlElement(name = "Inclination")
    public double getInclination() {
        return this.inclination.get();
    }

    /** {@inheritDoc} */
    public void setInclination(double value) {
        this.inclination.set(value);
    }

    public DoubleProperty InclinationProperty() {
        return this.inclination;
    }

    /** {@inheritDoc} */
    @XmlElement(name = "Depth")
    public double getDepth() {
        return this.depth.get();
    }

    /** {@inheritDoc} */
    public void setDepth(double value) {
        this.depth.set(value);
    }

    public DoubleProperty DepthProperty() {
        return this.depth;
    }

    /** {@inheritDoc} */
    @XmlElement(name = "DepthIn")
    public double getDepthIn() {
        return this.depthIn.get();
    }

    /** {@inheritDoc} */
    public void setDepthIn(double value) {
        this.depthIn.set(value);
    }

    public DoubleProperty DepthInProperty() {
        return this.depthIn;
    }

    /**
     * Return the ray length for the given angle.
     *
     * @param angle - angle
     * @return the ray length for the given angle.
     */
    private double getRadiusRayon(double angle) {
        if (getShape() == null)
            return 0;
        else
            return getShape().getRadiusCollection().stream().filter(p -> p.getAngle() == angle)
                    .mapToDouble(RadiusVector::getLength).findFirst().orElse(0);
    }

    /** {@inheritDoc} */
    @XmlElement(name = "Down")
    public double getDown() {
        return getRadiusRayon(180.0);
    }

    /** {@inheritDoc} */
    public void setDown(double value) {
        UpdateRadiusRayon(180.0, value);
        this.down.set(value);
    }

    public DoubleProperty DownProperty() {
        return this.down;
    }

    /** {@inheritDoc} */
    @XmlElement(name = "Up")
    public double getUp() {
        return getRadiusRayon(0.0);
    }

    /** {@inheritDoc} */
    public void setUp(double value) {
        UpdateRadiusRayon(0.0, value);
        this.up.set(value);
    }

    public DoubleProperty UpProperty() {
        return this.up;
    }

    /** {@inheritDoc} */
    @XmlElement(name = "Right")
    public double getRight() {
        return getRadiusRayon(90.0);
    }

    /** {@inheritDoc} */
    public void setRight(double value) {
        UpdateRadiusRayon(90.0, value);
        this.right.set(value);
    }

    public DoubleProperty RightProperty() {
        return this.right;
    }

    /** {@inheritDoc} */
    @XmlElement(name = "Left")
    public double getLeft() {
        return getRadiusRayon(270.0);
    }

    /** {@inheritDoc} */
    public void setLeft(double value) {
        UpdateRadiusRayon(270.0, value);
        this.left.set(value);
    }

    public DoubleProperty LeftProperty() {
        return this.left;
    }

    /**
     * Update the length for the given vector angle.
     *
     * @param angle - angle
     * @param length - new length
     */
    public void UpdateRadiusRayon(double angle, double length) {
        if (getShape() == null) return;
        Predicate<RadiusVector> selectedVector = p -> Math.abs(p.getAngle() - angle) < 0.05;
        if (getShape().getRadiusCollection().stream().anyMatch(selectedVector)) {
            getShape().getRadiusCollection().forEach(p -> {
                if (p.getAngle() == angle) {
                    p.setLength(length);
                }
            });
        } else {
            if (length > 0) getShape().getRadiusCollection().add(new RadiusVector(angle, length));
        }
        //find doublons
        List<Double> listAngle = getShape().getRadiusCollection().stream()
                .map(RadiusVector::getAngle)
                .distinct()
                .collect(Collectors.toList());
        listAngle.stream()
                .filter(ang -> getShape().getRadiusCollection().stream().filter((s) -> s.getAngle() == ang).count() > 1)
                .forEach(ang -> {
                    //keep first doublon
                    RadiusVector toKeep = getShape().getRadiusCollection().stream()
                            .filter(s -> s.getAngle() == ang).findFirst().get();
                    //delete doublons
                    getShape().getRadiusCollection().removeIf(s -> s.getAngle() == ang);
                    //add one
                    getShape().getRadiusCollection().add(toKeep);
                });
    }

    /** {@inheritDoc} */
    @XmlElement(name = "Longitude")
    public double getLongitude() {
        return this.longitude.get();
    }

    /** {@inheritDoc} */
    public void setLongitude(double value) {
        this.longitude.set(value);
    }

    public DoubleProperty LongitudeProperty() {
        return this.longitude;
    }

    /** {@inheritDoc} */
    @XmlElement(name = "Latitude")
    public double getLatitude() {
        return this.latitude.get();
    }

    /** {@inheritDoc} */
    public void setLatitude(double value) {
        this.latitude.set(value);
    }

    public DoubleProperty LatitudeProperty() {
        return this.latitude;
    }

    /** {@inheritDoc} */
    @XmlElement(name = "Comment")
    public String getComment() {
        return this.comment.get();
    }

    /** {@inheritDoc} */
    public void setComment(String value) {
        this.comment.set(value);
    }

    public StringProperty CommentProperty() {
        return this.comment;
    }

    /**
     * Return the Listener on changing RadiusVector at the given angle.
     *
     * @return the Listener
     */
    private ChangeListener<Number> onChangeLeftListener() {
        return (observable, oldValue, newValue) -> UpdateRadiusRayon(270.0, newValue.doubleValue());
    }

    /**
     * Return the Listener on changing RadiusVector at the given angle.
     *
     * @return the Listener
     */
    private ChangeListener<Number> onChangeRightListener() {
        return (observable, oldValue, newValue) -> UpdateRadiusRayon(90.0, newValue.doubleValue());
    }

    /**
     * Return the Listener on changing RadiusVector at the given angle.
     *
     * @return the Listener
     */
    private ChangeListener<Number> onChangeDownListener() {
        return (observable, oldValue, newValue) -> UpdateRadiusRayon(180.0, newValue.doubleValue());
    }

    /**
     * Return the Listener on changing RadiusVector at the given angle.
     *
     * @return the Listener
     */
    private ChangeListener<Number> onChangeUpListener() {
        return (observable, oldValue, newValue) -> UpdateRadiusRayon(0.0, newValue.doubleValue());
    }

    /**
     * @return true when the shot is locked (antiloop)
     */
    @XmlElement(name = "Locked")
    public Boolean isLocked() {
        return this.locked.get();
    }

    /**
     * Indicate when the shot is locked (antiloop).
     *
     * @param value - true when the shot is locked (antiloop)
     */
    public void setLocked(Boolean value) {
        this.locked.setValue(value);
    }

    public BooleanProperty LockedProperty() {
        return this.locked;
    }

    /** Update shot's LRUD. */
    public void updateLRUD() {
        this.setLeft(getRadiusRayon(270.0));
        this.setRight(getRadiusRayon(90.0));
        this.setUp(getRadiusRayon(0.0));
        this.setDown(getRadiusRayon(180.0));
    }

    /**
     * Return the cross section shape of the survey.
     *
     * @return the cross section shape of the survey.
     */
    @Override
    @XmlElement(name = "Shape")
    public ProfileShape getShape() {
        return shape;
    }

    /** Set a cross section shape.
     *
     * @param shape the new cross section shape
     */
    public void setShape(ProfileShape shape) {this.shape = shape;}

    /** {@inheritDoc} */
    public boolean isCRL() {
        return getComment().contains("#CRL#");
    }
}

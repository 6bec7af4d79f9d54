package com.garribex.cavelib.carto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Node;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

/**
 * In this cartoElement, borders are given by references to spline elements.
 * 
 * This CartoElement specifies borders by the spline grips with given id.
 *
 */
public class LinkedSurfaceElement extends SplineElement  {
//-------------------------------------------- Attributes
    // List of ID values of the spline grips which compose the linked surface element
    // The order of ID values is the order of appearance on the linked surface
    @XmlElementWrapper(name = "LinkIDs")
    private ArrayList<Integer> linkIDList;
    // List of currently available linkPoints, used to display magnets
    private ArrayList<LinkPoint> linkPoints = new ArrayList<LinkPoint>();
    //---------------------------------------Constructors
    public LinkedSurfaceElement() {
        super();
        setType(ElementType.LINKEDSURFACE);
        linkIDList = new ArrayList<>();
    }
    
    /**
     * Creates a copy of a LinkedSurfaceElement
     *
     * @param element to be copied
     */
    public LinkedSurfaceElement(LinkedSurfaceElement element) {
        super(element);
        setType(ElementType.LINKEDSURFACE);
        linkIDList = new ArrayList<>();
        linkPoints = new ArrayList<>();
        element.getLinkIDList().forEach((linkID) -> {
            getLinkIDList().add(linkID);
        });
        element.getLinkPoints().forEach((linkPoint) -> {
            getLinkPoints().add(linkPoint);
        });
        setStyle(new Style(element.getStyle()));
    }
    
    // ----------------------------- Getters and Setters           
    // Getters are transient; the link ID list is serialized through its field
    public @XmlTransient
    ArrayList<Integer> getLinkIDList() {
        return linkIDList;
    }

    public void setLinkIDList(ArrayList<Integer> linkIDList) {
        this.linkIDList = linkIDList;
    }
    
    public @XmlTransient
    ArrayList<LinkPoint> getLinkPoints() {
        return linkPoints;
    }

    //-------------------------------------- Methods
    @Override
    public List<Node> buildNodes(double displayScale, boolean relativeMode, double pageFactor) {
        List<Node> linkPointNodes = new ArrayList<Node>();
        if (isSelected()) {
            linkPointNodes = linkPoints.stream()
                    .map((s) -> {s.setParent(this); return s.buildNode(displayScale, relativeMode, pageFactor);})
                    .collect(Collectors.toList());
        }
        return Stream.of(
                Collections.singletonList(super.buildNode(displayScale, relativeMode, pageFactor)),
                linkPointNodes)
                .flatMap(Collection::stream).filter(Objects::nonNull).collect(Collectors.toList());
    }
    
    /**
     * This method assigns the spline grips from the spline elements in the list spline elements to this spline element.
     * They are identified by the ids given in linkIDlist.
     * 
     * @param splineElements spline elements searched for the linked spline grips
     */
    public void buildSplineGrips(ArrayList<SplineElement> splineElements) {
        // Remove existing splineGrips
        getSplineGrips().clear();
        // These variables are used to identify the per-spline-element-ordering of SplineGrips
        SplineGrip formerSplineGrip = null;
        boolean setFormerEntry = false;
        boolean isFormerFlipped = false;
        SplineElement formerSplineElement = null;
        linkPoints.clear();
        // ID value for splineGrips
        int localUniqueID = 0;
        // Used to connect ids of the linked element splineGrip and the corresponding global splineGrip
        // Obvious for usual grips, but for flipped grips the local and global ids are not connected
        HashMap<Integer,Integer> splineLookUpTable = new HashMap<Integer, Integer>();
        for (int splineID : getLinkIDList()) {
            Optional<SplineElement> currentSplineElement = splineElements.stream()
                            .filter((SplineElement se) -> {
                                return se.getSplineGrips().stream()
                                        .anyMatch((SplineGrip sg) -> sg.getID() == splineID);
                                }
                            ).findAny();
            // If spline element cannot be identified, simply ignore and don't care
            { boolean isCurrentFlipped = false;
            if (currentSplineElement.isPresent()) {
                Optional<SplineGrip> currentSplineGrip = currentSplineElement.get().getSplineGrips().stream().filter(sg -> sg.getID() == splineID).findFirst();
                if (currentSplineGrip.isPresent()) {
                    linkPoints.add(new LinkPoint(currentSplineGrip.get().getPosition(), splineID));
                    if (formerSplineGrip == null)  {// first iteration -> add -> deep copy! Could be changed, no reference
                        SplineGrip splineGripAdded = new SplineGrip(currentSplineGrip.get());
                        splineGripAdded.setID(localUniqueID++);
                        splineLookUpTable.put(splineGripAdded.getID(), currentSplineGrip.get().getID());
                        getSplineGrips().add(splineGripAdded);
                        isCurrentFlipped = false;
                    } else if (formerSplineElement == currentSplineElement.get()) { // Same spline as before. Then check the two cases below
                        ArrayList<SplineGrip> currentSplineElementSplineGrips = currentSplineElement.get().getSplineGrips();
                        int indexCurrent = currentSplineElementSplineGrips.indexOf(currentSplineGrip.get());
                        int indexFormer = currentSplineElementSplineGrips.indexOf(formerSplineGrip);
                        if (indexCurrent > indexFormer) { // Move "forward" along the current spline
                            if ( getSplineGrips().stream().anyMatch(sg -> splineLookUpTable.get(sg.getID()).equals(currentSplineElementSplineGrips.get(indexFormer+1).getID())) ) { // already contained - just jump directly to grip
                                localUniqueID = doDirectJump(localUniqueID, splineLookUpTable, currentSplineGrip.get());
                            } else { // Not directly contained, jump over other splineGrips
                                if (setFormerEntry) { // if splineGrip was before, indicating the linked element just washed over its border, turn its into flat case
                                    setFormerEntryFlat(localUniqueID++, splineLookUpTable);
                                    setFormerEntry = false;
                                }
                                for (int i = indexFormer+1; i <= indexCurrent; i++) {
                                    SplineGrip splineGripAdded = new SplineGrip(currentSplineElementSplineGrips.get(i));
                                    splineGripAdded.setID(localUniqueID++);
                                    splineLookUpTable.put(splineGripAdded.getID(), currentSplineElementSplineGrips.get(i).getID()); // add to lookup table
                                    getSplineGrips().add(splineGripAdded);
                                }
                            }

                        } else if (indexCurrent < indexFormer) { // Move "backward" along the current spline   
                            if ( getSplineGrips().stream().anyMatch(sg -> splineLookUpTable.get(sg.getID()).equals(currentSplineElementSplineGrips.get(indexFormer-1).getID())) )  { // already contained - just jump directly to grip
                                localUniqueID = doDirectJump(localUniqueID, splineLookUpTable, currentSplineGrip.get());
                            } else { // Not directly contained, jump over other splineGrips
                                if (!isFormerFlipped) { // if previous adding was not flipped, then flip it
                                    // Remove old one and turn it into a flipped one and set it again to the splineLookUp Table
                                    int linkValue = splineLookUpTable.get(getSplineGrips().get(getSplineGrips().size()-1).getID());
                                    SplineGrip splineGripModified = getSplineGrips().remove(getSplineGrips().size()-1).invertTangents();
                                    splineGripModified.setID(localUniqueID++);
                                    splineLookUpTable.put(splineGripModified.getID(), linkValue);
                                    getSplineGrips().add(splineGripModified);
                                }
                                if (setFormerEntry) { // if splineGrip was before, indicating the linked element just washed over its border, turn its into flat case
                                    setFormerEntryFlat(localUniqueID++, splineLookUpTable);
                                    setFormerEntry = false;
                                }
                                for (int i = indexFormer-1; i >= indexCurrent; i--) {
                                    SplineGrip splineGripAdded = currentSplineElementSplineGrips.get(i).invertTangents();
                                    splineGripAdded.setID(localUniqueID++);
                                    splineLookUpTable.put(splineGripAdded.getID(), currentSplineElementSplineGrips.get(i).getID()); // add to lookup table
                                    getSplineGrips().add(splineGripAdded);
                                }
                                isCurrentFlipped = true;
                            }
                        }
                    // Jumping to another spline element
                    } else { // A new spline was found -> wash over the previous one
                        if (setFormerEntry) { // if splineGrip was before, indicating the linked element just washed over its border, turn its into flat case
                            setFormerEntryFlat(localUniqueID++, splineLookUpTable);
                        }
                        // Remove existing one and turn it into a flat one
                        int linkValue = splineLookUpTable.get(getSplineGrips().get(getSplineGrips().size()-1).getID());

                        SplineGrip splineGripModified = getSplineGrips().remove(getSplineGrips().size()-1).flatExit();
                        splineGripModified.setID(localUniqueID++);
                        splineLookUpTable.put(splineGripModified.getID(), linkValue);
                        getSplineGrips().add(splineGripModified);
                        // Then append SplineGrips to the new segment
                        SplineGrip splineGripAdded = new SplineGrip(currentSplineGrip.get());
                        splineGripAdded.setID(localUniqueID++);
                        splineLookUpTable.put(splineGripAdded.getID(), currentSplineGrip.get().getID()); // add to lookup table
                        getSplineGrips().add(splineGripAdded);
                        setFormerEntry = true;
                    }
                    isFormerFlipped = isCurrentFlipped;
                    formerSplineGrip = currentSplineGrip.get();
                    formerSplineElement = currentSplineElement.get();
                }
            }
        }}
        if (setFormerEntry) { // in case last spline grip has to be adjusted
            setFormerEntryFlat(localUniqueID, splineLookUpTable);
        }
    }
    
    private int doDirectJump(int localUniqueID, HashMap<Integer, Integer> splineLookUpTable, SplineGrip currentSplineGrip) {
        // if already contained, just jump directly to grip
        int linkValue = splineLookUpTable.get(getSplineGrips().get(getSplineGrips().size()-1).getID());
        SplineGrip splineGripModified = getSplineGrips().remove(getSplineGrips().size()-1).flatExit();
        splineGripModified.setID(localUniqueID++);
        splineLookUpTable.put(splineGripModified.getID(), linkValue);
        getSplineGrips().add(splineGripModified);
        SplineGrip splineGripAdded = currentSplineGrip.flatEntry();
        splineGripAdded.setID(localUniqueID++);
        splineLookUpTable.put(splineGripAdded.getID(), currentSplineGrip.getID()); // add to lookup table
        getSplineGrips().add(splineGripAdded);
        return localUniqueID;
    }
    
    private void setFormerEntryFlat(int localUniqueID, HashMap<Integer,Integer> splineLookUpTable) {
        int linkValue = splineLookUpTable.get(getSplineGrips().get(getSplineGrips().size()-1).getID());
        SplineGrip splineGripModified = getSplineGrips().remove(getSplineGrips().size()-1).flatEntry();   
        splineGripModified.setID(localUniqueID);
        splineLookUpTable.put(splineGripModified.getID(),linkValue);
        getSplineGrips().add(splineGripModified);
    }
}

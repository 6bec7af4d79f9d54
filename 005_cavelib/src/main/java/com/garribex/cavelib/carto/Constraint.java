/*
 * Draws a link from a survey station to one grip of a spline element as a single styled line.
 * buildNode finds the station by originStationID in the attached cave file, then the element whose
 * IDs include targetElementID, and keeps the matching grip in targetGrip. updateMainNode later
 * reuses that grip to move the line's end, so setAttachedCaveFile must come before buildNode, and
 * buildNode before updateMainNode. Distance, azimut and the original station position are stored,
 * copied and exposed for XML but are not used in drawing.
 */
package com.garribex.cavelib.carto;

import com.garribex.cavelib.CaveGeo;
import com.garribex.cavelib.component.Station;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.Node;
import javafx.scene.shape.Line;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

import javax.xml.bind.annotation.XmlTransient;

public class Constraint extends Element implements NodeBuildeable {
    /**
     * Set by buildNode, which looks it up again on every call, and null when no grip carries
     * targetElementID.
     */
    @XmlTransient
    public Grip               targetGrip;
    private int               originStationID;
    private int               targetElementID;
    private double            distance;
    private double            azimut;
    private CaveGeo           attachedCaveFile;
    @XmlTransient
    private Point2D           originalStationPosition = new Point2D(0, 0);

    public Constraint() {
        super();
        type = ElementType.CONSTRAINT;
    }

    /**
     * Copies the layer and the plain fields but not the element ID, the selection or targetGrip,
     * so the copy has ID -1 and no grip until built. The cave file reference is shared, while the
     * station position gets its own Point2D.
     */
    public Constraint(Constraint constraint) {
        super();
        type = ElementType.CONSTRAINT;
        setLayer(constraint.getLayer());
        originStationID = constraint.originStationID;
        targetElementID = constraint.targetElementID;
        distance = constraint.distance;
        azimut = constraint.azimut;
        attachedCaveFile = constraint.attachedCaveFile;
        originalStationPosition = new Point2D(constraint.getOriginalStationPositionX(),
                constraint.getOriginalStationPositionY());
    }

    public @XmlTransient void setAttachedCaveFile(CaveGeo attachedCaveFile) {
        this.attachedCaveFile = attachedCaveFile;
    }

    public int getOriginStationID() {
        return originStationID;
    }

    public void setOriginStationID(int originStationID) {
        this.originStationID = originStationID;
    }

    public int getTargetElementID() {
        return targetElementID;
    }

    public void setTargetElementID(int targetElementID) {
        this.targetElementID = targetElementID;
    }

    /**
     * Asks the cave file for the offset of the station's start ID, passing the station position
     * with its Z sign flipped, and keeps only X and Y as the line's start point.
     */
    private Point2D getCoordinates(Station item) {
        Point3D stationCoordinates = attachedCaveFile.getOffset(item.IDStart, item.position.getX(),
                item.position.getY(), -item.position.getZ());

        return new Point2D(stationCoordinates.getX(), stationCoordinates.getY());
    }

    @Override
    public Node buildNode(double displayScale, boolean relativeMode, double pageFactor) {
        Optional<Station> station = attachedCaveFile.getListStation().stream()
                .filter(s -> s.IDStation == originStationID).findFirst();
        Optional<Element> element = attachedCaveFile.getElements().stream()
                .filter(s -> s.getIDs().contains(targetElementID)).findFirst();
        if (!station.isEmpty() && !element.isEmpty()) {
            Point2D stationCoordinates = getCoordinates(station.get());
            SplineElement spline = (SplineElement) element.get();
            targetGrip = spline.getSplineGrips().stream().filter(s -> s.getID() == targetElementID).findAny()
                    .orElse(null);
            if (targetGrip == null) {
                setMainNode(null);
                return null;
            } else {
                Style style = Styles.CONSTRAINT;
                Line line = new Line(stationCoordinates.getX(), stationCoordinates.getY(),
                        targetGrip.getPositionX(), targetGrip.getPositionY());
                // Relative mode divides the thickness by displayScale, so thickness 2 at scale 4
                // gives 0.5; otherwise it multiplies by pageFactor, so 2 × 1.5 gives 3.
                line.setStrokeWidth(relativeMode
                        ? (style.getStrokeThickness().doubleValue() / displayScale)
                        : (pageFactor * style.getStrokeThickness().doubleValue()));
                line.setStroke(style.getStrokeColor());
                line.setId(ElementType.CARTOELEMENT.name() + ElementType.CONSTRAINT.name());
                line.setStrokeLineCap(StrokeLineCap.ROUND);
                line.setStrokeLineJoin(StrokeLineJoin.ROUND);
                line.getStrokeDashArray()
                        .addAll(style.getScaledDashArray(pageFactor));
                // Style opacity is a percentage, so 80 becomes 0.8.
                line.setOpacity(style.getOpacity() / 100.0);
                // Lets code that holds the line get back to this constraint.
                line.setUserData(this);
                setMainNode(line);
                return line;
            }
        } else {
            setMainNode(null);
            return null;
        }
    }

    @Override
    public List<Node> buildNodes(double displayScale, boolean relativeMode, double pageFactor) {
        List<Node> listAllNodes = Collections
                .singletonList(buildNode(displayScale, relativeMode, pageFactor));
        getNodes().clear();
        getNodes().addAll(listAllNodes);
        return listAllNodes;
    }

    public @XmlTransient Point2D getOriginalStationPosition() {
        return originalStationPosition;
    }

    public void setOriginalStationPosition(Point2D originalStationPosition) {
        this.originalStationPosition = originalStationPosition;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getAzimut() {
        return azimut;
    }

    public void setAzimut(double azimut) {
        this.azimut = azimut;
    }

    public double getOriginalStationPositionX() {
        return originalStationPosition.getX();
    }

    public void setOriginalStationPositionX(double positionX) {
        originalStationPosition = new Point2D(positionX, originalStationPosition.getY());
    }

    public double getOriginalStationPositionY() {
        return originalStationPosition.getY();
    }

    public void setOriginalStationPositionY(double positionY) {
        originalStationPosition = new Point2D(originalStationPosition.getX(), positionY);
    }

    @Override
    public void select() {
        selected = true;
    }

    @Override
    public void unSelect() {
        selected = false;
    }

    @Override
    public List<Point> getPoints() {
        return Collections.emptyList();
    }

    /**
     * Does nothing, so a selection transform moves neither end of the line directly; the end
     * follows the grip through updateMainNode.
     */
    @Override
    public void changeFromSelectionRectangle(QuadReference oldReference, QuadReference newReference) {
    }

    /**
     * Tests points on the segment instead of the line's whole bounding box, so a shape in the
     * empty corner of a diagonal line's box is not a hit; the shape side still uses only its
     * bounds rectangle.
     */
    @Override
    public boolean intersects(Shape shape) {
        Line line = (Line) getMainNode();
        if (getMainNode() == null || shape == null) {
            return false;
        }
        // Sample 101 points along the line and test each against the shape bounds
        return IntStream.rangeClosed(0, 100).anyMatch(
                i -> (shape.getBoundsInLocal().contains(
                                new Point2D(line.getStartX(), line.getStartY())
                                        .add(new Point2D(line.getEndX(), line.getEndY())
                                                .subtract(new Point2D(line.getStartX(), line.getStartY())).multiply(i / 100.0)))));
    }

    @Override
    public void updateMainNode() {
        Line line = (Line) getMainNode();
        if (line == null)
            return;
        line.setEndX(targetGrip.getPositionX());
        line.setEndY(targetGrip.getPositionY());
    }
}

/*
 * Models a map curve drawn freehand and then edited through grips that carry in and out tangents.
 * Raw points added with addBuildPoint are drawn as a plain polyline until buildOriginalSpline
 * thins them into grips with Catmull-Rom tangents. From then on, buildNode renders a Hermite curve
 * through the grips, repeating the first grip when the curve is closed. buildNodes assembles the
 * full node set (optional selection curve, main curve, grip handles), while updateMainNode only
 * refreshes the curve's coordinates after grips move. The static merge splices a newly drawn
 * spline's grips into one or two existing splines at the grips its ends attach to, and selection,
 * edit mode and rectangle transforms are passed on to each grip.
 */
package com.garribex.cavelib.carto;

import com.garribex.types.LineType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The element's shape lives wholly in the ordered grip list; every rendered node is rebuilt from
 * it and carries this element as user data so a scene-graph hit leads back here.
 */
public class SplineElement extends Element implements NodeBuildeable, Intersectable {

    /**
     * Persisted inside a SplineGrips wrapper; list order is the order the curve passes through the
     * grips, and the list stays empty while the user is still drawing.
     */
    @XmlElementWrapper(name = "SplineGrips")
    private final ArrayList<SplineGrip> splineGrips;
    /**
     * Raw drawing samples, kept out of XML; they feed the preview polyline and
     * buildOriginalSpline.
     */
    @XmlTransient
    private final ArrayList<Point> buildPoints;

    /**
     * When true, the first grip is appended again at the end of the point and tangent lists so the
     * curve returns to its start.
     */
    private boolean closed = false;

    /**
     * Starts with no grips and no build points; grips only appear through buildOriginalSpline, the
     * copy constructor or a merge into this element.
     */
    public SplineElement() {
        super();
        splineGrips = new ArrayList<>();
        buildPoints = new ArrayList<>();
        setType(ElementType.SPLINE);
        setEditable(true);
    }

    /**
     * Each grip is rebuilt with SplineGrip's copy constructor and then given this element as
     * parent. Style, layer, closed flag and the ID are copied as well, so the copy and the source
     * share an ID; build points are not copied.
     */
    public SplineElement(SplineElement element) {
        this();
        element.getSplineGrips().forEach((sg) -> {
            getSplineGrips().add(new SplineGrip(sg));
        });
        getSplineGrips().forEach((splineGrip) -> {
            splineGrip.setParent(this);
        });
        this.setStyle(element.getStyle());
        this.setLayer(element.getLayer());
        this.setID(element.getID());
        this.setClosed(element.isClosed());
    }

    /**
     * splineElement is the new stroke, whose first and last grips sit at the attachment points; in
     * most cases only its interior grips (indices 1 to n-2) are moved, as the same objects, and
     * nothing here resets their parent. The stroke needs at least two grips, or subList(1, size-1)
     * throws. Returns the splines whose grip lists changed, and an empty list when inSplineGrip is
     * null or no case matches.
     */
    public static List<SplineElement> merge(SplineElement splineElement,
            SplineGrip inSplineGrip, SplineGrip outSplineGrip) {
        List<SplineElement> affectedElements = new ArrayList<>();
        int index, indexIn, indexOut, lastIndex;
        SplineElement spline, splineIn, splineOut;
        // Only the stroke's start is attached: it extends or cuts the one spline that owns
        // inSplineGrip.
        if (inSplineGrip != null && outSplineGrip == null) {
            spline = (SplineElement) inSplineGrip.getParent();
            index = spline.getSplineGrips().indexOf(inSplineGrip);
            // Attached at the last grip, the stroke is appended in its own order. Example: A,B,C
            // with in=C and stroke S0,S1,S2,S3 gives A,B,C,S1,S2.
            if (index == spline.getSplineGrips().size() - 1) {
                spline.getSplineGrips()
                        .addAll(splineElement.getSplineGrips()
                                .subList(1, splineElement
                                        .getSplineGrips().size() - 1));
                affectedElements.add(spline);
                return affectedElements;
            } else if (index == 0) {
                // Attached at the first grip, each interior grip is inserted at index 0 in turn,
                // which reverses them (S2,S1,A,B,C). Their tangents are inverted because the curve
                // now passes through them the other way.
                splineElement.getSplineGrips().subList(1, splineElement
                        .getSplineGrips().size() - 1).forEach((SplineGrip s) -> {
                            s.getTangentGrips().invert();
                            spline.getSplineGrips().add(0, s);
                        });
                affectedElements.add(spline);
                return affectedElements;
            } else {
                // Attached at a middle grip, the grip at index and every grip after it are dropped
                // before appending. Example: A,B,C,D,E with index 2 leaves A,B, then becomes
                // A,B,S1,S2.
                while (spline.getSplineGrips().size() > index) {
                    spline.getSplineGrips().remove(spline.getSplineGrips().size()
                            - 1);
                }
                spline.getSplineGrips()
                        .addAll(splineElement.getSplineGrips()
                                .subList(1, splineElement
                                        .getSplineGrips().size() - 1));
                affectedElements.add(spline);
                return affectedElements;
            }
        } else if (inSplineGrip != null && outSplineGrip != null) {
            splineIn = (SplineElement) inSplineGrip.getParent();
            splineOut = (SplineElement) outSplineGrip.getParent();
            indexIn = splineIn.getSplineGrips().indexOf(inSplineGrip);
            indexOut = splineOut.getSplineGrips().indexOf(outSplineGrip);
            // Joining two splines empties splineOut's list and returns it alongside splineIn so
            // the caller can deal with the emptied element.
            if (splineIn != splineOut) {
                // End of splineIn to start of splineOut needs no reversal: A,B + S1,S2 + C,D.
                if (indexIn == splineIn.getSplineGrips().size() - 1 && indexOut
                        == 0) {
                    splineIn.getSplineGrips().addAll(splineElement
                            .getSplineGrips().subList(1, splineElement
                                    .getSplineGrips().size() - 1));
                    splineIn.getSplineGrips().addAll(splineOut.getSplineGrips());
                    splineOut.getSplineGrips().clear();
                    affectedElements.add(splineIn);
                    affectedElements.add(splineOut);
                    return affectedElements;
                } else if (indexIn == 0 && indexOut == splineOut
                        .getSplineGrips().size() - 1) {
                    splineElement.getSplineGrips().subList(1, splineElement
                            .getSplineGrips()
                            .size() - 1).forEach((SplineGrip s) -> {
                                s.getTangentGrips().invert();
                                splineIn.getSplineGrips().add(0, s);
                            });
                    splineIn.getSplineGrips().addAll(0, splineOut
                            .getSplineGrips());
                    splineOut.getSplineGrips().clear();
                    affectedElements.add(splineIn);
                    affectedElements.add(splineOut);
                    return affectedElements;
                } else if (indexIn == 0 && indexOut == 0) {
                    splineElement.getSplineGrips()
                            .subList(1, splineElement.getSplineGrips().size()
                                    - 1).forEach((SplineGrip s) -> {
                                        s.getTangentGrips().invert();
                                        splineIn.getSplineGrips().add(0, s);
                                    });
                    splineOut.getSplineGrips().forEach((SplineGrip s) -> {
                        s.getTangentGrips().invert();
                        splineIn.getSplineGrips().add(0, s);
                    });
                    splineOut.getSplineGrips().clear();
                    affectedElements.add(splineIn);
                    affectedElements.add(splineOut);
                    return affectedElements;
                } else if (indexIn == splineIn.getSplineGrips().size() - 1
                        && indexOut == splineOut.getSplineGrips().size() - 1) {

                    // End to end: after the stroke is appended, splineOut's grips are all inserted
                    // at the same fixed index, so each lands before the one added earlier.
                    // Example: A,B,S1,S2,D,C.
                    splineIn.getSplineGrips().addAll(splineElement
                            .getSplineGrips().subList(1, splineElement
                                    .getSplineGrips().size() - 1));
                    // Read once, after the stroke has been appended and before any splineOut grip
                    // is added.
                    lastIndex = splineIn.getSplineGrips().size();
                    splineOut.getSplineGrips().forEach((SplineGrip s) -> {
                        s.getTangentGrips().invert();
                        splineIn.getSplineGrips().add(lastIndex, s);
                    });
                    splineOut.getSplineGrips().clear();
                    affectedElements.add(splineIn);
                    affectedElements.add(splineOut);
                    return affectedElements;
                }
            } else {
                // Same spline, from its first grip to its last: the subList runs to size, so the
                // stroke's last grip is included. Prepending reverses the stroke: A,B,C with
                // S1,S2,S3 becomes S3,S2,S1,A,B,C.
                if (indexIn == 0 && indexOut == splineIn.getSplineGrips().size()
                        - 1) {
                    splineElement.getSplineGrips().subList(1, splineElement
                            .getSplineGrips().size()).forEach((SplineGrip s) -> {
                                s.getTangentGrips().invert();
                                splineIn.getSplineGrips().add(0, s);
                            });
                    affectedElements.add(splineIn);
                    return affectedElements;
                } else if (indexOut == 0 && indexIn == splineIn
                        .getSplineGrips().size() - 1) {
                    // Same spline, from its last grip back to its first: the stroke is appended in
                    // order, including its last grip.
                    splineIn.getSplineGrips().addAll(splineElement
                            .getSplineGrips().subList(1, splineElement
                                    .getSplineGrips().size()));
                    affectedElements.add(splineIn);
                    return affectedElements;
                } else if (indexIn < indexOut) {
                    List<SplineGrip> sub = splineIn.getSplineGrips().subList(
                            indexIn + 1, indexOut);
                    splineIn.getSplineGrips().removeAll(sub);
                    splineIn.getSplineGrips().addAll(indexIn + 1, splineElement
                            .getSplineGrips().subList(1, splineElement
                                    .getSplineGrips().size() - 1));
                    affectedElements.add(splineIn);
                    return affectedElements;
                } else if (indexIn > indexOut) {
                    // The stroke runs backwards along the spline, so interior grips are each
                    // inserted at indexOut+1 (reversed, tangents inverted). Example: in=D(3) and
                    // out=B(1) remove C, then give A,B,S2,S1,D,E.
                    List<SplineGrip> sub = splineIn.getSplineGrips().subList(
                            indexOut + 1, indexIn);
                    splineIn.getSplineGrips().removeAll(sub);
                    splineElement.getSplineGrips().subList(1, splineElement
                            .getSplineGrips().size() - 1).forEach((SplineGrip s)
                                    -> {
                                        s.getTangentGrips().invert();
                                        splineIn.getSplineGrips().add(indexOut
                                                + 1, s);
                                    });
                    affectedElements.add(splineIn);
                    return affectedElements;
                }
            }
        }
        // Reached when inSplineGrip is null or the index combination matches no case (for example
        // in and out at the same grip); nothing is changed.
        return affectedElements;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    /**
     * Builds the main curve and stores it as the main node, replacing any earlier one.
     */
    @Override
    public Node buildNode(double displayScale, boolean relativeMode,
            double pageFactor) {
        // With no grips yet, the element is still being drawn, so the raw build points are shown
        // as a polyline without dashes or fill.
        if (splineGrips.isEmpty()) {

            Polyline polyline = new Polyline();
            buildPoints.forEach((s) -> {
                polyline.getPoints().addAll(s.getPositionX(), s.getPositionY());
            });
            // In relative mode the thickness is divided by the display scale (2 at scale 4 gives
            // 0.5); otherwise it is multiplied by pageFactor.
            polyline.setStrokeWidth(relativeMode ? style.getStrokeThickness()
                    / displayScale
                    : pageFactor * style.getStrokeThickness());
            polyline.setStroke(style.getStrokeColor());
            polyline.setId(ElementType.CARTOELEMENT.name() + ElementType.SPLINE
                    .name());
            polyline.setStrokeLineCap(StrokeLineCap.ROUND);
            polyline.setStrokeLineJoin(StrokeLineJoin.ROUND);
            // Style opacity is a percentage: 80 becomes 0.8.
            polyline.setOpacity(style.getOpacity() / 100.0);
            polyline.setUserData(this);
            setMainNode(polyline);
            return polyline;
        } else {
            // The three lists are parallel: entry i holds grip i's position, in tangent and out
            // tangent.
            List<Point2D> listPoints
                    = splineGrips.stream().map(Point::getPosition)
                            .collect(Collectors.toList());
            // A grip whose tangent is inactive passes its own position in place of a tangent.
            List<Point2D> listDerivateIn
                    = splineGrips.stream().map(s
                            -> s.isActiveTangent()
                                    ? s.getTangentGrips().getInTangent()
                                    : s.getPosition()).
                            collect(Collectors
                                    .toList());
            List<Point2D> listDerivateOut
                    = splineGrips.stream().map(s -> s
                            .isActiveTangent() ? s.getTangentGrips()
                            .getOutTangent()
                            : s.getPosition())
                            .collect(Collectors.toList());
            // Needs at least one grip, which holds in this branch; the first grip's values are
            // appended to all three lists so they stay the same length.
            if (isClosed()) {
                listPoints.add(splineGrips.get(0).getPosition());
                listDerivateIn.add(splineGrips.get(0).isActiveTangent()
                        ? splineGrips.get(0).getTangentGrips().getInTangent()
                        : splineGrips.get(0).getPosition());
                listDerivateOut.add(splineGrips.get(0).isActiveTangent() ? splineGrips.get(0)
                        .getTangentGrips().getOutTangent()
                        : splineGrips.get(0).getPosition());
            }
            // LineType.valueOf throws IllegalArgumentException if the style's line type name is
            // not a LineType constant.
            HermiteSplineWithTangent hermiteSpline
                    = new HermiteSplineWithTangent(LineType.valueOf(getStyle()
                            .getLineType()), getStyle().getLineTypeScale(),
                            listPoints,
                            listDerivateIn, listDerivateOut);
            hermiteSpline.setStrokeWidth(relativeMode ? style.getStrokeThickness()
                    / displayScale
                    : pageFactor * style.getStrokeThickness());
            hermiteSpline.setStroke(style.getStrokeColor());
            hermiteSpline.setId(ElementType.CARTOELEMENT.name() + ElementType.SPLINE.name());
            hermiteSpline.setStrokeLineCap(StrokeLineCap.ROUND);
            hermiteSpline.setStrokeLineJoin(StrokeLineJoin.ROUND);
            // Only the grip-based curve gets a dash pattern and a fill; the dash lengths are
            // scaled by pageFactor.
            hermiteSpline.getStrokeDashArray().addAll(style.getScaledDashArray(
                    pageFactor));
            hermiteSpline.setOpacity(style.getOpacity() / 100.0);
            hermiteSpline.setFill(style.getFillColor());
            hermiteSpline.setUserData(this);
            setMainNode(hermiteSpline);
            return hermiteSpline;
        }
    }

    /**
     * Rebuilds every node of the element and replaces the node list. The order is the selection
     * curve (only when selected), then the main curve, then each grip's nodes.
     */
    @Override
    public List<Node> buildNodes(double displayScale, boolean relativeMode,
            double pageFactor) {
        List<Node> listNode;
        // Every grip is pointed back at this element first, which also re-parents grips moved in
        // by merge.
        splineGrips.forEach((s) -> {
            s.setParent(this);
        });
        HermiteSplineWithTangent selection = null;
        // The selection curve has the same geometry and style plus a SELECTION suffix in its ID.
        // Its setMainNode is overridden later by buildNode, so only the plain curve stays as main
        // node.
        if (isSelected()) {
            List<Point2D> listPoints
                    = splineGrips.stream().map(Point::
                            getPosition).collect(Collectors
                                    .toList());
            List<Point2D> listDerivateIn = splineGrips.stream().map(s -> s
                    .isActiveTangent() ? s.getTangentGrips()
                    .getInTangent()
                    : s.getPosition())
                    .collect(Collectors
                            .toList());
            List<Point2D> listDerivateOut
                    = splineGrips.stream().map(s
                            -> s
                                    .isActiveTangent()
                                            ? s.getTangentGrips().getOutTangent()
                                            : s.getPosition()).collect(Collectors
                                    .toList());
            if (isClosed()) {
                listPoints.add(splineGrips.get(0).getPosition());
                listDerivateIn.add(splineGrips.get(0)
                        .isActiveTangent() ? splineGrips
                                .get(0).getTangentGrips().getInTangent()
                                : splineGrips
                                .get(0).getPosition());
                listDerivateOut.add(splineGrips.get(0).isActiveTangent() ? splineGrips.get(0)
                        .getTangentGrips().getOutTangent() : splineGrips
                        .get(0).getPosition());
            }
            selection
                    = new HermiteSplineWithTangent(LineType.
                            valueOf(getStyle().getLineType()), getStyle().
                            getLineTypeScale(), listPoints, listDerivateIn,
                            listDerivateOut);
            selection.setStrokeWidth(relativeMode ? style.getStrokeThickness()
                    / displayScale
                    : pageFactor * style.getStrokeThickness());
            selection.setStroke(style.getStrokeColor());
            selection.setId(ElementType.CARTOELEMENT.name()
                    + ElementType.SPLINE.name()
                    + ElementType.SELECTION
                            .name());
            selection.setStrokeLineCap(StrokeLineCap.ROUND);
            selection.setStrokeLineJoin(StrokeLineJoin.ROUND);
            selection.getStrokeDashArray().addAll(this.style
                    .getScaledDashArray(pageFactor));
            selection.setOpacity(style.getOpacity() / 100.0);
            selection.setUserData(this);
            setMainNode(selection);
        }
        // Grip nodes are built before the edit and magnet flags are set below.
        List<Node> controlPointsNodes
                = splineGrips.stream().map((s) -> {
                    s.setParent(this);
                    return s.buildNodes(
                        displayScale, relativeMode, pageFactor);
                })
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        // Grips are editable and magnetic only while the element is selected or in edit mode.
        if (!isSelected() && !isEditActivated()) {
            splineGrips.forEach(s -> {
                s.setEditActive(false);
                s.setMagnetActive(false);
            });
        } else {
            splineGrips.forEach(s -> {
                s.setEditActive(true);
                s.setMagnetActive(true);
            });
        }

        // Magnet handles are recognised by ID alone; nodes without an ID are skipped.
        listNode
                = controlPointsNodes.stream()
                        .filter(node -> node.getId()
                                != null && node.getId()
                                .equals(ElementType.MAGNET.name()))
                        .collect(Collectors.toList());
        // With at least two magnets, the first and last are given start and end colours. Their ID
        // changes to MAGNETEXTREMITY, so a later MAGNET filter no longer matches them, and their
        // visibility is freed from its binding and keeps its current value.
        if (listNode.size() > 1) {
            Node firstMagnet = listNode.get(0);
            Node lastMagnet = listNode.get(listNode.size() - 1);
            ((Shape) firstMagnet).setFill(Styles.MAGNETSTARTSPLINE.getFillColor());
            firstMagnet.setId(ElementType.MAGNETEXTREMITY.name());
            ((Shape) lastMagnet).setFill(Styles.MAGNETENDSPLINE.getFillColor());
            lastMagnet.setId(ElementType.MAGNETEXTREMITY.name());
            firstMagnet.visibleProperty().unbind();
            lastMagnet.visibleProperty().unbind();
        }

        // Called for its side effect of setting the main node, which is read just below.
        buildNode(displayScale, relativeMode, pageFactor);
        // Selection is null when the element is not selected; the nonNull filter drops it.
        List<Node> listAllNodes
                = Stream.of(
                        Collections.singletonList(selection),
                        Collections.singletonList(getMainNode()), controlPointsNodes
                )
                        .flatMap(Collection::stream)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
        // The element's node list is replaced, not appended to, so repeated builds leave no stale
        // nodes.
        getNodes().clear();
        getNodes().addAll(listAllNodes);
        return listAllNodes;
    }

    @Override
    public List<Point> getPoints() {
        // A new list holding the same grip objects: adding to or removing from it does not change
        // the element, but moving a grip does.
        return new ArrayList<>(splineGrips);
    }

    @Override
    public void select() {
        // The selected flag is set and each grip is selected too; buildNodes reads this flag to
        // decide whether to draw the selection curve.
        selected = true;
        splineGrips.forEach((s) -> {
            s.select();
        });
    }

    @Override
    public void unSelect() {
        selected = false;
        splineGrips.forEach((s) -> {
            s.unSelect();
        });
    }

    /**
     * Points are kept in drawing order; getTangent and buildOriginalSpline rely on that order.
     */
    public void addBuildPoint(Point point) {
        buildPoints.add(point);
    }

    /**
     * Picks spline grips among the build points where the tangent turns or
     * the distance from the previous grip grows too large.
     */
    public void buildOriginalSpline() {
        // Needs at least one build point, because get(0) below throws on an empty list.
        int nbBuildPoints = buildPoints.size();
        double length = IntStream.range(0, nbBuildPoints - 1).boxed()
                .mapToDouble(i -> buildPoints.get(i + 1).getPosition()
                .subtract(buildPoints.get(i).getPosition()).magnitude())
                .sum();
        // Divides by the point count, not the segment count: 11 points one unit apart give 10/11,
        // about 0.91.
        double avgStep = length / nbBuildPoints;
        // step is both the half-width of the window getTangent looks across and the multiplier of
        // avgStep for the spacing limits.
        int step = 20;
        // Compared with the length of the difference of two unit vectors, which lies between 0 and
        // 2; 0.2 is a turn of about 11.5 degrees.
        double threshold = 0.2;

        ArrayList<Point> splineGripPoints = new ArrayList<>();
        // Any existing grips are discarded; the curve is rebuilt from the build points alone.
        splineGrips.clear();
        splineGripPoints.add(buildPoints.get(0));
        // Only interior build points are candidates, because the first and last always become
        // grips.
        buildPoints
                .stream()
                .limit(buildPoints.size() - 1)
                .skip(1)
                .forEach((Point point)
                        -> {
                    // Compared with the tangent at the last chosen grip, not the previous point,
                    // so a slow bend adds up until it passes the threshold.
                    double tangentVariance = getTangent(point, step).
                            subtract(getTangent(
                                    splineGripPoints.get(splineGripPoints.size()
                                            - 1), step)).magnitude();
                    // A turning point becomes a grip once it is more than half the step distance
                    // from the last grip. With avgStep 1 that is more than 10 units; on straight
                    // runs a grip is forced past 20 units (second branch).
                    if (tangentVariance > threshold && splineGripPoints
                            .get(splineGripPoints.size() - 1).getPosition()
                            .subtract(point.getPosition()).magnitude()
                            > avgStep * step / 2.0) {
                        splineGripPoints.add(point);
                    } else if (
                            splineGripPoints.get(splineGripPoints.size() - 1)
                                    .getPosition()
                                    .subtract(point.getPosition()).magnitude()
                            > avgStep * step) {
                        splineGripPoints.add(point);
                    }
                });
        // With a single build point it becomes both grips, so there are always at least two grips.
        splineGripPoints.add(buildPoints.get(buildPoints.size() - 1));
        splineGripPoints.forEach((s) -> {
            splineGrips.add(new SplineGrip(s, this));
        });
        // Overwrites the tangents of every new grip; this needs the two or more grips guaranteed
        // above.
        buildCatmullRomDerivative();
    }

    /**
     * Unit direction from the point step places back to the point step places ahead, clamped to
     * the list ends. At index 5 with step 20 it uses points 0 and 25, or the last point if there
     * are fewer. indexOf takes the first equal point, and JavaFX normalizes a zero vector to zero.
     */
    private Point2D getTangent(Point point, int step) {
        int indexPoint = buildPoints.indexOf(point);
        return buildPoints
                .get(
                        Math.min(buildPoints.size() - 1, indexPoint + step))
                .getPosition()
                .subtract(buildPoints.get(Math.max(0, indexPoint - step))
                        .getPosition()).normalize();
    }

    @Override
    public void changeFromSelectionRectangle(QuadReference oldReference,
            QuadReference newReference) {
        // Only the grips are transformed; the curve follows when buildNode or updateMainNode runs
        // again.
        splineGrips.forEach((s) -> {
            s.changeFromSelectionRectangle(oldReference, newReference);
        });
    }

    /**
     * Recomputes one interior grip: both tangents are half of (next position minus previous
     * position), so prev (0,0) and next (4,2) give (2,1). index must be between 1 and size-2, or
     * get throws.
     */
    public void buildCatmullRomDerivative(int index) {
        splineGrips.get(index).getTangentGrips()
                .setInTangent(
                        splineGrips.get(index + 1).getPosition().subtract(splineGrips
                                .get(index - 1).getPosition()).multiply(0.5))
                .setOutTangent(
                        splineGrips.get(index + 1).getPosition().subtract(splineGrips
                                .get(index - 1).getPosition()).multiply(0.5));
    }

    /**
     * End tangents follow the adjacent segment; inner tangents are half the
     * difference between the neighbouring grips (Catmull-Rom).
     */
    private void buildCatmullRomDerivative() {
        // At the ends there is only one neighbour, so the full segment is used: grips (0,0),(3,0)
        // give the first grip the tangent (3,0).
        int nbGrips = splineGrips.size();
        splineGrips.get(0).getTangentGrips()
                .setInTangent(splineGrips.get(1).getPosition().subtract(splineGrips
                                .get(0).getPosition()))
                .setOutTangent(splineGrips.get(1).getPosition().subtract(splineGrips
                                .get(0).getPosition()));
        splineGrips.get(nbGrips - 1).getTangentGrips()
                .setInTangent(splineGrips.get(nbGrips - 1).getPosition()
                        .subtract(splineGrips.get(nbGrips - 2).getPosition()))
                .setOutTangent(splineGrips.get(nbGrips - 1).getPosition()
                        .subtract(splineGrips.get(nbGrips - 2).getPosition()));
        // For exactly two grips the range is empty and only the end tangents are set.
        IntStream.rangeClosed(1, nbGrips - 2).forEach((i) -> {
            splineGrips.get(i).getTangentGrips()
                    .setInTangent(
                            splineGrips.get(i + 1).getPosition().subtract(splineGrips
                                    .get(i - 1).getPosition())
                            .multiply(0.5))
                    .setOutTangent(
                            splineGrips.get(i + 1).getPosition()
                                    .subtract(splineGrips.get(i - 1)
                                            .getPosition()).multiply(0.5));
        });
    }

    @Override
    public void editActivate() {
        // buildNodes reads this flag through isEditActivated when it sets grip edit and magnet
        // state.
        editActivated = true;
        splineGrips.forEach((splineGrip) -> {
            splineGrip.editActivate();
        });
    }

    @Override
    public void editDeactivate() {
        // Clears the flag and turns edit mode off on each grip.
        editActivated = false;
        splineGrips.forEach((splineGrip) -> {
            splineGrip.editDeactivate();
        });
    }

    @Override
    public void updateMainNode() {
        // Updates the existing curve node's coordinates in place, so its style, ID, user data and
        // place in the scene graph stay as they are.
        HermiteSplineWithTangent hermiteSpline
                = (HermiteSplineWithTangent) getMainNode();
        // Nothing to update before buildNode has run at least once.
        if (hermiteSpline == null) {
            return;
        }
        hermiteSpline.getPoints().clear();
        List<Point2D> listPoints
                = splineGrips.stream().map(Point::getPosition).collect(Collectors
                        .toList());
        List<Point2D> listDerivateIn = splineGrips.stream().map(s -> s
                .isActiveTangent() ? s.getTangentGrips().
                getInTangent() : s.getPosition())
                .collect(Collectors
                        .toList());
        List<Point2D> listDerivateOut = splineGrips.stream()
                .map(s -> s.isActiveTangent()
                        ? s.getTangentGrips()
                        .getOutTangent()
                        : s.getPosition()).collect(Collectors
                        .toList());
        // Same closing rule as buildNode, so the updated curve matches a full rebuild.
        if (isClosed()) {
            listPoints.add(splineGrips.get(0).getPosition());
            listDerivateIn.add(splineGrips.get(0).isActiveTangent()
                    ? splineGrips.get(0).getTangentGrips().getInTangent()
                    : splineGrips.get(0).getPosition());
            listDerivateOut.add(splineGrips.get(0).isActiveTangent() ? splineGrips
                    .get(0).getTangentGrips()
                    .getOutTangent()
                    : splineGrips.get(0)
                    .getPosition());
        }
        // A temporary curve is built only to compute the new coordinates, which are copied into
        // the live node.
        hermiteSpline.getPoints().addAll(new HermiteSplineWithTangent(LineType
                .valueOf(getStyle().getLineType()), getStyle().getLineTypeScale().doubleValue(),
                listPoints, listDerivateIn, listDerivateOut).getPoints());
        // Grip handles are refreshed after the curve.
        getSplineGrips().forEach((sp) -> {
            sp.updateMainNode();
        });
    }

    @Override
    public boolean intersects(Shape shape) {
        if (getMainNode() != null && shape != null) {
            // The main node's points form a flat list: vertex k sits at positions 2k and 2k+1.
            List<Double> listPoints = ((Polyline) getMainNode()).getPoints();
            // Vertices are tested against the rectangular local bounds of shape, not its exact
            // outline, so a vertex inside the box but outside a round shape still counts; returns
            // true on the first hit.
            return IntStream
                    .range(0, listPoints.size() / 2 - 1)
                    .anyMatch(index -> shape
                            .getBoundsInLocal()
                            .contains(
                                    new Point2D(listPoints.get(index * 2),
                                            listPoints.get(index * 2 + 1))));
        }
        return false;
    }

    /**
     * @return the splineGrips
     */
    public ArrayList<SplineGrip> getSplineGrips() {
        // Returns the live list, not a copy; merge and the copy constructor change grips through
        // it.
        return splineGrips;
    }

    @Override
    public List<Integer> getIDs() {
        // The element's own ID comes first, then the grip IDs in grip order: element 7 with grips
        // 8 and 9 gives [7, 8, 9].
        ArrayList<Integer> list = new ArrayList<>();
        list.add(getID());
        getSplineGrips().forEach((t) -> {
            list.add(t.getID());
        });
        return list;
    }

}

/*
 * Holds a cave survey's drawing as separate lists per element kind (lines, rectangles, ellipses,
 * splines, pages, selection rectangles, overlays, linked surfaces), plus constraints and layers,
 * and maps them to XML through the annotated fields. getElements merges the element lists into one
 * z-ordered copy, and most queries and selection methods stream over it. addElement and
 * removeElementIf dispatch on the element type to the list that owns it. addElement derives new
 * IDs and z-order from the highest values found across all lists. Selection state lives on the
 * elements and constraints themselves; the selection methods set it and getSelectedBoundingBox
 * measures it.
 */
package com.garribex.cavelib.carto;

import com.garribex.cavelib.CaveSurvey;
import com.garribex.cavelib.component.Annotation;
import com.garribex.cavelib.component.SurveyData;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.print.Paper;
import javafx.scene.Node;
import javafx.scene.shape.Shape;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "CaveFile")
public class CaveCarto extends CaveSurvey {
    /**
     * Every instance holds its own copy of this layer, so hiding, locking or renaming it in one
     * drawing leaves the others alone.
     */
    private static final Layer OVERLAY_LAYER = new Layer("Overlay", true);

    static double absoluteScale;

    /**
     * addElement and addMissingIDs reset this from the highest ID in use before handing out
     * consecutive values, so its value only matters within one call.
     */
    private final AtomicInteger IDCounter = new AtomicInteger(0);
    @XmlElementWrapper(name = "Constraints")
    @XmlElement
    protected ArrayList<Constraint> constraints = new ArrayList<>();
    @XmlElementWrapper(name = "CartoLine")
    private ArrayList<LineElement> lineElements = new ArrayList<>();
    @XmlElementWrapper(name = "CartoPage")
    private ArrayList<PageRectangle> pageRectangles = new ArrayList<>();
    @XmlElementWrapper(name = "CartoRectangle")
    private ArrayList<RectangleElement> rectangleElements = new ArrayList<>();
    @XmlElementWrapper(name = "CartoSelection")
    private ArrayList<SelectionRectangle> selectionRectangleElements = new ArrayList<>();
    @XmlElementWrapper(name = "CartoEllipse")
    @XmlElement
    private ArrayList<EllipseElement> ellipseElements = new ArrayList<>();
    @XmlElementWrapper(name = "CartoSpline")
    @XmlElement
    private ArrayList<SplineElement> splineElements = new ArrayList<>();
    @XmlElementWrapper(name = "Layers")
    @XmlElement
    private ArrayList<Layer> layerList = new ArrayList<>();

    @XmlElementWrapper(name = "CartoOverlay")
    @XmlElement
    private ArrayList<OverlayRectangle> overlayElements = new ArrayList<>();

    @XmlElementWrapper(name = "CartoLinkedSurface")
    @XmlElement
    private ArrayList<LinkedSurfaceElement> linkedSurfaceElements = new ArrayList<>();

    /**
     * Every new drawing starts with the overlay layer first and the default layer second; deepCopy
     * clears both and puts the source's layers in their place.
     */
    public CaveCarto() {
        layerList.add(new Layer(OVERLAY_LAYER));
        layerList.add(Layer.DEFAULT_LAYER);
    }

    /**
     * Returns the live list, so entries added to it directly skip the ID and z-order stamping done
     * by addElement.
     */
    @XmlTransient
    public ArrayList<LinkedSurfaceElement> getLinkedSurfaceElements() {
        return linkedSurfaceElements;
    }

    protected void setLinkedSurfaceElements(ArrayList<LinkedSurfaceElement> linkedSurfaceElements) {
        this.linkedSurfaceElements = linkedSurfaceElements;
    }

    @XmlTransient
    public ArrayList<OverlayRectangle> getOverlayElements() {
        return overlayElements;
    }

    protected void setOverlayElements(ArrayList<OverlayRectangle> overlayElements) {
        this.overlayElements = overlayElements;
    }

    @XmlTransient
    public ArrayList<EllipseElement> getEllipseElements() {
        return ellipseElements;
    }

    protected void setEllipseElements(ArrayList<EllipseElement> ellipseElements) {
        this.ellipseElements = ellipseElements;
    }

    @XmlTransient
    public ArrayList<LineElement> getLineElements() {
        return lineElements;
    }

    protected void setLineElements(ArrayList<LineElement> lineElements) {
        this.lineElements = lineElements;
    }

    /**
     * With no page the factor is 10. Otherwise it is the first page's width divided by its paper
     * width, using A4 when no paper is set. For example, a first page 1190.55 wide on paper
     * 595.275 wide gives 2. Only the first page is consulted.
     */
    public double getPageFactor() {
        return getPageRectangles().isEmpty()
                ? 10
                : getPageRectangles().get(0).getSize().getX() / getPageRectangles().get(0).getPaper().orElse(Paper.A4).getWidth();
    }

    @XmlTransient
    public ArrayList<PageRectangle> getPageRectangles() {
        return pageRectangles;
    }

    protected void setPageRectangles(ArrayList<PageRectangle> pageRectangles) {
        this.pageRectangles = pageRectangles;
    }

    @XmlTransient
    public ArrayList<RectangleElement> getRectangleElements() {
        return rectangleElements;
    }

    protected void setRectangleElements(ArrayList<RectangleElement> rectangleElements) {
        this.rectangleElements = rectangleElements;
    }

    @XmlTransient
    public ArrayList<SelectionRectangle> getSelectionRectangleElements() {
        return selectionRectangleElements;
    }

    public void setSelectionRectangleElements(ArrayList<SelectionRectangle> selectionRectangleElements) {
        this.selectionRectangleElements = selectionRectangleElements;
    }

    /**
     * A null list, as left by setLayerList(null), is replaced with an empty one here; the other
     * methods read the field directly.
     */
    @XmlTransient
    public ArrayList<Layer> getLayerList() {
        if (layerList == null)
            layerList = new ArrayList<>();
        return layerList;
    }

    protected void setLayerList(ArrayList<Layer> layerList) {
        this.layerList = layerList;
    }

    /**
     * Clearing first means only the new selection rectangle remains.
     */
    public void addSelectionRectangle(SelectionRectangle selection) {
        selectionRectangleElements.clear();
        addElement(selection);
    }

    /**
     * Gives the element an ID one above the highest ID in use and a z-order above all others. It
     * then gives consecutive IDs to its points or grips and files it in the list for its type. For
     * example, with IDs 1, 2 and 5 in use, a line with three points gets 6 and its points get 7, 8
     * and 9. Pages and selection rectangles get only the element ID. A type with no case here,
     * such as MAGNET, is stamped but stored in no list.
     */
    public void addElement(Element element) {
        // Recomputed on every call, so new IDs stay above those of elements loaded from XML or put
        // straight into the lists.
        IDCounter.set(generateUniqueID());
        element.setID(IDCounter.getAndIncrement());
        // The element is not yet in any list, so its own z-order is left out of the maximum; in an
        // empty drawing it gets 1.
        element.setZOrder(nextZOrder());
        switch (element.getType()) {
            case LINE -> {
                LineElement lineElement = (LineElement) element;
                lineElement.getPoints().forEach(t -> t.setID(IDCounter.getAndIncrement()));
                lineElements.add(lineElement);
            }
            case RECTANGLE -> {
                RectangleElement rectangleElement = (RectangleElement) element;
                rectangleElement.getPoints().forEach(t -> t.setID(IDCounter.getAndIncrement()));
                rectangleElements.add(rectangleElement);
            }
            case SELECTIONRECTANGLE -> selectionRectangleElements.add((SelectionRectangle) element);
            case PAGE -> pageRectangles.add((PageRectangle) element);
            case ELLIPSE -> {
                EllipseElement ellipseElement = (EllipseElement) element;
                ellipseElement.getPoints().forEach(t -> t.setID(IDCounter.getAndIncrement()));
                ellipseElements.add(ellipseElement);
            }
            case SPLINE -> {
                SplineElement splineElement = (SplineElement) element;
                splineElement.getSplineGrips().forEach(t -> t.setID(IDCounter.getAndIncrement()));
                splineElements.add(splineElement);
            }
            case OVERLAY -> {
                OverlayRectangle overlayRectangle = (OverlayRectangle) element;
                overlayRectangle.getPoints().forEach(t -> t.setID(IDCounter.getAndIncrement()));
                overlayElements.add(overlayRectangle);
            }
            case LINKEDSURFACE -> {
                LinkedSurfaceElement linkedSurfaceElement = (LinkedSurfaceElement) element;
                linkedSurfaceElement.getSplineGrips().forEach(t -> t.setID(IDCounter.getAndIncrement()));
                linkedSurfaceElements.add(linkedSurfaceElement);
            }
        }
    }

    /**
     * Gives 0 when no ID is in use, so the first ID handed out is 1. Only element lists are
     * scanned, not constraints.
     */
    private int generateUniqueID() {
        return getUsedID().stream().mapToInt(value -> value).max().orElse(0) + 1;
    }

    private int nextZOrder() {
        return getElements().stream().mapToInt(Element::getZOrder).max().orElse(0) + 1;
    }

    /**
     * Flattens the IDs reported by each element's getIDs; duplicates are kept, which does not
     * change the maximum.
     */
    private List<Integer> getUsedID() {
        return getElements().stream()
                .map(Element::getIDs)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Builds a new list on every call, so callers may iterate it while removing from the backing
     * lists, but adding to it stores nothing. Null entries are dropped and the result is in
     * ascending z-order. Equal z-orders keep the stream order, pages first. Constraints and layers
     * are not included.
     */
    @XmlTransient
    public ArrayList<Element> getElements() {
        return Stream.<Collection<? extends Element>>of(pageRectangles, lineElements, rectangleElements, selectionRectangleElements, ellipseElements, splineElements, overlayElements, linkedSurfaceElements)
                .<Element>flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingInt(Element::getZOrder))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    public void clearSelectionRectangles() {
        selectionRectangleElements.clear();
    }

    /**
     * Runs the shape selection first, so it changes selection state. It returns true when some
     * selected element is on a layer with the given name and that layer is unlocked, or when any
     * constraint is selected. Elements that were already selected before the call count as well.
     */
    public boolean hasIntersectionElements(Shape shape, Layer layer) {
        selectElements(shape, layer);
        // The negated allMatch amounts to an anyMatch for selected, on the layer and layer
        // unlocked; an empty drawing gives false for this part.
        return !getElements().stream().allMatch(s -> !s.isSelected()
                || !s.getLayer().getName().equals(layer.getName())
                || layer.isLocked()
        )
                || constraints.stream().anyMatch(Element::isSelected);
    }

    /**
     * Adds to the existing selection rather than replacing it. An element is selected only if it
     * is not an overlay, its layer is visible and has the given name, neither it nor its layer is
     * locked, and it intersects the shape. Layers are compared by name, not by object. Constraints
     * go through the same lock, layer and intersection tests. They also need their target
     * element's layer to be visible, looked up by name in layerList rather than through the
     * element's own Layer. The returned bounds cover the whole selection, not just the new picks.
     */
    public Bounds selectElements(Shape shape, Layer layer) {
        getElements().stream()
                .filter(s -> s.getType() != ElementType.OVERLAY)
                .filter(s -> s.getLayer().isVisible())
                .filter(s -> s.getLayer().getName().equals(layer.getName()))
                .filter(s -> !s.isLocked() && !s.getLayer().isLocked())
                .filter(s -> s.intersects(shape))
                .forEach(Element::select);

        // A constraint whose target element is missing falls back to a placeholder on a layer that does not exist
        getConstraints().stream()
                .filter(constraint -> isLayerVisible(getElements().stream()
                        .filter(s -> s.getIDs().contains(constraint.getTargetElementID()))
                        .findFirst()
                        .orElse(new Element() {
                            @Override
                            public void updateMainNode() {

                            }

                            @Override
                            public Layer getLayer() {
                                return new Layer("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
                            }

                            @Override
                            public List<Point> getPoints() {
                                return null;
                            }

                            @Override
                            public void changeFromSelectionRectangle(QuadReference oldReference, QuadReference newReference) {

                            }

                            @Override
                            public Node buildNode(double displayScale, boolean relativeMode, double pageFactor) {
                                return null;
                            }

                            @Override
                            public void select() {

                            }

                            @Override
                            public void unSelect() {

                            }
                        })
                        .getLayer()
                        .getName()))
                .filter(s -> !s.isLocked() && !s.getLayer().isLocked() && s.getLayer().getName().equals(layer.getName()))
                .filter(s -> s.intersects(shape))
                .forEach(Selectionable::select);
        return getSelectedBoundingBox();
    }

    @XmlTransient
    public ArrayList<Constraint> getConstraints() {
        return constraints;
    }

    public void setConstraints(ArrayList<Constraint> constraints) {
        this.constraints = constraints;
    }

    /**
     * Matches by name; a name absent from layerList counts as hidden.
     */
    public boolean isLayerVisible(String layerName) {
        return layerList.stream().anyMatch(s -> s.getName().equals(layerName) && s.isVisible());
    }

    /**
     * Spans the positions of every point of the selected elements, leaving out magnets. With
     * nothing selected, the statistics give a minimum of positive infinity and a maximum of
     * negative infinity, so the box has no finite size.
     */
    private BoundingBox getSelectedBoundingBox() {
        List<Element> list = getElements().stream()
                .filter(e -> e.getType() != ElementType.MAGNET)
                .filter(Element::isSelected)
                .collect(Collectors.toList());
        final DoubleSummaryStatistics statX = list.stream()
                .flatMapToDouble(e -> e.getPoints().stream().mapToDouble(p -> p.getPosition().getX()))
                .summaryStatistics();
        final DoubleSummaryStatistics statY = list.stream()
                .flatMapToDouble(e -> e.getPoints().stream().mapToDouble(p -> p.getPosition().getY()))
                .summaryStatistics();
        double minX = statX.getMin();
        double minY = statY.getMin();
        double maxX = statX.getMax();
        double maxY = statY.getMax();
        return new BoundingBox(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Removes selected elements on a layer with the given name, and removes nothing when that
     * layer is locked. The lock is read from the argument, not from each element's layer.
     */
    public void eraseSelectedElements(Layer layer) {
        removeElementIf(s -> s.isSelected()
                && s.getLayer().getName().equals(layer.getName())
                && !layer.isLocked());
        // Collected after the removal so that constraints aimed at a just-erased element no longer
        // find its ID and are removed, along with selected constraints on the layer.
        ArrayList<Integer> usedIDs = getElements().stream().map(Element::getIDs).flatMap(Collection::stream).collect(Collectors.toCollection(ArrayList::new));
        constraints.removeIf(s -> (s.isSelected()
                && s.getLayer().getName().equals(layer.getName())
                && !layer.isLocked()) || !usedIDs.contains(s.getTargetElementID())
        );
        // Every remaining constraint ends up unselected, whatever layer it is on.
        constraints.forEach(Selectionable::unSelect);
    }

    /**
     * Iterates over the copy from getElements, so removing from the backing lists does not disturb
     * the iteration. ArrayList.remove drops the first entry equal to the element. Types with no
     * case are left in place.
     */
    public void removeElementIf(Predicate<Element> predicate) {
        getElements().stream().filter(predicate).forEach(element -> {
            switch (element.getType()) {
                case LINE -> lineElements.remove(element);
                case RECTANGLE -> rectangleElements.remove(element);
                case SELECTIONRECTANGLE -> selectionRectangleElements.remove(element);
                case PAGE -> pageRectangles.remove(element);
                case ELLIPSE -> ellipseElements.remove(element);
                case SPLINE -> splineElements.remove(element);
                case OVERLAY -> overlayElements.remove(element);
                case LINKEDSURFACE -> linkedSurfaceElements.remove(element);
            }
        });
    }

    public boolean hasPage() {
        return getElements().stream().anyMatch(s -> s.getType() == ElementType.PAGE);
    }

    public boolean hasSelectionRectangle() {
        return getElements().stream().anyMatch(s -> s.getType() == ElementType.SELECTIONRECTANGLE);
    }

    /**
     * Toggles selection for intersecting elements on the named layer and skips only selection
     * rectangles. Unlike selectElements it ignores locks and visibility, can toggle overlays and
     * leaves constraints alone. Returns the bounds of the whole selection afterwards.
     */
    public Bounds invertSelectionElements(Shape shape, Layer layer) {
        getElements().stream()
                .filter(s -> s.getType() != ElementType.SELECTIONRECTANGLE)
                .filter(s -> s.intersects(shape))
                .filter(s -> s.getLayer().getName().equals(layer.getName()))
                .forEach(s -> {
                    if (s.isSelected())
                        s.unSelect();
                    else
                        s.select();
                });
        return getSelectedBoundingBox();
    }

    /**
     * Constraint selection flags are left as they are.
     */
    public void resetSelection() {
        getElements().forEach(Element::unSelect);
        selectionRectangleElements.clear();
    }

    /**
     * Selects every intersecting element whatever its layer, lock, visibility or type, and leaves
     * constraints alone.
     */
    public Bounds selectElements(Bounds bounds) {
        getElements().stream()
                .filter(s -> s.intersects(bounds))
                .forEach(Element::select);
        return getSelectedBoundingBox();
    }

    /**
     * Replaces any existing pages with one built from the corners; for example (0, 0, 100, 50)
     * gives a page at the origin 100 wide and 50 high.
     */
    public void setDefaultPage(double minX, double minY, double maxX, double maxY) {
        removeElementIf(s -> s.getType() == ElementType.PAGE);
        addElement(new PageRectangle(new BoundingBox(minX, minY, maxX - minX, maxY - minY)));
    }

    public void editDeactivate() {
        getElements().forEach(Element::editDeactivate);
    }

    public void deactivateEditableControlPoints() {
        deactivateEditableControlPoints(null);
    }

    /**
     * A null layer name deactivates every spline, otherwise only splines on the named layer; lines
     * and rectangles are not touched.
     */
    private void deactivateEditableControlPoints(String layerName) {
        if (layerName == null) {
            getSplineElements().forEach(SplineElement::editDeactivate);
        } else {
            getSplineElements().stream()
                    .filter(s -> s.getLayer().getName().equals(layerName))
                    .forEach(SplineElement::editDeactivate);
        }
    }

    /**
     * Deactivates all splines and lines first, so only those on the named layer end up active.
     * Rectangles on the layer are activated, but no rectangle is deactivated here, so rectangles
     * activated by an earlier call on another layer stay active. Lines and rectangles go through
     * SplineElement's methods, which compiles only because both types are SplineElement subtypes.
     */
    public void activateEditableControlPoints(String layerName) {
        getSplineElements().forEach(SplineElement::editDeactivate);
        getSplineElements().stream()
                .filter(s -> s.getLayer().getName().equals(layerName))
                .forEach(SplineElement::editActivate);
        getLineElements().forEach(SplineElement::editDeactivate);
        getLineElements().stream()
                .filter(s -> s.getLayer().getName().equals(layerName))
                .forEach(SplineElement::editActivate);
        getRectangleElements().stream()
                .filter(s -> s.getLayer().getName().equals(layerName))
                .forEach(SplineElement::editActivate);
    }

    @XmlTransient
    public ArrayList<SplineElement> getSplineElements() {
        return splineElements;
    }

    protected void setSplineElements(ArrayList<SplineElement> splineElements) {
        this.splineElements = splineElements;
    }

    /**
     * Same effect as deactivateEditableControlPoints with a non-null name.
     */
    public void deactivateSplineGrips(String layerName) {
        getSplineElements().stream()
                .filter(s -> s.getLayer().getName().equals(layerName))
                .forEach(SplineElement::editDeactivate);
    }

    /**
     * Drops every constraint whose target ID is not reported by any element, scanning all elements
     * for each constraint.
     */
    public void removeOrphanConstraints() {
        getConstraints().removeIf(c -> getElements().stream().noneMatch(s -> s.getIDs().contains(c.getTargetElementID())));
    }

    /**
     * Only spline grips whose ID is -1 get new IDs, counted up from one above the highest ID in
     * use. Linked-surface grips and the points of other elements are not touched.
     */
    public void addMissingIDs() {
        IDCounter.set(generateUniqueID());
        getSplineElements().forEach(element -> element.getSplineGrips().forEach(t -> {
            if (t.getID() == -1)
                t.setID(IDCounter.getAndIncrement());
        }));
    }

    /**
     * Gathers the empty splines first so that the list is not changed while it is being streamed.
     */
    public void removeEmptySplines() {
        splineElements.removeAll(
                splineElements.stream()
                        .filter(t -> t.getSplineGrips().isEmpty())
                        .collect(Collectors.toList()));
    }

    /**
     * Every page takes the paper name and resizes itself to the given width and height.
     */
    public void setPageFormat(String paperType, double paperWidth, double paperHeight) {
        getPageRectangles().forEach(t -> {
            t.setPaperType(paperType);
            t.resizePageRectangleToPageFormat(paperWidth, paperHeight);
        });
    }

    /**
     * Renames the Layer objects held by matching elements. Entries in layerList and constraint
     * layers change only if they are the very same objects. Elements that share one Layer object
     * are covered by the first rename.
     */
    public void renameLayer(String oldName, String newName) {
        getElements().stream()
                .filter(e -> e.getLayer().getName().equals(oldName))
                .forEach(e -> e.getLayer().setName(newName));
    }

    /**
     * Each constraint takes the Layer object of the first element holding its target ID; a
     * constraint with no such element keeps its layer.
     */
    public void validateConstraintLayer() {
        getConstraints().forEach(constraint -> getElements().stream()
                .filter(e -> e.getIDs().contains(constraint.getTargetElementID()))
                .findFirst()
                .ifPresent(e -> constraint.setLayer(e.getLayer())));
    }

    /**
     * Makes this drawing a copy of the given one: survey properties are copied, then each list is
     * cleared and refilled through copy constructors. Pages and selection rectangles are neither
     * cleared nor copied, so this drawing keeps its own. Clearing layerList also removes the two
     * layers the constructor added.
     */
    public void deepCopy(CaveCarto caveCarto, boolean filtered, BitSet bitSet) {
        setDescription(caveCarto.getDescription());
        setUnit(caveCarto.getUnit());
        setCaveName(caveCarto.getCaveName());
        setGeoCoding(caveCarto.getGeoCoding());

        lineElements.clear();
        rectangleElements.clear();
        ellipseElements.clear();
        splineElements.clear();
        layerList.clear();
        overlayElements.clear();
        linkedSurfaceElements.clear();
        getListAnnotation().clear();
        constraints.clear();
        getSurveyData().clear();

        caveCarto.getLineElements().forEach(element -> getLineElements().add(new LineElement(element)));
        caveCarto.getRectangleElements().forEach(element -> getRectangleElements().add(new RectangleElement(element)));
        caveCarto.getEllipseElements().forEach(element -> getEllipseElements().add(new EllipseElement(element)));
        caveCarto.getSplineElements().forEach(element -> getSplineElements().add(new SplineElement(element)));
        caveCarto.getLayerList().forEach(layer -> getLayerList().add(new Layer(layer)));
        caveCarto.getOverlayElements().forEach(element -> getOverlayElements().add(new OverlayRectangle(element)));
        caveCarto.getLinkedSurfaceElements().forEach(element -> getLinkedSurfaceElements().add(new LinkedSurfaceElement(element)));
        caveCarto.getListAnnotation().forEach(annotation -> getListAnnotation().add(new Annotation(annotation)));
        caveCarto.getConstraints().forEach(constraint -> getConstraints().add(new Constraint(constraint)));

        // A record is kept when the bit at its survey ID is set; for example, bits 0 and 2 set
        // keep only records with IDs 0 and 2. With filtering off or no BitSet, every record is
        // copied.
        if (filtered && bitSet != null)
            caveCarto.getSurveyData().stream()
                    .filter(s -> bitSet.get(s.getID()))
                    .forEach(data -> getSurveyData().add(new SurveyData(data)));
        else
            caveCarto.getSurveyData().forEach(data -> getSurveyData().add(new SurveyData(data)));

        setUseMagneticAzimuth(caveCarto.getUseMagneticAzimuth());
        setFirstStartAbsoluteElevation(caveCarto.getFirstStartAbsoluteElevation());
    }

    /**
     * The new drawing gets all elements, layers, annotations and constraints, but only the survey
     * records whose IDs are set in the BitSet. It shares this drawing's pages, which deepCopy
     * leaves out.
     */
    protected CaveCarto makeFilteredCopy(BitSet bitSet) {
        CaveCarto filteredFile = new CaveCarto();
        filteredFile.deepCopy(this, true, bitSet);
        filteredFile.getPageRectangles().addAll(getPageRectangles());
        return filteredFile;
    }
}

/*
 * These tests drive the drawing model of a CaveFile through its public API. Small helpers build
 * lines, rectangles, splines and constraints, and draw adds the elements and builds their JavaFX
 * nodes. Each test then selects, erases, copies, merges or edits the elements. The assertions
 * check the IDs handed out in order, z-order, selection by layer, constraints that follow their
 * targets, and layer and page housekeeping. They also check what the spline and rectangle
 * polylines draw and how grips react to mouse events. Two tests read static state left by the last
 * action: the hook magnet and the LinkProperties trigger map.
 */
package com.garribex.cavelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garribex.cavelib.carto.CaveCarto;
import com.garribex.cavelib.carto.Constraint;
import com.garribex.cavelib.carto.Element;
import com.garribex.cavelib.carto.ElementType;
import com.garribex.cavelib.carto.Grip;
import com.garribex.cavelib.carto.HermiteSplineWithTangent;
import com.garribex.cavelib.carto.Layer;
import com.garribex.cavelib.carto.LineElement;
import com.garribex.cavelib.carto.Magnet;
import com.garribex.cavelib.carto.Point;
import com.garribex.cavelib.carto.QuadReference;
import com.garribex.cavelib.carto.RectangleElement;
import com.garribex.cavelib.carto.SelectionRectangle;
import com.garribex.cavelib.carto.SplineElement;
import com.garribex.cavelib.carto.SplineGrip;
import com.garribex.cavelib.carto.Style;
import com.garribex.cavelib.carto.TangentGrips;
import com.garribex.types.LineType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.EventType;
import javafx.geometry.BoundingBox;
import javafx.geometry.Point2D;
import javafx.print.Paper;
import javafx.scene.Node;
import javafx.scene.control.Spinner;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CartoTest {

    /**
     * Platform.startup throws IllegalStateException if the JavaFX toolkit already runs in this
     * JVM, for example when another test class started it. Catching it lets every class start the
     * toolkit without depending on the order the classes run in.
     */
    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
    }

    static LineElement line(double y, Layer layer) {
        LineElement l = new LineElement();
        l.setStart(new Point(new Point2D(0, y)));
        l.setEnd(new Point(new Point2D(10, y)));
        l.setLayer(layer);
        return l;
    }

    /**
     * Builds a rectangle from (20,20) to (30,30), well away from the lines near the origin. A
     * small selection box at the origin therefore hits lines but never this rectangle.
     */
    static RectangleElement rectangle(Layer layer) {
        RectangleElement r = new RectangleElement();
        r.setStartCorner(new Point(new Point2D(20, 20)));
        r.setEndCorner(new Point(new Point2D(30, 30)));
        r.setLayer(layer);
        return r;
    }

    /**
     * Registers a constraint on the file that points at an element or grip ID. The tests pass grip
     * IDs taken from the ID lists they assert, or an ID that matches nothing.
     */
    static Constraint constraint(CaveFile cf, int target) {
        Constraint c = new Constraint();
        c.setTargetElementID(target);
        cf.addConstraint(c);
        return c;
    }

    /**
     * Nodes are rebuilt for every element already in the file, not only the new ones, always with
     * the arguments 1, true, 1.
     */
    static void draw(CaveCarto cf, Element... elements) {
        for (Element e : elements) cf.addElement(e);
        cf.getElements().forEach(e -> e.buildNodes(1, true, 1));
    }

    @Test
    void drawSelectAndEraseOnALayer() {
        CaveFile cf = new CaveFile();
        Layer walls = new Layer("Walls");
        cf.getLayerList().add(walls);
        LineElement a = line(0, walls);
        RectangleElement r = rectangle(walls);
        draw(cf, a, r);
        // ID 2 is the first grip of line a and ID 5 the first corner of r, as the ID lists
        // asserted below show.
        Constraint onA = constraint(cf, 2);
        Constraint onR = constraint(cf, 5);

        assertEquals(List.of(1, 2, 3), a.getIDs());              // element, then its grips
        assertEquals(List.of(4, 5, 6, 7, 8, 9), r.getIDs());     // four corners and the closing grip
        // Z-order follows the order of insertion and starts at 1.
        assertEquals(List.of(1, 2), List.of(a.getZOrder(), r.getZOrder()));
        assertEquals(List.of(a, r), cf.getElements());

        // The box spans y from -1 to 1, so it crosses line a at y = 0 but misses r, which lies
        // between 20 and 30. The returned bounds are those of the flat line: x 0, y 0, width 10,
        // height 0.
        assertEquals(new BoundingBox(0, 0, 10, 0), cf.selectElements(new Rectangle(-1, -1, 4, 2), walls));
        assertTrue(a.isSelected());
        assertFalse(r.isSelected());
        // Line a is the only selected element, so only a goes; onA pointed at grip 2 of a and goes
        // with it.
        cf.eraseSelectedElements(walls);
        assertEquals(List.of(r), cf.getElements());
        assertEquals(List.of(onR), cf.getConstraints()); // the constraint on the erased line goes with it
        assertFalse(onA.isSelected());
    }

    @Test
    void selectionFollowsLayerVisibilityAndLocks() {
        CaveFile cf = new CaveFile();
        Layer walls = new Layer("Walls");
        Layer hidden = new Layer("Hidden");
        Layer locked = new Layer("Locked");
        hidden.setVisible(false);
        locked.lock();
        cf.getLayerList().addAll(List.of(walls, hidden, locked));
        LineElement free = line(0, walls);
        LineElement fixed = line(1, walls);
        LineElement unseen = line(0, hidden);
        LineElement frozen = line(0, locked);
        LineElement other = line(0, Layer.DEFAULT_LAYER);
        fixed.lock();
        draw(cf, free, fixed, unseen, frozen, other);
        // The box covers -1 to 3 on both axes, so it crosses every line here, at y = 0 and at y =
        // 1.
        Rectangle hit = new Rectangle(-1, -1, 4, 4);

        // Elements on a hidden or a locked layer are never reported as hit.
        assertFalse(cf.hasIntersectionElements(hit, hidden));
        assertFalse(cf.hasIntersectionElements(hit, locked));
        assertTrue(cf.hasIntersectionElements(hit, new Layer("Walls"))); // layers match by name
        // Only the intersection checks above have touched selection. So the check on Walls also
        // selected the line it hit, leaving out the locked element fixed.
        assertEquals(List.of(free), selected(cf));

        // inverting ignores locks; a box selection ignores layers, visibility and locks
        cf.invertSelectionElements(hit, walls);
        // Inverting within the box on Walls turns free off and fixed on, even though fixed is
        // locked.
        assertEquals(List.of(fixed), selected(cf));
        cf.resetSelection();
        assertEquals(List.of(), selected(cf));
        // This overload takes no layer, so every element under the box is selected.
        cf.selectElements(new BoundingBox(-1, -1, 4, 4));
        assertEquals(List.of(free, fixed, unseen, frozen, other), selected(cf));
    }

    /**
     * Keeps the order of the file's element list, so the tests can compare against an ordered
     * List.
     */
    private static List<Element> selected(CaveCarto cf) {
        return cf.getElements().stream().filter(Element::isSelected).collect(Collectors.toList());
    }

    @Test
    void layersPagesAndHousekeeping() {
        CaveFile cf = new CaveFile();
        // A new CaveFile starts with exactly these two layers, in this order.
        assertEquals(List.of("Overlay", "Default"), cf.getLayerList().stream().map(Layer::getName).collect(Collectors.toList()));
        Layer walls = new Layer("Walls");
        cf.getLayerList().add(walls);
        SplineElement spline = new SplineElement();
        spline.getSplineGrips().add(new SplineGrip(new Point(new Point2D(0, 0)), spline));
        spline.setLayer(walls);
        spline.setStyle(walls.getStyle());
        draw(cf, line(0, walls), spline);               // line 1 (grips 2, 3), spline 4 (grip 5)
        // onSpline targets the spline's only grip, 5; orphan targets 99, which no element or grip
        // carries.
        Constraint onSpline = constraint(cf, 5);
        Constraint orphan = constraint(cf, 99);

        // Visibility is looked up by name, so the old name no longer finds a layer.
        cf.renameLayer("Walls", "Rock");
        assertTrue(cf.isLayerVisible("Rock"));
        assertFalse(cf.isLayerVisible("Walls"));
        // Gives each constraint the layer of the element it targets, here the renamed Rock layer.
        cf.validateConstraintLayer();
        assertEquals("Rock", onSpline.getLayer().getName());
        // Drops the constraint whose target ID 99 matches nothing, keeping onSpline.
        cf.removeOrphanConstraints();
        assertEquals(List.of(onSpline), cf.getConstraints());

        spline.getSplineGrips().add(new SplineGrip(new Point(new Point2D(5, 5)), spline)); // no ID yet
        // The new grip gets the next ID after the highest in use, 6, while the IDs already set
        // stay as they were.
        cf.addMissingIDs();
        assertEquals(List.of(4, 5, 6), spline.getIDs());
        spline.getSplineGrips().clear();
        // A spline left with no grips is removed, so only the line remains.
        cf.removeEmptySplines();
        assertEquals(1, cf.getElements().size());

        // pages: factor 10 without a page; a new default page replaces the old one
        assertEquals(10, cf.getPageFactor());
        cf.setDefaultPage(-50, 0, 50, 10);
        cf.setDefaultPage(0, 0, 100, 50);
        assertEquals(1, cf.getPageRectangles().size());
        // With a page, the factor is page width over paper width: 100 divided by the A4 width in
        // points.
        assertEquals(100 / Paper.A4.getWidth(), cf.getPageFactor(), 1e-12);
        // A4 landscape keeps the width and grows the height to 100 / sqrt(2), around the same centre
        cf.setPageFormat(Paper.A4.getName(), Paper.A4.getWidth(), Paper.A4.getHeight());
        // Height becomes 100 × width / height of A4, about 70.7. The centre stays at y = 25, so
        // the top moves to 25 − 35.36, about −10.36, while x stays at 0.
        assertEquals(100 * Paper.A4.getWidth() / Paper.A4.getHeight(), cf.getPageRectangles().get(0).getSize().getY(), 1e-9);
        assertEquals(0, cf.getPageRectangles().get(0).getTopLeftGrip().getPosition()
                .distance(0, 25 - 50 * Paper.A4.getWidth() / Paper.A4.getHeight()), 1e-9);
    }

    @Test
    void undoSnapshotKeepsLayersOfDrawnShapes() {
        CaveFile cf = new CaveFile();
        Layer walls = new Layer("Walls");
        cf.getLayerList().add(walls);
        draw(cf, line(0, walls), rectangle(walls));
        CaveCarto snapshot = new CaveCarto();
        // The snapshot is a fresh CaveCarto filled from the file, with false and null as the copy
        // options.
        snapshot.deepCopy(cf, false, null);
        assertEquals(List.of("Walls", "Walls"), snapshot.getElements().stream().map(e -> e.getLayer().getName()).collect(Collectors.toList()));
        // The copied elements keep their IDs: 1 for the line, and 4 for the rectangle because the
        // line and its two grips took 1 to 3.
        assertEquals(List.of(1, 4), snapshot.getElements().stream().map(Element::getID).collect(Collectors.toList()));
    }

    /**
     * Reads xy as consecutive x, y pairs, one grip per pair, so an odd count runs past the end of
     * the array. Every grip gets the same tangent flag, and the spline gets a fresh Style but no
     * layer.
     */
    static SplineElement spline(boolean activeTangents, double... xy) {
        SplineElement s = new SplineElement();
        for (int i = 0; i < xy.length; i += 2) {
            SplineGrip grip = new SplineGrip(new Point(new Point2D(xy[i], xy[i + 1])), s);
            grip.setActiveTangent(activeTangents);
            s.getSplineGrips().add(grip);
        }
        s.setStyle(new Style());
        return s;
    }

    static List<Point2D> positions(SplineElement s) {
        return s.getSplineGrips().stream().map(Point::getPosition).collect(Collectors.toList());
    }

    /**
     * Casts the main node to a Polyline, whose flat list holds x0, y0, x1, y1 and so on, and pairs
     * it back into points. Any other node type makes the cast fail.
     */
    static List<Point2D> drawn(Element e) {
        List<Double> xy = ((Polyline) e.getMainNode()).getPoints();
        List<Point2D> points = new ArrayList<>();
        for (int i = 0; i < xy.size(); i += 2) points.add(new Point2D(xy.get(i), xy.get(i + 1)));
        return points;
    }

    @Test
    void undoSnapshotKeepsClosedSplinesStraightRectanglesAndConstraints() {
        CaveFile cf = new CaveFile();
        Layer walls = new Layer("Walls");
        cf.getLayerList().add(walls);
        SplineElement loop = spline(false, 0, 0, 10, 0, 10, 10);
        loop.setClosed(true);
        loop.setLayer(walls);
        draw(cf, rectangle(walls), loop);                       // rectangle 1 (grips 2-6), loop 7 (grips 8-10)
        // 8 is the loop's first grip, per the IDs in the comment above.
        constraint(cf, 8).setLayer(walls);
        CaveCarto snapshot = new CaveCarto();
        snapshot.deepCopy(cf, false, null);
        // The copy has no nodes of its own until they are built here, and drawn reads those nodes.
        snapshot.getElements().forEach(e -> e.buildNodes(1, true, 1));

        List<Point2D> outline = drawn(snapshot.getSplineElements().get(0));
        assertEquals(new Point2D(0, 0), outline.get(outline.size() - 1)); // still drawn back to its start
        // the copied rectangle stays on its four sides
        assertTrue(drawn(snapshot.getRectangleElements().get(0)).stream()
                .allMatch(p -> p.getX() >= 20 && p.getX() <= 30 && p.getY() >= 20 && p.getY() <= 30));
        // The copied constraint keeps its CONSTRAINT type and its layer.
        assertEquals(ElementType.CONSTRAINT, snapshot.getConstraints().get(0).getType());
        assertEquals("Walls", snapshot.getConstraints().get(0).getLayer().getName());
    }

    @Test
    void splineSegmentsAndControlPointIndexes() {
        // a grip leaving with a horizontal tangent towards a grip with no tangent stays on the horizontal
        SplineElement s = spline(true, 100, 100, 110, 100);
        // The first grip leaves along +x; the second grip's tangent is switched off.
        s.getSplineGrips().get(0).getTangentGrips().setOutTangent(new Point2D(10, 0));
        s.getSplineGrips().get(1).setActiveTangent(false);
        s.buildNode(1, true, 1);
        // Every sampled point of the curve stays at y = 100.
        assertTrue(drawn(s).stream().allMatch(p -> Math.abs(p.getY() - 100) < 1e-9));

        // slope ticks along a line do not shift the index of the segment that was clicked
        List<Point2D> grips = List.of(new Point2D(0, 0), new Point2D(100, 0), new Point2D(200, 0));
        // The same three grips, 100 apart on the x axis, serve for all three point lists of the
        // spline.
        HermiteSplineWithTangent slope = new HermiteSplineWithTangent(LineType.SLOPE_LEFT, 1, grips, grips, grips);
        // (50,1) lies beside the first segment, from x 0 to 100, so it gives index 0; (150,1) lies
        // beside the second, so it gives index 1.
        assertEquals(0, slope.getInControlPointIndex(new Point2D(50, 1)));
        assertEquals(1, slope.getInControlPointIndex(new Point2D(150, 1)));
    }

    @Test
    void mergingDrawnLinesKeepsEveryGrip() {
        // a line drawn from the last grip of a spline extends it
        SplineElement s = spline(true, 0, 0, 10, 0, 20, 0);
        // The last grip sits at (20,0), where the drawn line begins.
        SplineGrip last = s.getSplineGrips().get(2);
        // A null end means the drawn line joins no second spline.
        SplineElement.merge(spline(true, 20, 0, 30, 0, 40, 0, 50, 0), last, null);
        // Only the first four positions are checked: the three original grips and then 30 from the
        // drawn line. The line's first grip at 20 adds no duplicate.
        assertEquals(List.of(new Point2D(0, 0), new Point2D(10, 0), new Point2D(20, 0), new Point2D(30, 0)),
                positions(s).subList(0, 4));

        // a line drawn from the end of one spline to the start of another joins them with all its inner grips
        SplineElement in = spline(true, 0, 0, 10, 0);
        SplineElement out = spline(true, 40, 0, 50, 0);
        // The drawn line runs from in's last grip at 10 to out's first grip at 40.
        SplineElement.merge(spline(true, 10, 0, 20, 0, 30, 0, 40, 0), in.getSplineGrips().get(1), out.getSplineGrips().get(0));
        // The result holds each x from 0 to 50 once: in's grips, the drawn line's inner grips 20
        // and 30, then out's grips.
        assertEquals(List.of(0., 10., 20., 30., 40., 50.), positions(in).stream().map(Point2D::getX).collect(Collectors.toList()));
    }

    @Test
    void gripsUnselectAndLoadedPointsOwnTheirMagnets() {
        // These are the in and out tangent handles of a lone spline grip.
        TangentGrips handles = spline(true, 0, 0).getSplineGrips().get(0).getTangentGrips();
        handles.select();
        handles.unSelect();
        // After select then unSelect, neither handle stays selected.
        assertFalse(handles.getInGrip().isSelected() || handles.getOutGrip().isSelected());

        Point loaded = new Point();                             // as a file load builds an ellipse's points
        // A mouse-entered event on the point's node is what sets the hook magnet read below.
        loaded.buildNode(1, true, 1).fireEvent(mouse(MouseEvent.MOUSE_ENTERED, 0, 0, false));
        // The hook magnet's parent is the loaded point itself.
        assertSame(loaded, Magnet.getHookMagnet().get().getParent());
    }

    /**
     * Builds a primary-button event with click count 1 and the primary button held. Scene and
     * screen coordinates are equal, and shift is set by the caller. All other modifiers are off
     * and there is no pick result.
     */
    static MouseEvent mouse(EventType<MouseEvent> type, double x, double y, boolean shift) {
        return new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, 1, shift, false, false, false,
                true, false, false, false, false, false, null);
    }

    @SuppressWarnings("unchecked")
    @Test
    void selectionRectangleFollowsItsSpinnersAndShiftDrags() {
        // The selection starts at the origin, 10 wide and 20 high.
        SelectionRectangle selection = new SelectionRectangle(new BoundingBox(0, 0, 10, 20));
        selection.buildNodes(1, true, 1);
        ((Spinner<Double>) selection.getHeightConstraint().getMainNode()).getValueFactory().setValue(30.);
        ((Spinner<Double>) selection.getWidthConstraint().getMainNode()).getValueFactory().setValue(15.);
        // Setting height 30 and width 15 through the spinners moves the end corner to (15,30). The
        // same change also shows up as a quad in the LinkProperties trigger map.
        assertEquals(new Point2D(15, 30), selection.getEndCorner().getPosition());
        assertEquals(new Point2D(15, 30), lastQuadChange().getBottomRight());

        // with shift the grips take the same fixed-ratio quad as the selected elements
        selection = new SelectionRectangle(new BoundingBox(0, 0, 10, 20));
        // Picks the node whose user data is the grip at the bottom-right corner, (10,20).
        Node bottomRight = selection.buildNodes(1, true, 1).stream()
                .filter(n -> n.getUserData() instanceof Grip && ((Grip) n.getUserData()).getPosition().equals(new Point2D(10, 20)))
                .findFirst().get();
        bottomRight.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, 10, 20, true));
        bottomRight.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, 20, 22, true));
        // The drag moves by (10,2) with shift held, so the 10:20 ratio is kept. A width of 20
        // forces a height of 40, giving a bottom-right of (20,40).
        assertEquals(new Point2D(20, 40), lastQuadChange().getBottomRight());
        assertEquals(new Point2D(20, 40), selection.getEndCorner().getPosition());
    }

    @SuppressWarnings("unchecked")
    private static QuadReference lastQuadChange() {
        // Returns the first value of the static trigger map, and the tests read it right after one
        // change.
        return ((Map<QuadReference, QuadReference>) LinkProperties.getUpdateSelectedFromReferenceChangeTrigger()).values().iterator().next();
    }
}

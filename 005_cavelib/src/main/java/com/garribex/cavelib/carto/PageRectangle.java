/*
 * Models a printable page outline on the map as a rectangle with four corner grips and a center
 * grip, which the user can drag while the page-adjust tool is active. Pressing a grip records the
 * drag origin. Dragging a corner grip moves it and realigns its two neighbours so the shape stays
 * rectangular, while dragging the center grip shifts all five grips by the same amount. Releasing
 * stretches the outline to the aspect ratio of the chosen paper and raises the display refresh
 * triggers. During editing the grips hold the live geometry, and every update copies the top-left
 * and bottom-right grips back into the start and end corners.
 */
package com.garribex.cavelib.carto;

import com.garribex.cavelib.LinkProperties;
import com.garribex.types.ToolType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

/**
 * Specialization class for a page rectangle shape. whose display represents a fixed paper format boundary.
 */
public class PageRectangle extends FixedRectangle implements DraggableGrip {
    /** The bottom left grip. */
    private Grip bottomLeftGrip;

    /** The bottom right grip. */
    private Grip bottomRightGrip;

    /** The center grip. */
    private Grip centerGrip;

    /** drag origin for calculating translation movement. */
    private Point2D originDrag;

    /** The top left grip. */
    private Grip topLeftGrip;

    /** The top right grip. */
    private Grip topRightGrip;

    /**
     * Matched by exact name against the public Paper constants in getPaper; when no constant's
     * name equals it, releasing a grip leaves the outline at its dragged size.
     */
    private String paperType = Constant.CUSTOMPAPER;

    /**
     * Instantiates a new page rectangle.
     */
    public PageRectangle() {
        // The grips stay null here, and buildNodes, getSize and the drag handlers dereference
        // them, so they must be set through the setters before this instance is displayed or
        // edited.
        this.type = ElementType.PAGE;
    }

    /**
     * Instantiates a new page rectangle.
     *
     * @param bounds
     *            the bounds of the rectangle.
     */
    public PageRectangle(Bounds bounds) {
        this.type = ElementType.PAGE;
        this.style = Styles.PAGE;

        // Both corners are magnetic points at the minimum and maximum corners of the bounds, which
        // are top-left and bottom-right in screen coordinates where y grows downward.
        this.setStartCorner(new Point(new Point2D(bounds.getMinX(), bounds.getMinY()), true));
        this.setEndCorner(new Point(new Point2D(bounds.getMaxX(), bounds.getMaxY()), true));

        // Each grip is seeded from a corner's current position. From here on the grips, not the
        // corners, are what dragging edits, and the corners are refreshed from them.
        this.topLeftGrip = new Grip(this.getStartCorner().getPosition());
        this.bottomRightGrip = new Grip(this.getEndCorner().getPosition());
        this.bottomLeftGrip = new Grip(this.getInterACorner().getPosition());
        this.topRightGrip = new Grip(this.getInterBCorner().getPosition());

        // The center grip sits at the midpoint of the diagonal; for corners at (0,0) and (210,297)
        // it lands at (105,148.5).
        this.centerGrip = new Grip(this.topLeftGrip.getPosition().midpoint(this.bottomRightGrip.getPosition()));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garribex.cavelib.carto.FixedRectangle#buildNodes(double, boolean, double)
     */
    @Override
    public List<Node> buildNodes(double displayScale, boolean relativeMode, double pageFactor) {
        // Taking min and max keeps the drawn width and height non-negative even when the end
        // corner lies above or left of the start corner.
        double minX = Math.min(this.startCorner.getPosition().getX(), this.endCorner.getPosition().getX());
        double maxX = Math.max(this.startCorner.getPosition().getX(), this.endCorner.getPosition().getX());
        double minY = Math.min(this.startCorner.getPosition().getY(), this.endCorner.getPosition().getY());
        double maxY = Math.max(this.startCorner.getPosition().getY(), this.endCorner.getPosition().getY());
        // graphical representation

        Rectangle rectangle = new Rectangle(minX, minY, (maxX - minX), (maxY - minY));
        // In relative mode the thickness is divided by the display scale, so the line keeps a
        // constant on-screen width while zooming; otherwise it follows the page factor. Both
        // branches thicken by 1.2, so thickness 2 at scale 4 gives (2 / 4) * 1.2 = 0.6.
        rectangle.setStrokeWidth((relativeMode
                ? (this.style.getStrokeThickness().doubleValue() / displayScale) * 1.2
                : (pageFactor * this.style.getStrokeThickness().doubleValue()) * 1.2));
        rectangle.setFill(this.getStyle().getFillColor());
        rectangle.setStroke(this.getStyle().getStrokeColor());
        rectangle.setId(ElementType.CARTOELEMENT.name() + ElementType.RECTANGLE.name() + ElementType.PAGE.name());
        rectangle.setStrokeLineCap(StrokeLineCap.ROUND);
        rectangle.setStrokeLineJoin(StrokeLineJoin.ROUND);
        rectangle.getStrokeDashArray().addAll(this.style.getDashArray());
        rectangle.setOpacity(1);
        // Clicks over the page area pass through to the elements beneath it; only the grip nodes
        // take mouse input.
        rectangle.setMouseTransparent(true);
        this.setMainNode(rectangle);
        // Grip nodes are always built in relative mode, whatever flag the caller passed, so their
        // size tracks the display scale.
        Node topLeftGripNode = this.topLeftGrip.buildNode(displayScale, true, pageFactor);
        Node bottomLeftGripNode = this.bottomLeftGrip.buildNode(displayScale, true, pageFactor);
        Node topRightGripNode = this.topRightGrip.buildNode(displayScale, true, pageFactor);
        Node bottomRightGripNode = this.bottomRightGrip.buildNode(displayScale, true, pageFactor);
        Node centerGripNode = this.centerGrip.buildNode(displayScale, true, pageFactor);

        topLeftGripNode.setCursor(Cursor.NW_RESIZE);
        bottomLeftGripNode.setCursor(Cursor.SW_RESIZE);
        topRightGripNode.setCursor(Cursor.NE_RESIZE);
        bottomRightGripNode.setCursor(Cursor.SE_RESIZE);
        centerGripNode.setCursor(Cursor.MOVE);

        // All handlers on every grip share this instance's originDrag field, so only one drag at a
        // time is tracked correctly.
        topLeftGripNode.setOnMousePressed(this.onMousePressedGrip());
        topLeftGripNode.setOnMouseDragged(this.onMouseDraggedGrip());
        topLeftGripNode.setOnMouseReleased(this.onMouseReleasedGrip());
        topRightGripNode.setOnMousePressed(this.onMousePressedGrip());
        topRightGripNode.setOnMouseDragged(this.onMouseDraggedGrip());
        topRightGripNode.setOnMouseReleased(this.onMouseReleasedGrip());

        bottomLeftGripNode.setOnMousePressed(this.onMousePressedGrip());
        bottomLeftGripNode.setOnMouseDragged(this.onMouseDraggedGrip());
        bottomLeftGripNode.setOnMouseReleased(this.onMouseReleasedGrip());
        bottomRightGripNode.setOnMousePressed(this.onMousePressedGrip());
        bottomRightGripNode.setOnMouseDragged(this.onMouseDraggedGrip());
        bottomRightGripNode.setOnMouseReleased(this.onMouseReleasedGrip());

        centerGripNode.setOnMousePressed(this.onMousePressedGrip());
        // The center grip uses its own drag handler, which translates every grip instead of
        // reshaping the outline.
        centerGripNode.setOnMouseDragged(this.onMouseDraggedCenterGrip());
        centerGripNode.setOnMouseReleased(this.onMouseReleasedGrip());

        // With editing off, only the outline is returned and the grip nodes built above are
        // discarded; with editing on, any grip node that came back null is filtered out.
        if (!this.isEditActivated()) {
            return Collections.singletonList(rectangle);
        } else {
            return Stream.of(rectangle, topLeftGripNode, bottomLeftGripNode, topRightGripNode, bottomRightGripNode,
                            centerGripNode).filter(Objects::nonNull).collect(Collectors.toList());
        }
    }

    /**
     * Gets the bottom left grip.
     *
     * @return the bottomLeftGrip
     */
    public Grip getBottomLeftGrip() {
        return this.bottomLeftGrip;
    }

    /**
     * Sets the bottom left grip.
     *
     * @param bottomLeftGrip
     *            the bottomLeftGrip to set
     */
    public void setBottomLeftGrip(Grip bottomLeftGrip) {
        this.bottomLeftGrip = bottomLeftGrip;
    }

    /**
     * Gets the bottom right grip.
     *
     * @return the bottomRightGrip
     */
    public Grip getBottomRightGrip() {
        return this.bottomRightGrip;
    }

    /**
     * Sets the bottom right grip.
     *
     * @param bottomRightGrip
     *            the bottomRightGrip to set
     */
    public void setBottomRightGrip(Grip bottomRightGrip) {
        this.bottomRightGrip = bottomRightGrip;
    }

    /**
     * Gets the center grip.
     *
     * @return the centerGrip
     */
    public Grip getCenterGrip() {
        return this.centerGrip;
    }

    /**
     * Sets the center grip.
     *
     * @param centerGrip
     *            the centerGrip to set
     */
    public void setCenterGrip(Grip centerGrip) {
        this.centerGrip = centerGrip;
    }

    /**
     * Gets the list grip.
     *
     * @return the list grip
     */
    private List<Grip> getListGrip() {
        // Builds a new list on each call, in the order top left, bottom left, top right, bottom
        // right, center, so callers can iterate it without touching the fields.
        ArrayList<Grip> result = new ArrayList<>();
        result.addAll(FXCollections.observableArrayList(this.topLeftGrip, this.bottomLeftGrip, this.topRightGrip,
                        this.bottomRightGrip, this.centerGrip));

        return result;
    }

    /**
     * Gets the size.
     *
     * @return the size
     */
    public Point2D getSize() {
        // The size comes from the top-left and bottom-right grips only; with those at (10,20) and
        // (220,317) the result is (210,297).
        return new Point2D(Math.abs(this.topLeftGrip.getPositionX() - this.bottomRightGrip.getPositionX()),
                        Math.abs(this.topLeftGrip.getPositionY() - this.bottomRightGrip.getPositionY()));
    }

    /**
     * Gets the top left grip.
     *
     * @return the top left grip
     */
    public Grip getTopLeftGrip() {
        return this.topLeftGrip;
    }

    /**
     * Sets the top left grip.
     *
     * @param topLeftGrip
     *            the top left grip to set
     */
    public void setTopLeftGrip(Grip topLeftGrip) {
        this.topLeftGrip = topLeftGrip;
    }

    /**
     * Gets the top right grip.
     *
     * @return the top right grip
     */
    public Grip getTopRightGrip() {
        return this.topRightGrip;
    }

    /**
     * Sets the top right grip.
     *
     * @param topRightGrip
     *            the top right grip to set
     */
    public void setTopRightGrip(Grip topRightGrip) {
        this.topRightGrip = topRightGrip;
    }

    /**
     * On mouse dragged center grip.
     *
     * @return the event handler
     */
    private EventHandler<? super MouseEvent> onMouseDraggedCenterGrip() {
        // The increment is the current event point minus originDrag, and it is added to all five
        // grips. Resetting the origin afterwards means the next event adds only the new increment;
        // for example, origin (5,5) and event (8,4) move every grip by (3,-1).
        return event -> {
            if (LinkProperties.currentToolType == ToolType.PAGEADJUST) {
                this.getListGrip().forEach(grip -> grip
                .setPosition(grip.getPosition().add(event.getX(), event.getY()).subtract(this.originDrag)));
                this.originDrag = new Point2D(event.getX(), event.getY());
                // Passing no moved grip skips the corner realignment, which is not needed because
                // every grip moved equally. The center, the grip nodes, the corners and the
                // outline are still refreshed.
                this.updatePageRectangle();

            }
        };
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garribex.cavelib.carto.DraggableGrip#onMouseDraggedGrip()
     */
    @Override
    public EventHandler<? super MouseEvent> onMouseDraggedGrip() {
        return event -> {
            if (LinkProperties.currentToolType == ToolType.PAGEADJUST) {
                // The event source is expected to be a Rectangle whose user data is the Grip it
                // draws; that grip is moved by the increment since the last event.
                Rectangle r = (Rectangle) event.getSource();
                ((Grip) r.getUserData()).setPosition(((Grip) ((Node) event.getSource()).getUserData()).getPosition()
                                .add(event.getX(), event.getY()).subtract(this.originDrag));
                this.originDrag = new Point2D(event.getX(), event.getY());
                // Naming the moved grip lets its two neighbours follow it, keeping the four
                // corners on a rectangle.
                this.updatePageRectangleFromMovedGrip((Grip) r.getUserData());

            }
        };
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garribex.cavelib.carto.DraggableGrip#onMousePressedGrip()
     */
    @Override
    public EventHandler<? super MouseEvent> onMousePressedGrip() {
        return event -> {
            if (LinkProperties.currentToolType == ToolType.PAGEADJUST) {
                // Every drag measures from this origin, so a press must precede a drag. Consuming
                // the event stops the press from reaching handlers further along the event chain.
                this.originDrag = new Point2D(event.getX(), event.getY());
                event.consume();
            }
        };
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garribex.cavelib.carto.DraggableGrip#onMouseReleasedGrip()
     */
    @Override
    public EventHandler<? super MouseEvent> onMouseReleasedGrip() {
        return event -> {
            if (LinkProperties.currentToolType == ToolType.PAGEADJUST) {
                // The outline is snapped to the paper ratio before the triggers are raised, so the
                // redraw shows the final size.
                this.resizePageRectangleToPageFormat();
                LinkProperties.setResetSelectedElementsDisplayGroupTrigger(true);
                LinkProperties.setDisplayElementsTrigger(true);
            }
        };
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garribex.cavelib.carto.FixedRectangle#select()
     */
    @Override
    public synchronized void select() {
        /*
         * No selection management for a page rectangle. Maintained for proper inheritance.
         */
        this.selected = false;
        // The page never becomes selected, and its four corners are forced unselected too.
        this.startCorner.unSelect();
        this.endCorner.unSelect();
        this.interACorner.unSelect();
        this.interBCorner.unSelect();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.garribex.cavelib.carto.Element#updateMainNode()
     */
    @Override
    public void updateMainNode() {
        Rectangle r = (Rectangle) this.getMainNode();
        // The main node is null until buildNodes has run, and there is nothing to resize before
        // then.
        if (r == null) {
            return;
        }

        // The bounding box spans all five grips. The center lies inside the corners and so never
        // widens it, and taking min and max tolerates grips that have been dragged past each
        // other.
        DoubleSummaryStatistics statX = this.getListGrip().stream().mapToDouble(Point::getPositionX)
                        .summaryStatistics();
        DoubleSummaryStatistics statY = this.getListGrip().stream().mapToDouble(Point::getPositionY)
                        .summaryStatistics();

        r.setX(statX.getMin());
        r.setY(statY.getMin());
        r.setWidth(statX.getMax() - statX.getMin());
        r.setHeight(statY.getMax() - statY.getMin());

    }

    /**
     * Update page rectangle.
     */
    private void updatePageRectangle() {
        this.updatePageRectangleFromMovedGrip(null);

    }

    /**
     * Updates the page rectangle from a moved grip.
     *
     * @param movedGrip
     *            the moved grip
     */
    private void updatePageRectangleFromMovedGrip(Grip movedGrip) {
        /*
         * Update adjacent corners so the grips keep a rectangle shape
         */
        if (movedGrip == this.topLeftGrip) {
            // Moving the top-left grip gives the bottom-left grip its x and the top-right grip its
            // y, leaving bottom right fixed. With top left moved to (5,8) and bottom right at
            // (100,200), bottom left becomes (5,200) and top right (100,8).
            this.bottomLeftGrip.setPosition(
                            new Point2D(this.topLeftGrip.getPosition().getX(), this.bottomLeftGrip.getPosition().getY()));
            this.topRightGrip.setPosition(
                            new Point2D(this.topRightGrip.getPosition().getX(), this.topLeftGrip.getPosition().getY()));
        }
        if (movedGrip == this.topRightGrip) {
            this.bottomRightGrip.setPosition(new Point2D(this.topRightGrip.getPosition().getX(),
                            this.bottomRightGrip.getPosition().getY()));
            this.topLeftGrip.setPosition(
                            new Point2D(this.topLeftGrip.getPosition().getX(), this.topRightGrip.getPosition().getY()));
        }
        if (movedGrip == this.bottomLeftGrip) {
            this.topLeftGrip.setPosition(
                            new Point2D(this.bottomLeftGrip.getPosition().getX(), this.topLeftGrip.getPosition().getY()));
            this.bottomRightGrip.setPosition(new Point2D(this.bottomRightGrip.getPosition().getX(),
                            this.bottomLeftGrip.getPosition().getY()));
        }
        if (movedGrip == this.bottomRightGrip) {
            this.topRightGrip.setPosition(new Point2D(this.bottomRightGrip.getPosition().getX(),
                            this.topRightGrip.getPosition().getY()));
            this.bottomLeftGrip.setPosition(new Point2D(this.bottomLeftGrip.getPosition().getX(),
                            this.bottomRightGrip.getPosition().getY()));
        }
        // The center is recomputed on every call, including the translate-only path where no grip
        // is named.
        this.centerGrip.setPosition(this.topLeftGrip.getPosition().midpoint(this.bottomRightGrip.getPosition()));

        this.getListGrip().forEach(Grip::updateMainNode);
        // The corners take the grip positions, so the next buildNodes draws the edited shape
        // rather than the original bounds.
        this.getStartCorner().setPosition(this.topLeftGrip.getPosition());
        this.getEndCorner().setPosition(this.bottomRightGrip.getPosition());
        this.updateMainNode();
    }



    /**
     * Resize page rectangle to the format of its paper type, if that paper is known.
     */
    private void resizePageRectangleToPageFormat() {
        // Does nothing when paperType matches no Paper constant.
        this.getPaper().ifPresent(p -> this.resizePageRectangleToPageFormat(p.getWidth(), p.getHeight()));
    }

    /**
     * Resize page rectangle to page format.
     *
     * @param paperWidth the paper width
     * @param paperHeight the paper height
     */
    /* package */ void resizePageRectangleToPageFormat(double paperWidth, double paperHeight) {
        // The long-over-short ratio is inverted for portrait so that it always means width over
        // height. A 210 by 297 sheet gives 1.414 in landscape and 0.707 in portrait.
        double ratioPage = Math.max(paperWidth, paperHeight) / Math.min(paperWidth, paperHeight);
        if (this.getOrientation() == PageOrientation.PORTRAIT) {
            ratioPage = 1d / ratioPage;
        }
        // The orientation is taken from the current outline, so a wide outline is fitted to the
        // landscape ratio of the paper.
        double ratioActual = this.getSize().getX() / this.getSize().getY();
        double heightChange = 0;
        double widthChange = 0;

        // Whichever side is short for the target ratio grows, so the outline only ever expands. A
        // 300 by 300 outline in portrait A4 proportions gives 0.707 < 1, so heightChange = (300 /
        // 0.707 - 300) / 2, about 62.1, for a final height near 424.3.
        if (ratioPage < ratioActual) {
            heightChange = ((this.getSize().getX() / ratioPage) - this.getSize().getY()) / 2;
        } else {
            widthChange = ((this.getSize().getY() * ratioPage) - this.getSize().getX()) / 2;
        }

        // Half the change goes out on each side, keeping the center in place. Top left is moved
        // and realigned before bottom right, so each step rebuilds the neighbouring corners from
        // the grip that just moved.
        this.topLeftGrip.setPosition(this.topLeftGrip.getPosition().subtract(widthChange, heightChange));
        this.updatePageRectangleFromMovedGrip(this.topLeftGrip);
        this.bottomRightGrip.setPosition(this.bottomRightGrip.getPosition().add(widthChange, heightChange));
        this.updatePageRectangleFromMovedGrip(this.bottomRightGrip);
    }

    /**
     * Gets the orientation of the page rectangle.
     *
     * @return the orientation
     */
    private PageOrientation getOrientation() {
        // A square outline counts as portrait.
        return (this.getSize().getX() > this.getSize().getY() ? PageOrientation.LANDSCAPE : PageOrientation.PORTRAIT);
    }

    /**
     * Gets the paper type as defined in {@link Paper} JavaFx print package.
     *
     * @return the paper type
     */
    public String getPaperType() {
        return paperType;
    }

    /**
     * Sets the paper type.
     *
     * @param type
     *            the paper type
     */
    public void setPaperType(String type) {
        paperType = type;
    }

    /**
     * Gets the paper.
     *
     * @return the paper corresponding to the type
     */
    public Optional<Paper> getPaper() {
        // Scans the public fields of Paper, whose values are static Paper constants, so the
        // Paper.A0 argument to get is ignored. A field that cannot be read is filtered out, and
        // findAny returns one of the matches.
        return Arrays.stream(Paper.class.getFields())
                .filter(t -> {
                    try {
                        // The comparison is exact and case-sensitive against Paper.getName().
                        return ((Paper) t.get(Paper.A0)).getName().equals(this.paperType);
                    } catch (IllegalAccessException e) {
                        return false;
                    }
                })
                .map(t -> {
                    try {
                        return (Paper) t.get(Paper.A0);
                    } catch (IllegalAccessException e) {
                        return null;
                    }
                })
                .findAny();
    }

}

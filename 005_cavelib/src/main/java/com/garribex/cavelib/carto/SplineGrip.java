/*
 * Models a draggable spline control point: it holds a position, a separate original position, a
 * pair of tangent grips and a magnet, and builds the JavaFX nodes that show them. A press records
 * where the drag starts. Each drag step then moves the grip, its original position and its
 * tangents together through changeFromSelectionRectangle. The release unselects the parent and
 * asks for the spline display to be refreshed. A parent element must be set before nodes are built
 * or the handlers run.
 */
package com.garribex.cavelib.carto;

import com.garribex.cavelib.LinkProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import javax.xml.bind.annotation.XmlTransient;

public class SplineGrip extends Grip implements DraggableGrip, Parentable {
	
	/**
	 * buildNode binds the grip node's visibility to editActive, so toggling it hides or shows the
	 * node without rebuilding.
	 */
	private final BooleanProperty editActive = new SimpleBooleanProperty(true);
	private final BooleanProperty magnetActive = new SimpleBooleanProperty(true);

	/**
	 * When false, buildNodes leaves out the tangent grip nodes.
	 */
	private boolean activeTangent;
	
	private TangentGrips tangentGrips;
	
	/**
	 * Moved by the same transform as the position in changeFromSelectionRectangle, so the two stay
	 * in step.
	 */
	@XmlTransient
	private Point2D originalPosition = new Point2D(0., 0.);

	/**
	 * Last mouse point seen during a drag, in event coordinates; each drag step moves the grip by
	 * the distance from here to the new point.
	 */
	@XmlTransient
	private Point2D originDrag;

	/**
	 * Leaves the element type unset; the derivation methods below set it themselves after calling
	 * this.
	 */
	public SplineGrip() {
		super();
		setPosition(new Point2D(0., 0.));
		setOriginalPosition(new Point2D(0., 0.));
		tangentGrips = new TangentGrips();
		activeTangent = true;
		getMagnet().setParent(this);
		setMagnetic(true);
	}
	
	public SplineGrip(Point point, Element parent) {
		super();
		setType(ElementType.SPLINEGRIP);
		setPosition(new Point2D(point.getPosition().getX(), point.getPosition().getY()));
		setOriginalPosition(point.getPosition());
		tangentGrips = new TangentGrips(point.getPosition(), this);
		this.parent = parent;
		getMagnet().setParent(this);
		setMagnetic(true);
		activeTangent = true;
	}
	
	/**
	 * The parent is not copied, so setParent must be called before buildNodes, which reads the
	 * parent's layer.
	 */
	public SplineGrip(SplineGrip splineGrip) {
		super();
		setType(ElementType.SPLINEGRIP);
		setPosition(new Point2D(splineGrip.getPosition().getX(), splineGrip.getPosition().getY()));
		setOriginalPosition(new Point2D(splineGrip.getOriginalPosition().getX(), splineGrip.getOriginalPosition().getY()));
		tangentGrips = new TangentGrips(splineGrip.getTangentGrips(), this);
		getMagnet().setParent(this);
		setMagnetic(true);
		activeTangent = splineGrip.activeTangent;
		setID(splineGrip.getID());
	}
	
	public boolean isActiveTangent() {
		return activeTangent;
	}
	
	public void setActiveTangent(boolean activeTangent) {
		this.activeTangent = activeTangent;
	}
	
	public boolean isEditActive() {
		return editActive.get();
	}
	
	public void setEditActive(boolean value) {
		editActive.set(value);
	}

	public BooleanProperty editActiveProperty() {
		return editActive;
	}

	public boolean isMagnetActive() {
		return magnetActive.get();
	}
	
	public void setMagnetActive(boolean value) {
		magnetActive.set(value);
	}

	public BooleanProperty magnetActiveProperty() {
		return magnetActive;
	}

	/**
	 * Returns a non-magnetic copy with the in and out tangent positions swapped: in at (1,0) and
	 * out at (3,0) become in at (3,0) and out at (1,0).
	 */
	public SplineGrip invertTangents() {
		SplineGrip splineGrip = new SplineGrip();
		splineGrip.setType(ElementType.SPLINEGRIP);
		splineGrip.setPosition(getPosition());
		splineGrip.setOriginalPosition(getPosition());
		splineGrip.tangentGrips = new TangentGrips(getPosition(), this);
		splineGrip.tangentGrips.setOutGrip(new Grip(getTangentGrips().getInGrip().getPosition()));
		splineGrip.tangentGrips.setInGrip(new Grip(getTangentGrips().getOutGrip().getPosition()));
		splineGrip.parent = parent;
		splineGrip.getMagnet().setParent(this);
		splineGrip.setMagnetic(false);
		return splineGrip;
	}
	
	/**
	 * Returns a non-magnetic copy that keeps the out tangent but puts the in tangent on the grip
	 * position, giving the entry side zero tangent length.
	 */
	public SplineGrip flatEntry() {
		SplineGrip splineGrip = new SplineGrip();
		splineGrip.setType(ElementType.SPLINEGRIP);
		splineGrip.setPosition(getPosition());
		splineGrip.setOriginalPosition(getPosition());
		splineGrip.tangentGrips = new TangentGrips(getPosition(), this);
		splineGrip.tangentGrips.setOutGrip(new Grip(getTangentGrips().getOutGrip().getPosition()));
		splineGrip.tangentGrips.setInGrip(new Grip(getPosition()));
		splineGrip.parent = parent;
		splineGrip.getMagnet().setParent(this);
		splineGrip.setMagnetic(false);
		return splineGrip;
	}
	
	/**
	 * Mirror of flatEntry: keeps the in tangent and puts the out tangent on the grip position.
	 */
	public SplineGrip flatExit() {
		SplineGrip splineGrip = new SplineGrip();
		splineGrip.setType(ElementType.SPLINEGRIP);
		splineGrip.setPosition(getPosition());
		splineGrip.setOriginalPosition(getPosition());
		splineGrip.tangentGrips = new TangentGrips(getPosition(), this);
		splineGrip.tangentGrips.setInGrip(new Grip(getTangentGrips().getInGrip().getPosition()));
		splineGrip.tangentGrips.setOutGrip(new Grip(getPosition()));
		splineGrip.parent = parent;
		splineGrip.getMagnet().setParent(this);
		splineGrip.setMagnetic(false);
		return splineGrip;
	}
	
	public TangentGrips getTangentGrips() {
		return tangentGrips;
	}

	public void setTangentGrips(TangentGrips tangentGrips) {
		this.tangentGrips = tangentGrips;
	}

	@Override
	public Node buildNode(double displayScale, boolean relativeMode, double pageFactor){
		// The square is centred on the position, with side SPLINEGRIP_SIZE * gridScaleFactor /
		// displayScale, so its on-screen size stays fixed while zooming. With size 10, factor 1
		// and scale 2, the side is 5 and the left edge is at x - 2.5.
		Rectangle node = new Rectangle(getPositionX()-(Constant.SPLINEGRIP_SIZE * LinkProperties.gridScaleFactor/displayScale)/2,getPositionY()-(Constant.SPLINEGRIP_SIZE * LinkProperties.gridScaleFactor/displayScale)/2,Constant.SPLINEGRIP_SIZE * LinkProperties.gridScaleFactor/displayScale,Constant.SPLINEGRIP_SIZE * LinkProperties.gridScaleFactor/displayScale);
		node.setStrokeWidth(Styles.GRIP.getStrokeThickness() * LinkProperties.gridScaleFactor / displayScale);
		node.setStroke(Styles.GRIP.getStrokeColor());
		node.setOpacity(Constant.GRIP_OPACITY);
		node.setFill(Color.TRANSPARENT);
		node.setOnMousePressed(onMousePressedGrip());
		node.setOnMouseDragged(onMouseDraggedGrip());
		node.setOnMouseReleased(onMouseReleasedGrip());
		node.setUserData(this);
		node.setId(ElementType.SPLINEGRIP.name());
		node.visibleProperty().bind(editActiveProperty());	
		setMainNode(node);
		return node;
	}

	@Override
	public List<Node> buildNodes(double displayScale, boolean relativeMode, double pageFactor){
		// Re-links the magnet and tangents to this grip and copies the parent's layer to the
		// magnet; getParent() must not be null.
		getMagnet().setParent(this);
		getMagnet().setLayer(getParent().getLayer());
		tangentGrips.setParent(this);
		// The list holds the magnet, then the grip, then the tangents when they are active; null
		// nodes are dropped.
		return Stream.of(
				Collections.singletonList(getMagnet().buildNode(displayScale, relativeMode, pageFactor)),
				Collections.singletonList(buildNode(displayScale, relativeMode, pageFactor)),
				isActiveTangent() ? tangentGrips.buildNodes(displayScale, relativeMode, pageFactor) : new ArrayList<Node>()
				)
				.flatMap(Collection::stream)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	@Override
	public void changeFromSelectionRectangle(QuadReference oldReference, QuadReference newReference) {
		// A single reference change moves the position (via super), the original position and both
		// tangents, so the whole grip moves as one.
		super.changeFromSelectionRectangle(oldReference, newReference);
		originalPosition = changePointFromSelectionRectangle(originalPosition, oldReference, newReference);
		tangentGrips.changeFromSelectionRectangle(oldReference, newReference);
	}
	
	private QuadReference buildQuadReference() {
		return new QuadReference(this);
	}
	
	@Override
	public EventHandler<? super MouseEvent> onMousePressedGrip() {
		return event -> {
			// Shift-press flags this grip for removal instead of starting a drag.
			if(!event.isShiftDown()) {
				LinkProperties.setCreateUndoTrigger(true);
				getParent().select();
				originDrag = new Point2D(event.getX(), event.getY());
			} else {
				LinkProperties.setRemoveSplineGripTrigger(this);
			}
			// Consuming stops the press from bubbling on to parent nodes.
			event.consume();
		};
	}

	@Override
	public EventHandler<? super MouseEvent> onMouseDraggedGrip() {
		return event -> {
			QuadReference oldReference = buildQuadReference();
			Point2D point = new Point2D(event.getX(), event.getY());
			// With no earlier press, the first step moves by zero.
			if (originDrag == null) {originDrag = point;}
			// A magnet hook, when present, snaps the grip onto it. Otherwise the grip moves by the
			// mouse delta: position (10,10), last point (100,100) and event (103,98) give (13,8).
			if (Magnet.getHook().isPresent()) {
				changeFromSelectionRectangle(oldReference, new QuadReference(Magnet.getHook().get()));
			} else {
				changeFromSelectionRectangle(oldReference, new QuadReference(getPosition().add(point).subtract(originDrag)));
			}
			// Resetting the origin makes each step incremental rather than measured from the
			// press.
			originDrag = point;				
			updateMainNode();
			getParent().updateMainNode();
		};
	}

	@Override
	public EventHandler<? super MouseEvent> onMouseReleasedGrip() {
		return event -> {
			getParent().unSelect();
			LinkProperties.setUpdateDisplayedSplineElement(getParent());
		};
	}

	@Override
	public Element getParent() {
		return parent;
	}

	@Override
	public void setParent(Element parent) {
		this.parent = parent;     
	}

	@Override
	public void updateMainNode() {
		super.updateMainNode();
		tangentGrips.updateMainNode();
		getMagnet().updateMainNode();
	}

	public @XmlTransient Point2D getOriginalPosition() {
		return originalPosition;
	}

	public void setOriginalPosition(Point2D originalPosition) {
		this.originalPosition = originalPosition;
	}
	
	public double getOriginalPositionX() {
		return originalPosition.getX();
	}
	
	public void setOriginalPositionX(double positionX) {
		// Point2D is immutable, so setting one coordinate builds a new point.
		originalPosition = new Point2D(positionX, originalPosition.getY());
	}
	
	public double getOriginalPositionY() {
		return originalPosition.getY();
	}
	
	public void setOriginalPositionY(double positionY) {
		originalPosition = new Point2D(originalPosition.getX(), positionY);		
	}
	
}

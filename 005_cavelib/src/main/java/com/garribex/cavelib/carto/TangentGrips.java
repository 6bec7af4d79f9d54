/*
 * Holds a spline point's center and two grips whose positions encode its incoming and outgoing
 * tangents; the grips sit at GRIP_FACTOR times the tangent length from the center, and the tangent
 * getters scale back by 1/GRIP_FACTOR. buildNodes draws a line between the grips plus the two grip
 * nodes, attaches the mouse handlers and binds their visibility to the parent SplineGrip's
 * editActive property. A press records the mouse position. A drag moves the grabbed grip and
 * mirrors the other grip through the center, then redraws this element, its parent and its
 * grandparent. A release unselects the parent and hands the grandparent to LinkProperties, so a
 * parent and grandparent must be set.
 */
package com.garribex.cavelib.carto;

import com.garribex.cavelib.LinkProperties;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

import javax.xml.bind.annotation.XmlTransient;

public class TangentGrips extends Element implements Parentable, DraggableGrip {

   /**
    * Grips lie at half the tangent length from the center. For example, with center (0,0) and out
    * tangent (4,0), the out grip sits at (2,0), and getOutTangent returns (2,0)/0.5 = (4,0).
    */
   private static final double GRIP_FACTOR = 0.5;

   @XmlTransient
   private Point2D center = new Point2D(0.0, 0.0);

   private Grip inGrip;
   private Grip outGrip;

   /**
    * Last mouse position seen by the press or drag handler; the drag handler measures its movement
    * from here, so a drag needs a prior press.
    */
   private Point2D originDrag;

   // Constructor

   TangentGrips(Point2D point2D, Element parent) {
      this.center = new Point2D(point2D.getX(), point2D.getY());
      this.inGrip = new Grip();
      this.outGrip = new Grip();
      this.parent = parent;
      this.setType(ElementType.TANGENTGRIP);
   }
   
   /**
    * Leaves parent unset, so setParent must be called before buildNodes or any drag handler runs.
    */
   TangentGrips() {
      this.center = new Point2D(0.0, 0.0);
      this.inGrip = new Grip();
      this.outGrip = new Grip();
      this.setType(ElementType.TANGENTGRIP);
   }

   /**
    * Builds new Grip objects from copied coordinates, so the copy and the source do not share
    * grips.
    */
   public TangentGrips(TangentGrips tangentGrips, Element parent) {
      this.setCenter(new Point2D(tangentGrips.getCenter().getX(), tangentGrips.getCenter().getY()));
      this.inGrip = new Grip(new Point2D(tangentGrips.getInGrip().getPosition().getX(), tangentGrips.getInGrip().getPosition().getY()));
      this.outGrip = new Grip(new Point2D(tangentGrips.getOutGrip().getPosition().getX(), tangentGrips.getOutGrip().getPosition().getY()));
      this.setParent(parent);
      this.setType(ElementType.TANGENTGRIP);
   }

   // Methods

   @XmlTransient
   public Point2D getCenter() {
      return center;
   }

   public void setCenter(Point2D center) {
      this.center = center;
   }

   public Grip getInGrip() {
      return inGrip;
   }

   public void setInGrip(Grip inGrip) {
      this.inGrip = inGrip;
   }

   public Grip getOutGrip() {
      return outGrip;
   }

   public void setOutGrip(Grip outGrip) {
      this.outGrip = outGrip;
   }

   @XmlTransient
   public Point2D getInTangent() {
      // The in grip lies behind the center, so the tangent is center minus grip. For example,
      // center (2,2) and in grip (1,2) give (1,0)/0.5 = (2,0).
      return center.subtract(inGrip.getPosition()).multiply(1d / GRIP_FACTOR);
   }

   public TangentGrips setInTangent(Point2D tangentVector) {
      // Uses the current center, so set the center before the tangent; returns this for chaining.
      inGrip.setPosition(center.subtract(tangentVector.multiply(GRIP_FACTOR)));
      return this;
   }

   @XmlTransient
   public Point2D getOutTangent() {
      return outGrip.getPosition().subtract(center).multiply(1d / GRIP_FACTOR);
   }

   public void setOutTangent(Point2D tangentVector) {
      outGrip.setPosition(center.add(tangentVector.multiply(GRIP_FACTOR)));
   }

   @Override
   @XmlTransient
   public List<Point> getPoints() {
      return Collections.emptyList();
   }

   public double getCenterX() {
      return center.getX();
   }

   public void setCenterX(double centerX) {
      // Point2D is immutable, so the center is rebuilt with one coordinate replaced.
      this.center = new Point2D(centerX, this.center.getY());
   }

   public double getCenterY() {
      return center.getY();
   }

   public void setCenterY(double centerY) {
      this.center = new Point2D(this.center.getX(), centerY);
   }

   @Override
   public void select() {
      // Selection propagates to both grips so that they highlight with the tangent line.
      selected = true;
      inGrip.select();
      outGrip.select();
   }

   @Override
   public void unSelect() {
      selected = false;
      inGrip.unSelect();
      outGrip.unSelect();

   }

   @Override
   public List<Node> buildNodes(double displayScale, boolean relativeMode, double pageFactor) {
      // Both grip nodes get the same handlers; the drag handler works out which grip was grabbed
      // from the node's user data.
      Node inGripNode = inGrip.buildNode(displayScale, relativeMode, pageFactor);
      Node outGripNode = outGrip.buildNode(displayScale, relativeMode, pageFactor);
      inGripNode.setOnMousePressed(onMousePressedGrip());
      inGripNode.setOnMouseDragged(onMouseDraggedGrip());
      inGripNode.setOnMouseReleased(onMouseReleasedGrip());
      outGripNode.setOnMousePressed(onMousePressedGrip());
      outGripNode.setOnMouseDragged(onMouseDraggedGrip());
      outGripNode.setOnMouseReleased(onMouseReleasedGrip());
      // The main line comes first in the list, and any null node is dropped.
      List<Node> listNode = Stream.of(buildNode(displayScale, relativeMode, pageFactor), inGripNode, outGripNode).filter(Objects::nonNull).collect(Collectors.toList());
      listNode.forEach(node -> {
         // The parent must be a SplineGrip, or this cast throws ClassCastException.
         node.visibleProperty().bind(((SplineGrip) getParent()).editActiveProperty());
      });
      return listNode;
   }

   @Override
   public EventHandler<? super MouseEvent> onMousePressedGrip() {
      return event -> {
         // Consuming the press keeps it from reaching the nodes underneath.
         originDrag = new Point2D(event.getX(), event.getY());
         event.consume();
      };
   }

   @Override
   public EventHandler<? super MouseEvent> onMouseDraggedGrip() {
      return event -> {
         Rectangle rectangle = (Rectangle) event.getSource();
         Grip grip = (Grip) rectangle.getUserData();
         QuadReference quadReference = buildQuadReference(grip);

         // Shifts the grabbed grip by the mouse delta since the previous event.
         grip.setPosition(grip.getPosition().add(new Point2D(event.getX(), event.getY())).subtract(originDrag));

         Grip otherGrip = otherGrip(grip);
         // Mirrors the other grip to the opposite side of the center while keeping its length. For
         // example, with center (0,0) and the grip dragged to (3,4), the direction is (-0.6,-0.8);
         // if the other grip is 10 away, it moves to (-6,-8). A grip dragged onto the center
         // normalizes to the zero vector, which collapses the other grip onto the center.
         double otherGripLength = otherGrip.getPosition().subtract(center).magnitude();
         Point2D direction = grip.getPosition().subtract(center).normalize().multiply(-1d);
         otherGrip.setPosition(
                 this.center.add(direction.multiply(otherGripLength)));

         // Resets the origin so the next drag event applies only its own increment.
         originDrag = new Point2D(event.getX(), event.getY());
         updateMainNode();
         // The parent and the grandparent are redrawn so that the curve follows the new tangent.
         getParent().updateMainNode();
         getParent().getParent().updateMainNode();
      };
   }

   @Override
   public void updateMainNode() {
      // Does nothing before buildNode has created the line.
      if (this.getMainNode() == null) return;
      Line line = (Line) this.getMainNode();
      line.setStartX(inGrip.getPositionX());
      line.setStartY(inGrip.getPositionY());
      line.setEndX(outGrip.getPositionX());
      line.setEndY(outGrip.getPositionY());
      inGrip.updateMainNode();
      outGrip.updateMainNode();
   }

    @Override
    public EventHandler<? super MouseEvent> onMouseReleasedGrip() {
        return event -> {
             // On release, the parent is unselected and the grandparent is passed to
             // LinkProperties as the spline element to refresh.
             getParent().unSelect();
             LinkProperties.setUpdateDisplayedSplineElement(getParent().getParent());
        };
    }

   @Override
   public Node buildNode(double displayScale, boolean relativeMode, double pageFactor) {
      Line line = new Line(inGrip.getPositionX(), inGrip.getPositionY(),
              outGrip.getPositionX(), outGrip.getPositionY());

      // Display
      line.setStrokeWidth (Styles.TANGENTGRIP.getStrokeThickness() * LinkProperties.gridScaleFactor / displayScale);
      line.setStroke(Styles.GRIP.getStrokeColor());
      line.setId(ElementType.TANGENTGRIP.name());
      // The user data lets code that holds the line find this element.
      line.setUserData(this);
      setMainNode(line);
      return line;
   }

   private QuadReference buildQuadReference(Grip grip) {
      return new QuadReference(grip);
   }

   private Grip otherGrip(Grip grip) {
      return grip == inGrip ? outGrip : inGrip;
   }

   @Override
   public void changeFromSelectionRectangle(QuadReference oldReference, QuadReference newReference) {
      // The center is transformed first because setInTangent and setOutTangent place the grips
      // relative to it; multiplying by 1/GRIP_FACTOR and then by GRIP_FACTOR lands each grip
      // exactly on its transformed position.
      center = changePointFromSelectionRectangle(center, oldReference, newReference);

      Point2D modInGripPosition = changePointFromSelectionRectangle(inGrip.getPosition(), oldReference, newReference);
      
      Point2D modOutGripPosition = changePointFromSelectionRectangle(outGrip.getPosition(), oldReference, newReference);

      setInTangent(center.subtract(modInGripPosition).multiply(1d / GRIP_FACTOR));
      setOutTangent(modOutGripPosition.subtract(center).multiply(1d / GRIP_FACTOR));
   }
   
   public void invert() {
       // Swapping the grips exchanges the in and out roles without moving either grip, which
       // reverses both tangent vectors.
       Grip grip = outGrip;
       outGrip = inGrip;
       inGrip = grip;
   }
}

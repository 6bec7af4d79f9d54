package com.garribex.cavelib.carto;

import com.garribex.cavelib.LinkProperties;
import com.garribex.types.ToolType;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.InputEvent;
import javafx.scene.shape.Circle;

/**
 * Simple CartoElement which allows linking.
 *
 * A Magnet is a point where other elements locks on to, 
 * if this magnet is perfectly selected.
 *
 */
public class Magnet extends Element implements NodeBuildeable, Selectionable {
 
    //--------------------------------------------- Attributes
    // Center of the magnet
    private Point2D center;
    // Magnet display
    // if hook is present, there is a hookable magnet on the display
    // not thread safe, but will only be called on same ui thread.
    private static Optional<Point2D> hook = Optional.empty();
    // if magnetHook is present, there is a hookable magnet on the display
    private static Optional<Magnet> hookMagnet = Optional.empty();
        
    private double opacityBackup;
    
 //-------------------------- Constructors   
    /**
     *Empty magnet.
     */
    Magnet() {
        type = ElementType.MAGNET;
    }

    /**
     * Magnet which sits at position.
     *
     * @param position to sit
     */
    public Magnet(Point2D position) {
        center = position;
        type = ElementType.MAGNET;
    }

    //------------------------ Getters and Setters
    public static Optional<Point2D> getHook()
    {
        return hook;
    }

    public static Optional<Magnet> getHookMagnet()
    {
        return hookMagnet;
    }

    //------------------------------- Methods
    
    /**
     * Builds a circle displaying the magnet at its center
     *
     * @param displayScale of the displayPane
     * @param relativeMode of the control point for relative or absolute input
     * @param pageFactor of the pageProperties
     */
    @Override
    public Node buildNode(double displayScale, boolean relativeMode, double pageFactor) {
        // Creating new circle
        Circle circle = new Circle(center.getX(), center.getY(), 
                Constant.MAGNET_SIZE * LinkProperties.gridScaleFactor  / displayScale / 2);
        circle.setStrokeWidth(Styles.MAGNET.getStrokeThickness() * LinkProperties.gridScaleFactor / displayScale);
        circle.setStroke(Styles.MAGNET.getStrokeColor());
        circle.setFill(Styles.TRANSPARENT.getFillColor());
        
        // Consumers to handle the magnet hook mechanism
        Consumer<InputEvent> magnetMouseEnterHandler = (InputEvent event) -> {
            if (event.getSource().getClass().equals(Circle.class)) {
                opacityBackup = ((Circle)event.getSource()).getOpacity();
                ((Circle)event.getSource()).setOpacity(1);
                hook = Optional.of(center);
                hookMagnet = Optional.of(this);
                LinkProperties.setMagnetDisplay(true);
            }
        };
        Consumer<InputEvent> magnetMouseExitHandler = (InputEvent event) -> {
            if (event.getSource().getClass().equals(Circle.class)) {
                ((Circle)event.getSource()).setOpacity(opacityBackup);
                hook = Optional.empty();
                hookMagnet = Optional.empty();
                LinkProperties.setMagnetDisplay(false);
            }
        };  
        Consumer<InputEvent> magnetMouseForwardHandler = (InputEvent event) -> {
            if (event.getSource().getClass().equals(Circle.class) &&
                this.getParent() != null &&
                this.getParent().getMainNode() != null &&
                LinkProperties.currentToolType == ToolType.CONTROLPOINTEDITOR &&
                this.getLayer().getName().equals(LinkProperties.currentLayer.getName())) {
                this.getParent().getMainNode().fireEvent(event);
            }
        };
        
        // Setting handlers on circle
        circle.setOnMousePressed((InputEvent event) -> {magnetMouseForwardHandler.accept(event);});
        circle.setOnMouseDragged((InputEvent event) -> {magnetMouseForwardHandler.accept(event);});
        circle.setOnMouseReleased((InputEvent event) -> {magnetMouseForwardHandler.accept(event);});
        circle.setOnMouseDragEntered((InputEvent event) -> {magnetMouseEnterHandler.accept(event);});
        circle.setOnMouseEntered((InputEvent event) -> {magnetMouseEnterHandler.accept(event);});
        circle.setOnMouseExited((InputEvent event) -> {magnetMouseExitHandler.accept(event);});
        circle.setOnMouseDragExited((InputEvent event) -> {magnetMouseExitHandler.accept(event);});
        circle.setUserData(this);
        circle.setId(ElementType.MAGNET.name());
        
        // If related to SplineGrip the visibility depends on its visibility properties
        if (this.getParent()!=null && this.getParent().getClass().equals(SplineGrip.class)) {
            circle.visibleProperty().bind(((SplineGrip)this.getParent()).magnetActiveProperty());
        }
        setBounds(circle.getBoundsInLocal());
        return circle;
    }

    @Override
    public void updateMainNode() {
        if (getMainNode() == null) {
            return;
        }
        Circle circle = (Circle) getMainNode();
        // Set position from center
        circle.setCenterX(center.getX());
        circle.setCenterY(center.getY());
    }
    
    @Override
    public List<Node> buildNodes(double displayScale, boolean relativeMode, double pageFactor) {
        return Stream.of(buildNode(displayScale, relativeMode, pageFactor))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public void changeFromSelectionRectangle(QuadReference oldReference, QuadReference newReference) {
        center = Element.changePointFromSelectionRectangle(center, oldReference, newReference);
    }

    public Point2D getCenter() {
        return center;
    }

    public void setCenter(Point2D center) {
        this.center = center;
    }

    /**
     * Converts magnet to a list of points
     */
    @Override
    public List<Point> getPoints() {
        return Collections.singletonList(new Point(center));
    }
    
    //---------------------------- Implementing selectionable interface
    @Override
    public synchronized boolean isSelected() {
        return selected;
    }
    
    @Override
    public synchronized void select() {
        selected = true;
    }

    @Override
    public synchronized void unSelect() {
        selected = false;
    }
}

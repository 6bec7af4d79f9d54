package com.garribex.cavelib.carto;

import com.garribex.cavelib.LinkProperties;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.shape.Circle;

/**
 * A link point is a linking magnet on CartoElements. They are necessary for snapping.
 *
 */
public class LinkPoint extends Point {
    // ID to indentify corresponding spline grip
    private int linkedGripID;
    //---------------------------------- Constructors
    public LinkPoint() {
        linkedGripID = -1;
    }
    
    public LinkPoint(Point2D position) {
        this.setPosition(position);
        linkedGripID = -1;
    }
    
    public LinkPoint(Point2D position, int gripID) {
        this(position);
        linkedGripID = gripID;
    }

    //--------------------------------- Getters and Setters

    public int getLinkedGripID() {
        return linkedGripID;
    }

    public void setLinkedGripID(int linkedGripID) {
        this.linkedGripID = linkedGripID;
    }

    //------------------------------- Methods    
    @Override
    public Node buildNode(double displayScale, boolean relativeMode, double pageFactor) {
        Circle circle = new Circle();
        circle.setCenterX(getPosition().getX());
        circle.setCenterY(getPosition().getY());
        // Scaling for displaying grips with a reasonable size
        // MAGNET_SIZE/displayScale is the logic radius of the circle on the screen
        circle.setRadius(Constant.MAGNET_SIZE * LinkProperties.gridScaleFactor / displayScale);
        circle.setFill(Styles.MAGNET.getStrokeColor());
        circle.setMouseTransparent(false);
        circle.setUserData(this);
        return circle;
    }
    
}

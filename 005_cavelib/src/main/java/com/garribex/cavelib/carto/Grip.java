/*
 * A square handle Point whose size stays constant on screen. Its side is GRIP_SIZE times the grid
 * scale factor divided by the view scale. Hovering fills it with the control-point color, and
 * leaving clears the fill.
 */
package com.garribex.cavelib.carto;

import com.garribex.cavelib.LinkProperties;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

public class Grip extends Point {

    public Grip() {
        super(new Point2D(0, 0), false);
        setType(ElementType.GRIP);
    }

    public Grip(Point2D position) {
        super(position, false);
        setType(ElementType.GRIP);
    }

    /**
     * Shortcut for relative mode with page factor 1.
     */
    public Node buildNode(double scaleFactor) {
        return buildNode(scaleFactor, true, 1.0);
    }

    @Override
    public Node buildNode(double scaleFactor, boolean relativeMode, double pageFactor) {
        // Centers the square on the grip position by subtracting half the side. Example: if
        // GRIP_SIZE times gridScaleFactor is 10 and scaleFactor is 2, the side is 5 and x starts
        // 2.5 left of the position. relativeMode and pageFactor are ignored.
        Rectangle gripNode = new Rectangle(
                getPositionX() - Constant.GRIP_SIZE * LinkProperties.gridScaleFactor / scaleFactor / 2.0,
                getPositionY() - Constant.GRIP_SIZE * LinkProperties.gridScaleFactor / scaleFactor / 2.0,
                Constant.GRIP_SIZE * LinkProperties.gridScaleFactor / scaleFactor,
                Constant.GRIP_SIZE * LinkProperties.gridScaleFactor / scaleFactor);
        gripNode.setStrokeWidth(Styles.GRIP.getStrokeThickness() * LinkProperties.gridScaleFactor / scaleFactor);
        gripNode.setStroke(Styles.GRIP.getStrokeColor());
        gripNode.setOpacity(Constant.GRIP_OPACITY);
        gripNode.setFill(Color.TRANSPARENT);
        gripNode.setUserData(this);
        setMainNode(gripNode);
        return gripNode;
    }

    @Override
    public void updateMainNode() {
        // Re-centers the square but keeps its size; does nothing before buildNode.
        if (getMainNode() != null) {
            Rectangle gripNode = (Rectangle) getMainNode();
            gripNode.setX(getPosition().getX() - gripNode.getWidth() / 2.0);
            gripNode.setY(getPosition().getY() - gripNode.getHeight() / 2.0);
        }
    }

    @Override
    protected EventHandler<? super MouseEvent> onMouseEnteredElement() {
        return event -> ((Shape) event.getSource()).setFill(Styles.CONTROLPOINT.getFillColor());
    }

    @Override
    protected EventHandler<? super MouseEvent> onMouseExitedElement() {
        return event -> ((Shape) event.getSource()).setFill(Color.TRANSPARENT);
    }

}

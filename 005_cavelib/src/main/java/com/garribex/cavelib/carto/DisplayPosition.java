/*
 * Offsets a node from its anchor through its layout position, with distances shrunk by
 * displayScale. Only RIGHT and UP set anything; the other cases leave earlier layout values as
 * they were.
 */
package com.garribex.cavelib.carto;

import javafx.scene.Node;

public enum DisplayPosition {
    LEFT, RIGHT, UP, DOWN, CENTER;

    void adjustNode(Node node, double displayScale) {
        switch (this) {
            case LEFT:
                break;
            case RIGHT:
                // At displayScale 2 this moves the node 6 units right.
                node.setLayoutX(12 / displayScale);
                node.setLayoutY(-11.5 / displayScale / Constant.CONSTRAINT_SPINNER_REDUCE_FACTOR);
                break;
            case UP:
                // Shifts left by half the spinner width, shrunk the same way as the spinner
                // itself, which centres it over the anchor.
                node.setLayoutX(-Constant.CONSTRAINT_SPINNER_WIDTH / displayScale / Constant.CONSTRAINT_SPINNER_REDUCE_FACTOR / 2);
                node.setLayoutY(-35 / displayScale / Constant.CONSTRAINT_SPINNER_REDUCE_FACTOR);
                break;
            case DOWN:
                break;
            case CENTER:
                break;
            default:
                break;
        }
    }
}

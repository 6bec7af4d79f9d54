package com.garribex.cavelib.carto;

import javafx.scene.Node;

public enum DisplayPosition {
    LEFT, RIGHT, UP, DOWN, CENTER;

    void adjustNode(Node node, double displayScale) {
        switch (this) {
            case LEFT:
                break;
            case RIGHT:
                node.setLayoutX(12 / displayScale);
                node.setLayoutY(-11.5 / displayScale / 1.2);
                break;
            case UP:
                node.setLayoutX(-75 / displayScale / 1.2 / 2);
                node.setLayoutY(-35 / displayScale / 1.2);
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

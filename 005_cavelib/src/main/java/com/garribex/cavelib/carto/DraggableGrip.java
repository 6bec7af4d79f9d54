/*
 * Contract for grips that supply mouse press, drag and release handlers for dragging.
 */
package com.garribex.cavelib.carto;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

interface DraggableGrip {
    EventHandler<? super MouseEvent> onMousePressedGrip();
    EventHandler<? super MouseEvent> onMouseDraggedGrip();
    EventHandler<? super MouseEvent> onMouseReleasedGrip();
}

package com.garribex.cavelib.carto;

import java.util.List;

import javafx.scene.Node;

/**
 * Interface for buildable elements, which can render and return nodes to be displayed.
 *
 */
interface NodeBuildeable
{
    
    /**
     * Creates the node from inherent information.
     * 
     * @param  displayScale of the displayPane
     * @param  relativeMode of the control point
     * @param  pageFactor of the pageProperties
     */
    public Node buildNode(double displayScale, boolean relativeMode, double pageFactor);
    
    public List<Node> buildNodes(double displayScale, boolean relativeMode, double pageFactor);

}

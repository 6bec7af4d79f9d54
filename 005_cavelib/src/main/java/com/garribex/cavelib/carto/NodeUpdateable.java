package com.garribex.cavelib.carto;

/**
 * Interface for updatable elements, which can render.
 *
 */
public interface NodeUpdateable
{
    
    /**
     * Updates the main node from the element's current data.
     */
    public void updateMainNode();

}

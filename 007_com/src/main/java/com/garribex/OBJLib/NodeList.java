/*
 * Holds the scene nodes built from one file together with x, y, z shift and z rotation values,
 * each offered as getter, setter and property accessor. The no-argument constructor creates its
 * own properties starting at 0. The other constructor shares the caller's properties, so a value
 * set here changes it for every holder of the same property object.
 */
package com.garribex.OBJLib;

import java.util.ArrayList;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Node;

public class NodeList 
{
    DoubleProperty shiftX, shiftY, shiftZ;
    DoubleProperty rotZ;
    private ArrayList<Node> meshViews;

    public NodeList()
    {
        meshViews = new ArrayList<>();
        shiftX = new SimpleDoubleProperty();
        shiftY = new SimpleDoubleProperty();
        shiftZ = new SimpleDoubleProperty();
        rotZ = new SimpleDoubleProperty();
    }

    /**
     * Stores the given properties as they are; a null one makes its getter and setter throw
     * NullPointerException.
     */
    public NodeList(DoubleProperty shiftX, DoubleProperty shiftY, DoubleProperty shiftZ, DoubleProperty rotZ) 
    {
        this.shiftX = shiftX;
        this.shiftY = shiftY;
        this.shiftZ = shiftZ;
        this.rotZ = rotZ;
        meshViews = new ArrayList<>();
    }

    public double getShiftX() 
    {
        return this.shiftX.get();
    }

    public void setShiftX(double value) 
    {
        this.shiftX.set(value);
    }

    public DoubleProperty shiftXProperty() 
    {
        return this.shiftX;
    }

    public double getShiftY() 
    {
        return this.shiftY.get();
    }

    public void setShiftY(double value) 
    {
        this.shiftY.set(value);
    }

    public DoubleProperty shiftYProperty() 
    {
        return this.shiftY;
    }

    public double getShiftZ() 
    {
        return this.shiftZ.get();
    }

    public void setShiftZ(double value) 
    {
        this.shiftZ.set(value);
    }

    public DoubleProperty shiftZProperty() 
    {
        return this.shiftZ;
    }
    
    public double getRotZ() 
    {
        return this.rotZ.get();
    }

    public void setRotZ(double value) 
    {
        this.rotZ.set(value);
    }

    public DoubleProperty rotZProperty() 
    {
        return this.rotZ;
    }

    /**
     * Returns the live list, which the builders fill directly.
     */
    public ArrayList<Node> getMeshViews() 
    {
        return meshViews;
    }

    /**
     * Replaces the list reference; lists obtained earlier from getMeshViews no longer reflect this
     * holder.
     */
    public void setMeshViews(ArrayList<Node> meshViews) 
    {
        this.meshViews = meshViews;
    }

}

/*
 * Layer keeps a layer's name as an observable JavaFX string property, plus a default Style and
 * visible, locked and constant flags. It implements Lockable, so lock, unLock and setLocked all
 * write the same locked field. DEFAULT_LAYER is one shared instance, created with constant set to
 * true.
 */
package com.garribex.cavelib.carto;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Class for storing and handling layer information.
 *
 */
public class Layer implements Lockable {

    //------------------------------------------ Attributes
    // DEFAULT LAYER for uses without layer management
    public static final Layer DEFAULT_LAYER = new Layer("Default", true);
    // Name
    private final StringProperty name = new SimpleStringProperty();
    // Default style
    private Style defaultStyle;
    // visibility
    private boolean visible;
    // Locking
    private boolean locked;
    // Is constant, i.e. cannot be renamed or deleted
    private boolean constant;

// -----------------------------------------------------Constructors
    public Layer() {
        // With this constructor the name property keeps its initial null until setName is called.
        defaultStyle = new Style();
        visible = true;
        locked = false;
        constant = false;
    }

    public Layer(String name) {
        defaultStyle = new Style();
        visible = true;
        locked = false;
        constant = false;
        this.name.set(name);
    }
    
    public Layer(String name, boolean constant) {
        defaultStyle = new Style();
        visible = true;
        locked = false;
        this.name.set(name);
        this.constant = constant;
    }
    
    public Layer(Layer layer) {
        // The style goes through Style's copy constructor, and the name is copied as a value, so
        // the copy gets its own style and its own name property.
        defaultStyle = new Style(layer.defaultStyle);
        visible = layer.visible;
        locked = layer.locked;
        constant = layer.constant;
        setName(layer.getName());
    }

//---------------------------------------------------- Getters and Setters
    public Style getStyle() {
        return defaultStyle;
    }

    /**
     * The given reference is stored as is, without copying.
     */
    public void setStyle(Style style) {
        defaultStyle = style;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
    
    public boolean isConstant() {
        return constant;
    }

    /**
     * No method of this class reads constant, so setName works the same on a constant layer.
     */
    public void setConstant(boolean constant) {
        this.constant = constant;
    }

// ----------------------------------------- Methods    
    @Override
    public void lock() {
        locked = true;
    }

    @Override
    public void unLock() {
        locked = false;
    }

    public String getName() {
        return name.get();
    }

    public void setName(String value) {
        name.set(value);
    }

    /**
     * Returns the live property, so anything bound to it sees later setName calls.
     */
    public StringProperty nameProperty() {
        return name;
    }

}

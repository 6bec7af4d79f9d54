/*
 * Program settings saved through JAXB: a full-screen start flag held as a JavaFX property so it
 * can be bound, and a plain flag read by isCudaDisable. Both are false by default and after
 * defaultSettings.
 */
package com.garribex.ariane;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public final class Settings {

    /**
     * JAXB uses the public getter and setter pair, so the property's boolean value is saved, not
     * the property object.
     */
    private final BooleanProperty startFullScreen = new SimpleBooleanProperty(false);
    private boolean cudaDisable;

    public boolean isStartFullScreen() {
        return startFullScreen.get();
    }

    public void setStartFullScreen(boolean startFullScreen) {
        this.startFullScreen.set(startFullScreen);
    }

    public BooleanProperty startFullScreenProperty() {
        return startFullScreen;
    }

    public boolean isCudaDisable() {
        return cudaDisable;
    }

    public void setCudaDisable(boolean cudaDisable) {
        this.cudaDisable = cudaDisable;
    }

    public void defaultSettings() {
        setStartFullScreen(false);
        setCudaDisable(false);
    }
}

/*
 * A JavaFX control holding a bounded pair of values. Min and max are observable properties, while
 * the low and high values are plain fields that only the two adjust methods change. Those methods
 * clamp each value against the other so that min ≤ low ≤ high ≤ max whenever min ≤ max. Drawing is
 * handed to RangeSliderSkin as the default skin, which can read the three fixed paints through
 * their getters.
 */
package com.garribex.controls;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

public class RangeSlider extends Control {

    private final DoubleProperty min = new SimpleDoubleProperty(this, "min");
    private final DoubleProperty max = new SimpleDoubleProperty(this, "max");
    /**
     * Plain fields, not properties, so changes made through the adjust methods notify no
     * listeners, and setting min or max later does not re-clamp them.
     */
    private double lowValue;
    private double highValue;
    private final Paint backgroundScaleFill = Color.GRAY;
    private final Paint backgroundRangeFill = Color.LIGHTGRAY;
    private final Paint strokeFill = Color.DARKGRAY;

    public RangeSlider(double min, double max, double lowValue, double highValue) {
        this.min.set(min);
        this.max.set(max);
        // Low starts at min and high at max, so each clamp below has a valid bound, and low is
        // adjusted first because it reads highValue. Example: (0, 100, 20, 80) gives low 20, then
        // high 80.
        this.lowValue = min;
        this.highValue = max;
        adjustLowValue(lowValue);
        adjustHighValue(highValue);
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new RangeSliderSkin(this);
    }

    public DoubleProperty minProperty() {
        return min;
    }

    public DoubleProperty maxProperty() {
        return max;
    }

    public double getMin() {
        return min.get();
    }

    public double getMax() {
        return max.get();
    }

    public double getLowValue() {
        return lowValue;
    }

    public double getHighValue() {
        return highValue;
    }

    /** Sets the low value, kept between min and the high value. */
    public void adjustLowValue(double value) {
        // Example with min 0 and high 80: a value of 90 becomes min(90, 80) = 80, then max(0, 80)
        // = 80. A value of -5 becomes max(0, -5) = 0.
        lowValue = Math.max(getMin(), Math.min(value, highValue));
    }

    /** Sets the high value, kept between the low value and max. */
    public void adjustHighValue(double value) {
        // Example with low 80 and max 100: 150 becomes max(150, 80) = 150, then min(100, 150) =
        // 100. A value of 10 becomes max(10, 80) = 80.
        highValue = Math.min(getMax(), Math.max(value, lowValue));
    }

    public Paint getBackgroundScaleFill() {
        return backgroundScaleFill;
    }

    public Paint getBackgroundRangeFill() {
        return backgroundRangeFill;
    }

    public Paint getStrokeFill() {
        return strokeFill;
    }
}

/*
 * Draws a two-handled range slider as a horizontal track split into three coloured segments, with
 * a draggable circle at each end of the middle range and the minimum and maximum printed above.
 * The constructor builds the shapes once and takes most colours from the control;
 * positionUIElements recomputes every size and position from the control's min, max, low and high
 * values on each layout pass. Pressing a grip records the mouse position and starting value,
 * dragging turns the pixel offset into a value passed to the control, and each drag requests a new
 * layout so the shapes follow.
 */
package com.garribex.controls;

import javafx.scene.control.SkinBase;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class RangeSliderSkin extends SkinBase<RangeSlider> {

    /**
     * Horizontal insets of the track; the track spans the control's width minus both borders.
     */
    private final static double RIGHT_BORDER = 10.0;
    private final static double LEFT_BORDER = 10.0;
    private final static double TOP_BORDER = 2.0;
    private final static double SCALE_HEIGHT = 6.0;
    private final static double GRIP_RADIUS = 6.0;
    private Circle lowGripCircle;
    private Circle highGripCircle;
    private Rectangle rangeRectangle;
    private Rectangle lowRangeRectangle;
    private Rectangle highRangeRectangle;
    private Rectangle scaleRectangle;
    private Text minLabel;
    private Text maxLabel;

    /**
     * Drag state: startDragX and valueStart are shared by both grips and reset on each press,
     * while scale (max minus min) and scaleSize (track width in pixels) are refreshed by every
     * layout.
     */
    private boolean draggingLowGrip = false;
    private double startDragX;
    private double valueStart;
    private double scale;
    private double scaleSize;

    private boolean draggingHighGrip = false;

    protected RangeSliderSkin(RangeSlider control) {
        super(control);
        this.scaleRectangle = new Rectangle();
        this.scaleRectangle.setFill(this.getSkinnable().getBackgroundScaleFill());
        this.scaleRectangle.setStrokeWidth(0.5);
        this.scaleRectangle.setStroke(this.getSkinnable().getStrokeFill());
        this.rangeRectangle = new Rectangle();
        this.rangeRectangle.setFill(this.getSkinnable().getBackgroundRangeFill());
        this.rangeRectangle.setStrokeWidth(0.5);
        this.rangeRectangle.setStroke(this.getSkinnable().getStrokeFill());
        this.lowRangeRectangle = new Rectangle();
        // The outer low and high segments use fixed colours, unlike the track and middle range,
        // which take their fill from the control.
        this.lowRangeRectangle.setFill(Color.BLUE);
        this.lowRangeRectangle.setStrokeWidth(0.5);
        this.lowRangeRectangle.setStroke(this.getSkinnable().getStrokeFill());
        this.highRangeRectangle = new Rectangle();
        this.highRangeRectangle.setFill(Color.RED);
        this.highRangeRectangle.setStrokeWidth(0.5);
        this.highRangeRectangle.setStroke(this.getSkinnable().getStrokeFill());
        this.lowGripCircle = new Circle();
        this.lowGripCircle.setFill(Color.WHITESMOKE);
        this.lowGripCircle.setRadius(RangeSliderSkin.GRIP_RADIUS);
        // The grips are nudged 2 pixels outward so they sit just beyond the range ends.
        this.lowGripCircle.setTranslateX(-2.0);
        this.lowGripCircle.setStrokeWidth(0.5);
        this.lowGripCircle.setStroke(Color.DARKGRAY);
        this.lowGripCircle.setOnMousePressed(e -> onMousePressedLowCircle(e));
        this.lowGripCircle.setOnMouseDragged(e -> onMouseDraggedLowCircle(e));
        this.lowGripCircle.setOnMouseReleased(e -> onMouseReleasedLowCircle(e));
        this.highGripCircle = new Circle();
        this.highGripCircle.setFill(Color.WHITESMOKE);
        this.highGripCircle.setRadius(RangeSliderSkin.GRIP_RADIUS);
        this.highGripCircle.setTranslateX(2.0);
        this.highGripCircle.setStrokeWidth(0.5);
        this.highGripCircle.setStroke(Color.DARKGRAY);
        this.highGripCircle.setOnMousePressed(e -> onMousePressedHighCircle(e));
        this.highGripCircle.setOnMouseDragged(e -> onMouseDraggedHighCircle(e));
        this.highGripCircle.setOnMouseReleased(e -> onMouseReleasedHighCircle(e));
        this.minLabel= new Text();
        // Both labels share one 8-point font in the default family.
        final Font font = Font.font(Font.getDefault().getFamily(), 8);
        this.minLabel.setFont(font);
        this.minLabel.setFill(Color.WHITESMOKE);
        this.maxLabel= new Text();
        this.maxLabel.setFont(font);
        this.maxLabel.setFill(Color.WHITESMOKE);
        
        // Bound so the labels follow min and max, printed without decimals; for example 99.6 shows
        // as 100.
        this.minLabel.textProperty().bind(this.getSkinnable().minProperty().asString("%.0f"));
        this.maxLabel.textProperty().bind(this.getSkinnable().maxProperty().asString("%.0f"));

        // Child order sets drawing order: the range covers the track, the grips sit above all
        // segments, and the labels are drawn last.
        getChildren().addAll(this.scaleRectangle, this.lowRangeRectangle, this.rangeRectangle, this.highRangeRectangle, this.lowGripCircle, this.highGripCircle, this.minLabel, this.maxLabel);

    }

    /** {@inheritDoc} */
    @Override
    protected void layoutChildren(final double x, final double y, final double w, final double h) {
        // The given bounds are ignored; all positions come from the control's own width.
        this.positionUIElements();
    }

    private void positionUIElements() {
        this.scale = this.getSkinnable().getMax() - this.getSkinnable().getMin();
        this.scaleRectangle.setWidth(this.getSkinnable().getWidth() - RangeSliderSkin.RIGHT_BORDER - RangeSliderSkin.LEFT_BORDER);
        this.scaleRectangle.setHeight(RangeSliderSkin.SCALE_HEIGHT);
        this.scaleRectangle.setLayoutX(RangeSliderSkin.LEFT_BORDER);
        this.scaleRectangle.setLayoutY(RangeSliderSkin.TOP_BORDER);
        this.scaleSize = this.scaleRectangle.getWidth();
        // Fractions of the way along the track; with min 0, max 100, low 25 and high 75 these are
        // 0.25 and 0.75.
        final double factLow = (this.getSkinnable().getLowValue() - this.getSkinnable().getMin()) / this.scale;
        final double factHigh = (this.getSkinnable().getHighValue() - this.getSkinnable().getMin()) / this.scale;
        // With a 220-pixel control the track is 200 wide, so the range is 100 wide starting at x
        // 60, the low segment 50 wide at x 10 and the high segment 50 wide at x 160.
        this.rangeRectangle.setWidth(this.scaleSize * (factHigh - factLow));
        this.rangeRectangle.setHeight(RangeSliderSkin.SCALE_HEIGHT);
        this.rangeRectangle.setLayoutX(RangeSliderSkin.LEFT_BORDER + this.scaleSize * factLow);
        this.rangeRectangle.setLayoutY(RangeSliderSkin.TOP_BORDER);
        this.lowRangeRectangle.setWidth(this.scaleSize * factLow);
        this.lowRangeRectangle.setHeight(RangeSliderSkin.SCALE_HEIGHT);
        this.lowRangeRectangle.setLayoutX(RangeSliderSkin.LEFT_BORDER);
        this.lowRangeRectangle.setLayoutY(RangeSliderSkin.TOP_BORDER);
        this.highRangeRectangle.setWidth(this.scaleSize * (1.0 - factHigh));
        this.highRangeRectangle.setHeight(RangeSliderSkin.SCALE_HEIGHT);
        this.highRangeRectangle.setLayoutX(RangeSliderSkin.LEFT_BORDER + this.scaleSize * factHigh);
        this.highRangeRectangle.setLayoutY(RangeSliderSkin.TOP_BORDER);
        // Grip centres sit on the range ends, vertically centred on the track at y 5.
        this.lowGripCircle.setLayoutX(this.rangeRectangle.getLayoutX());
        this.lowGripCircle.setLayoutY(this.rangeRectangle.getLayoutY() + this.rangeRectangle.getHeight() / 2.0);
        this.highGripCircle.setLayoutX(this.rangeRectangle.getLayoutX() + this.rangeRectangle.getWidth());
        this.highGripCircle.setLayoutY(this.rangeRectangle.getLayoutY() + this.rangeRectangle.getHeight() / 2.0);
        this.minLabel.setLayoutX(0.0);
        this.minLabel.setLayoutY(0.0);
        // With equal borders this puts the max label at an x equal to the track width, near its
        // right end.
        this.maxLabel.setLayoutX(RangeSliderSkin.LEFT_BORDER + this.scaleRectangle.getWidth() - RangeSliderSkin.RIGHT_BORDER);
        this.maxLabel.setLayoutY(0.0);
     }

    private void onMouseDraggedLowCircle(final MouseEvent mouseEvent) {
        if (this.draggingLowGrip) {
            // The pixel offset from the press point is scaled to value units: on a 200-pixel track
            // over a range of 100, a 40-pixel drag to the right moves the low value from 25 to 45.
            this.getSkinnable().adjustLowValue(this.valueStart + ((mouseEvent.getSceneX() - this.startDragX) / this.scaleSize) * this.scale);
            this.getSkinnable().requestLayout();
        }
    }

    private void onMousePressedLowCircle(final MouseEvent mouseEvent) {
        // A second press while already dragging is ignored, so the recorded start is kept.
        if (!this.draggingLowGrip) {
            this.startDragX = mouseEvent.getSceneX();
            this.valueStart = this.getSkinnable().getLowValue();
            this.draggingLowGrip = true;
            this.lowGripCircle.setFill(Color.ANTIQUEWHITE);
        }
    }

    private void onMouseReleasedLowCircle(final MouseEvent mouseEvent) {
        // Clearing the flag makes later drag events on this grip do nothing until the next press.
        this.draggingLowGrip = false;
        this.lowGripCircle.setFill(Color.WHITESMOKE);
    }

    
    private void onMouseDraggedHighCircle(final MouseEvent mouseEvent) {
        if (this.draggingHighGrip) {
            // Same conversion as the low grip, measured from the high value captured on press.
            this.getSkinnable().adjustHighValue(this.valueStart + ((mouseEvent.getSceneX() - this.startDragX) / this.scaleSize) * this.scale);
            this.getSkinnable().requestLayout();
        }
    }

    private void onMousePressedHighCircle(final MouseEvent mouseEvent) {
        if (!this.draggingHighGrip) {
            this.startDragX = mouseEvent.getSceneX();
            this.valueStart = this.getSkinnable().getHighValue();
            this.draggingHighGrip = true;
            this.highGripCircle.setFill(Color.ANTIQUEWHITE);
        }
    }

    private void onMouseReleasedHighCircle(final MouseEvent mouseEvent) {
        this.draggingHighGrip = false;
        this.highGripCircle.setFill(Color.WHITESMOKE);
    }
}

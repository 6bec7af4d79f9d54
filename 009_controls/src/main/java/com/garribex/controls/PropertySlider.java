/*
 * A slider tagged with a property name for lookup and a header for its label.
 */
package com.garribex.controls;

import javafx.beans.property.DoubleProperty;
import javafx.scene.control.Slider;

public class PropertySlider extends Slider implements Headable {
 private String header;
 @Override
 public String getHeader() {
  return header;
 }
 public void setHeader(String header) {
  this.header = header;
 }
 private String propertyName;
 private DoubleProperty property;

 public PropertySlider(String propertyName, String headerName) {
  super();
  this.propertyName = propertyName;
  this.header = headerName;
  this.property = valueProperty();
  // Defaults to a narrow 50-pixel slider over the unit range 0.0 to 1.0, starting at its maximum.
  this.setPrefWidth(50);
  this.setMin(0.0);
  this.setMax(1.0);
  this.setValue(1.0);
 }

 public String getPropertyName() {
  return this.propertyName;
 }

 public void setPropertyName(String propertyName) {
  this.propertyName = propertyName;
 }

 /**
  * Reads the live slider value, boxed as a Double.
  */
 public Object getProperty() {
  return this.property.get();
 }

}

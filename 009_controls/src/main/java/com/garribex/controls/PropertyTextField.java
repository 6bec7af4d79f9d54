/*
 * A numeric text field, tagged with a property name and header, whose text is kept in step with a
 * double property so callers can bind to a number instead of parsing text.
 */
package com.garribex.controls;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.control.TextField;
import javafx.util.StringConverter;
import javafx.util.converter.NumberStringConverter;

public class PropertyTextField extends TextField implements Headable {
 private String header;
 @Override
 public String getHeader() {
  return header;
 }
 public void setHeader(String header) {
  this.header = header;
 }

 public double getValue() {
  return value.get();
 }

 public DoubleProperty valueProperty() {
  return this.value;
 }

 public void setValue(double value) {
  this.value.set(value);
 }

 private String propertyName;
 private DoubleProperty value;

 public PropertyTextField(String propertyName, String headerName) {
  super();
  // The value starts at 0.0 and must exist before the binding below links to it.
  this.value = new SimpleDoubleProperty();
  this.propertyName = propertyName;
  this.header = headerName;
  this.setPrefWidth(50);
  this.setAlignment(Pos.BASELINE_RIGHT);
  // NumberStringConverter formats and parses with the default locale; typing updates the value,
  // and setting the value rewrites the text.
  StringConverter<Number> converter = new NumberStringConverter();
  Bindings.bindBidirectional(this.textProperty(), this.value, converter);
 }

 public String getPropertyName() {
  return this.propertyName;
 }

 public void setPropertyName(String propertyName) {
  this.propertyName = propertyName;
 }

}

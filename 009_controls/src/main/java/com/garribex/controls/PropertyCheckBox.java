/*
 * A check box that carries a property name, used to find it later, and a header for its label;
 * getProperty reads its current tick state as a boxed Boolean.
 */
package com.garribex.controls;

import javafx.beans.property.BooleanProperty;
import javafx.scene.control.CheckBox;

public class PropertyCheckBox extends CheckBox implements Headable {
 private String header;
 @Override
 public String getHeader() {
  return header;
 }
 public void setHeader(String header) {
  this.header = header;
 }

 private String propertyName;
 private BooleanProperty property;

 public PropertyCheckBox(String propertyName, String headerName) {
  super();
  this.propertyName = propertyName;
  this.header = headerName;
  // Aliases the check box's own selectedProperty, so the stored property always matches what is on
  // screen.
  this.property = selectedProperty();
 }

 public String getPropertyName() {
  return this.propertyName;
 }

 public void setPropertyName(String propertyName) {
  this.propertyName = propertyName;
 }

 public Object getProperty() {
  return this.property.get();
 }

}

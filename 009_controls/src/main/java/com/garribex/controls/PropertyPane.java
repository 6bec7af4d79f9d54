/*
 * A collapsible titled pane that stacks labelled property controls as rows and later finds a
 * control's value property by its property name. addPropertyNode wraps a control in an HBox, with
 * its header label first when it has one, and appends that row to the content VBox. The three
 * lookup methods walk those rows and read each row's last child, which is the control that
 * addPropertyNode placed after the label.
 */
package com.garribex.controls;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class PropertyPane extends TitledPane {

 /**
  * Starts collapsed; fillWidth false keeps each row at its preferred width instead of stretching
  * it across the pane.
  */
 public PropertyPane() {
  super();
  VBox content = new VBox();
  content.setFillWidth(false);
  setContent(content);
  setExpanded(false);
 }

 public PropertyPane(String title, Node node) {
  super(title, node);

 }

 public void addPropertyNode(Node pc) {
  HBox hb = new HBox();
  Label text = new Label();
  if (pc instanceof Headable) {
   text = new Label(((Headable) pc).getHeader());
   text.setStyle("propertylabel");
   text.setMinWidth(80);
  }
  // A node that is not Headable keeps the blank default label, so its row holds the control alone.
  if (!text.getText().isEmpty()) {
   hb.getChildren().add(text);
  }
  hb.getChildren().add(pc);
  hb.setAlignment(Pos.BASELINE_CENTER);
  hb.setPadding(new Insets(5.0));
  // Only a content node whose class is exactly VBox receives rows; any other content leaves the
  // row unattached.
  if (getContent().getClass().equals(VBox.class))
   ((VBox) (getContent())).getChildren().add(hb);
 }

 public DoubleProperty getSliderValueProperty(String propertyName) {
  // Returns the first row whose control matches both the type and the property name, or null when
  // none does.
  return ((VBox) getContent()).getChildren().stream().map(s -> ((HBox) s).getChildren().get(((HBox) s).getChildren().size() - 1)).filter(s -> s instanceof Slider && ((PropertySlider) s).getPropertyName().equals(propertyName)).findFirst()
          .map(s -> ((Slider) s).valueProperty()).orElse(null);

 }

 public DoubleProperty getTextValueProperty(String propertyName) {
  return ((VBox) getContent()).getChildren().stream().map(s -> ((HBox) s).getChildren().get(((HBox) s).getChildren().size() - 1)).filter(s -> s instanceof TextField && ((PropertyTextField) s).getPropertyName().equals(propertyName))
          .findFirst().map(s -> ((PropertyTextField) s).valueProperty()).orElse(null);
 }

 public BooleanProperty getBooleanValueProperty(String propertyName) {
  return ((VBox) getContent()).getChildren().stream().map(s -> ((HBox) s).getChildren().get(((HBox) s).getChildren().size() - 1)).filter(s -> s instanceof CheckBox && ((PropertyCheckBox) s).getPropertyName().equals(propertyName))
          .findFirst().map(s -> ((PropertyCheckBox) s).selectedProperty()).orElse(null);
 }

}

/*
 * Holds drawing attributes for an element: dash pattern and scale, fill and stroke paint, stroke
 * thickness, opacity, size mode, and a line type with its scale. The paints are excluded from XML
 * binding and pass instead through the string accessors, which convert with String.valueOf and
 * Color.valueOf. getCommonStyle merges several styles into one, with null marking a mixed
 * attribute. getScaledDashArray turns the dash pattern into lengths for a given page factor.
 */
package com.garribex.cavelib.carto;

import com.garribex.types.LineType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

import javax.xml.bind.annotation.XmlTransient;

public class Style {

	private List<Double> dashArray;
	private @XmlTransient Paint fillColor;
	private Double opacity;
	private SizeMode sizeMode;
	private @XmlTransient Paint strokeColor;
	private Double strokeThickness;
	private Double dashScale;
	private String lineType;
	private Double lineTypeScale;

	public Style() {
		dashArray = new ArrayList<>();
		sizeMode = SizeMode.SWITCHABLE;
		strokeColor = Color.BLACK;
		strokeThickness = 1.;
		fillColor = Color.TRANSPARENT;
		opacity = 100d;
		dashScale = 1.;
		lineType = LineType.STANDARD.name();
		lineTypeScale = 1.;
	}

	public Style(Style style) {
		super();
		// The dash list is copied into a fresh list, so editing either style's list in place does
		// not affect the other.
		dashArray = new ArrayList<>();
		sizeMode = style.sizeMode;
		strokeColor = style.strokeColor;
		strokeThickness = style.strokeThickness;
		fillColor = style.fillColor;
		opacity = style.opacity;
		dashScale = style.dashScale;
		dashArray.addAll(style.dashArray);
		lineType = style.lineType;
		lineTypeScale = style.lineTypeScale;
	}
	
	/**
	 * For each attribute this collects the distinct values across the styles. Exactly one distinct
	 * value is kept; otherwise the attribute becomes null to mark it as mixed. Thicknesses 1, 1
	 * and 2 give null, while 1 and 1 give 1. Dash lists compare by content, so two [1,1] lists
	 * count as one value. An empty input has no distinct values, so every compared attribute ends
	 * up null.
	 */
	public static Style getCommonStyle(List<Style> styles) {
		// sizeMode is not compared, so the result always keeps the SWITCHABLE default.
		Style common= new Style();
		List<List<Double>> dashArrays = styles.stream().map(Style::getDashArray).distinct().collect(Collectors.toList());
		if (dashArrays.size() == 1) {
			common.setDashArray(dashArrays.get(0));
		}else {
			common.setDashArray(null);
		}
		List<Paint> fillColors = styles.stream().map(Style::getFillColor).distinct().collect(Collectors.toList());
		if (fillColors.size() == 1) {
			common.setFillColor(fillColors.get(0));
		}else {
			common.setFillColor(null);
		}
		List<Double> dashScales = styles.stream().map(Style::getDashScale).distinct().collect(Collectors.toList());
		if (dashScales.size() == 1) {
			common.setDashScale(dashScales.get(0));
		}else {
			common.setDashScale(null);
		}
		List<Double> opacities = styles.stream().map(Style::getOpacity).distinct().collect(Collectors.toList());
		if (opacities.size() == 1) {
			common.setOpacity(opacities.get(0));
		}else {
			common.setOpacity(null);
		}
		List<Paint> strokeColors = styles.stream().map(Style::getStrokeColor).distinct().collect(Collectors.toList());
		if (strokeColors.size() == 1) {
			common.setStrokeColor(strokeColors.get(0));
		}else {
			common.setStrokeColor(null);
		}
		List<Double> thicknesses = styles.stream().map(Style::getStrokeThickness).distinct().collect(Collectors.toList());
		if (thicknesses.size() == 1) {
			common.setStrokeThickness(thicknesses.get(0));
		}else {
			common.setStrokeThickness(null);
		}
		List<Double> lineScales = styles.stream().map(Style::getLineTypeScale).distinct().collect(Collectors.toList());
		if (lineScales.size() == 1) {
			common.setLineTypeScale(lineScales.get(0));
		}else {
			common.setLineTypeScale(null);
		}
		List<String> lineTypes = styles.stream().map(Style::getLineType).distinct().collect(Collectors.toList());
		if (lineTypes.size() == 1) {
			common.setLineType(lineTypes.get(0));
		}else {
			common.setLineType(null);
		}
		return common;
	}

	public String getLineType() {
		return lineType;
	}

	public void setLineType(String lineType) {
		this.lineType = lineType;
	}

	public Double getLineTypeScale() {
		return lineTypeScale;
	}

	public void setLineTypeScale(Double lineTypeScale) {
		this.lineTypeScale = lineTypeScale;
	}

	public List<Double> getDashArray() {
		return dashArray;
	}

	public void setDashArray(List<Double> dashArray) {
		this.dashArray = dashArray;
	}

	public List<Double> getScaledDashArray(double pageFactor){
		// Each dash length is multiplied by pageFactor * (0.1 + ln(1 + dashScale/10)). With
		// dashScale 1 the factor is about 0.195, so a dash of 2 at pageFactor 1 becomes about
		// 0.39; dashScale 0 gives exactly 0.1. The dash list must be non-null here.
		return dashArray.stream()
				.map(d -> d * pageFactor * (0.1 + Math.log(1 + getDashScale() / 10.)))
				.collect(Collectors.toList());
	}

	public @XmlTransient Paint getFillColor() {
		return fillColor;
	}

	public void setFillColor(Paint fillColor) {
		this.fillColor = fillColor;
	}

	public String getFillColorString() {
		// String form of the paint for serialization; setFillColorString parses it back through
		// Color.valueOf.
		return String.valueOf(fillColor);
	}

	public void setFillColorString(String fillColorString) {
		this.fillColor = Color.valueOf(fillColorString);
	}

	public Double getOpacity() {
		return opacity;
	}

	public void setOpacity(Double opacity) {
		this.opacity = opacity;
	}

	public SizeMode getSizeMode() {
		return sizeMode;
	}

	public void setSizeMode(SizeMode sizeMode) {
		this.sizeMode = sizeMode;
	}

	public @XmlTransient Paint getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(Paint strokeColor) {
		this.strokeColor = strokeColor;
	}

	public String getStrokeColorString() {
		return String.valueOf(strokeColor);
	}

	public void setStrokeColorString(String strokeColorString) {
		this.strokeColor = Color.valueOf(strokeColorString);
	}

	public Double getStrokeThickness() {
		return strokeThickness;
	}

	public void setStrokeThickness(Double strokeThickness) {
		this.strokeThickness = strokeThickness;
	}

	public Double getDashScale() {
		// A null scale, as getCommonStyle leaves for mixed values, is replaced by 1 and stored on
		// the first read.
		if(dashScale == null ) {
			dashScale = 1.;
		}
		return dashScale;
	}

	public void setDashScale(Double dashScale) {
		this.dashScale = dashScale;
	}
	
}

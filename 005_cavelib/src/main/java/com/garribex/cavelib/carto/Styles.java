/*
 * Holds shared Style presets for editor graphics such as grips, magnets, the page, the selection
 * rectangle and overlays. Each preset starts from the Style defaults, and the static block
 * overrides only the fields it lists, so anything unset keeps its default. For example,
 * TANGENTGRIP keeps a black stroke. Each preset is a single mutable object, so a setter called on
 * one changes it for every user.
 */
package com.garribex.cavelib.carto;

import java.util.ArrayList;

import javafx.scene.paint.Color;

/** Collection of styles **/
public class Styles{

	public static final Style GRIP = new Style();
	public static final Style HIGHLIGHTSELECTED = new Style();
	public static final Style MAGNET = new Style();
	public static final Style PAGE = new Style();
	public static final Style SELECTRECTANGLE = new Style();
	public static final Style TRANSPARENT = new Style();
	public static final Style CONSTRAINT = new Style();
	public static final Style OVERLAY = new Style();
	public static final Style TANGENTGRIP = new Style();
	public static final Style DEFAULTSURFACE = new Style();
	public static final Style MAGNETSTARTSPLINE = new Style();
	public static final Style MAGNETENDSPLINE = new Style();
	static final Style CONTROLPOINT = new Style();
	
	static {
		SELECTRECTANGLE.setFillColor(Color.rgb(128, 128, 128, 0.2));
		SELECTRECTANGLE.setStrokeThickness(0.);
		HIGHLIGHTSELECTED.setStrokeColor(Color.YELLOW);
		TRANSPARENT.setFillColor(Color.TRANSPARENT);
		TRANSPARENT.setStrokeColor(Color.TRANSPARENT);
		MAGNET.setStrokeThickness(1.);
		MAGNET.setStrokeColor(Color.RED);
		MAGNET.setFillColor(Color.ANTIQUEWHITE);
		MAGNETSTARTSPLINE.setFillColor(Color.BLUE);
		MAGNETENDSPLINE.setFillColor(Color.RED);
		TANGENTGRIP.setStrokeThickness(1.);
		GRIP.setStrokeThickness(1.);
		GRIP.setStrokeColor(Color.rgb(110, 110, 255));
		PAGE.setFillColor(Color.WHITE);
		PAGE.setStrokeThickness(2.);
		PAGE.setStrokeColor(Color.GREY);
		ArrayList<Double> dash = new ArrayList<>();
		dash.add(2.);
		dash.add(10.);
		dash.add(2.);
		PAGE.setDashArray(dash);
		CONTROLPOINT.setFillColor(Color.BLUEVIOLET);
		OVERLAY.setStrokeThickness(0.5);
		OVERLAY.setStrokeColor(Color.YELLOW);
		// OVERLAY and CONSTRAINT are given the same list object, so changing one's dash list in
		// place also changes the other's.
		ArrayList<Double> dashconstraint = new ArrayList<>();
		dashconstraint.add(1.);
		dashconstraint.add(1.);
		OVERLAY.setDashArray(dashconstraint);
		CONSTRAINT.setStrokeThickness(1.);
		CONSTRAINT.setStrokeColor(Color.GREY);
		CONSTRAINT.setDashArray(dashconstraint);
		DEFAULTSURFACE.setStrokeThickness(0.);
		DEFAULTSURFACE.setFillColor(Color.LIGHTBLUE);
	}
	
	
}

/*
 * A magnet tied to a station by an integer ID; it builds like any magnet but tags its node as a
 * station magnet.
 */
package com.garribex.cavelib.carto;

import javafx.geometry.Point2D;
import javafx.scene.Node;

public class StationMagnet extends Magnet {
	
	private int stationID;
	
	public StationMagnet(Point2D point2D, int idStation) {
		super(point2D);
		stationID = idStation;
		setType(ElementType.STATIONMAGNET);
	}

	@Override
	public Node buildNode(double displayScale, boolean relativeMode, double pageFactor){
		Node magnet = super.buildNode(displayScale, relativeMode, pageFactor);
		// User data and ID are reset to this object and STATIONMAGNET, so the node is recognised
		// as a station magnet.
		magnet.setUserData(this);
		magnet.setId(ElementType.STATIONMAGNET.name());
		return magnet;
	}

	public int getStationID() {
		return stationID;
	}

	public void setStationID(int stationID) {
		this.stationID = stationID;
	}
	
}

/*
 * Map marker that carries the Waypoint it stands for, so a tap on the overlay item can lead back
 * to its full waypoint record.
 */
package com.zenteto.donegal;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.zenteto.donegal.model.Waypoint;

public class MapOverlayItem extends OverlayItem {

	private Waypoint waypoint;
	
	public Waypoint getWaypoint() {
		return waypoint;
	}

	public void setWaypoint(Waypoint waypoint) {
		this.waypoint = waypoint;
	}

	public MapOverlayItem(GeoPoint point, String title, String snippet,Waypoint waypoint) {
		super(point, title, snippet);
		this.waypoint = waypoint;
	}
}

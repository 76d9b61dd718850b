/*
 * Map overlay that keeps its own list of marker items and gives them to the maps library by index
 * through createItem and size. Each addOverlay call re-populates so the new marker is drawn. A tap
 * starts the detail screen for that marker's waypoint, marked as coming from the map.
 */
package com.zenteto.donegal;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.zenteto.donegal.model.RunTimeMemory;

import java.util.ArrayList;

/**
 * Markers of one kind (plain or selected) on a tour map. A tap opens the marker's waypoint.
 */
public class MapItemizedOverlay extends ItemizedOverlay<MapOverlayItem> {
	private ArrayList<MapOverlayItem> overlays = new ArrayList<MapOverlayItem>();
	private Context context;

	public MapItemizedOverlay(Drawable defaultMarker, Context context) {
		super(boundCenterBottom(defaultMarker));
		this.context = context;
	}

	public void addOverlay(MapOverlayItem overlay) {
		overlays.add(overlay);
		// populate() makes the library read size() and createItem() again; without it a marker
		// added later would not appear.
		populate();
	}

	@Override
	protected MapOverlayItem createItem(int i) {
		return overlays.get(i);
	}

	@Override
	public int size() {
		return overlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		Intent detail = new Intent(context, MapItemDetail.class);
		detail.putExtra("key", overlays.get(index).getWaypoint());
		// Clears the shared image before the detail screen opens, so it starts without a picture
		// left by an earlier screen.
		RunTimeMemory.tempImageData = null;
		detail.putExtra("sourceMap", true);
		context.startActivity(detail);
		return true;
	}
}

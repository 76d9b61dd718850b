package com.zenteto.donegal;

import android.content.Context;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * The my-location layer of Map and ViewMap.
 */
public class FixOverRelay extends MyLocationOverlay {

	public FixOverRelay(Context context, MapView mapView) {
		super(context, mapView);
	}
}

// Stand-in for the device's Google Maps add-on (com.google.android.maps), which no registry
// serves: the layer that would draw the user's own position. It draws nothing.
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {
	public MyLocationOverlay(Context context, MapView mapView) {
	}

	public boolean enableMyLocation() {
		return true;
	}

	public void disableMyLocation() {
	}
}

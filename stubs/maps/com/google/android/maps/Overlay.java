// Stand-in for the device's Google Maps add-on (com.google.android.maps), which no registry
// serves: a layer of a MapView that can take a tap.
package com.google.android.maps;

public abstract class Overlay {
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}

// Stand-in for the device's Google Maps add-on (com.google.android.maps), which no registry
// serves. Zoom level 1 shows the whole world (360 degrees of longitude, 180 of latitude) and
// each level halves both spans.
package com.google.android.maps;

public class MapController {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	public int setZoom(int zoomLevel) {
		zoom = Math.max(1, Math.min(MapView.MAX_ZOOM, zoomLevel));
		return zoom;
	}

	/**
	 * Picks the largest zoom level whose spans hold both given spans (in microdegrees).
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int level = MapView.MAX_ZOOM;
		while (level > 1 && (180000000L >> (level - 1) < latSpanE6 || 360000000L >> (level - 1) < lonSpanE6)) {
			level--;
		}
		zoom = level;
	}

	public void animateTo(GeoPoint point) {
		center = point;
	}

	public void setCenter(GeoPoint point) {
		center = point;
	}

	public boolean zoomInFixing(int xPixel, int yPixel) {
		setZoom(zoom + 1);
		return true;
	}
}

/*
 * Robolectric tests for the tour map, Map, and the single-location map, ViewMap. Each test waits
 * for the loading dialog to close before reading the overlays. They check the marker counts and
 * the fitted centre and zoom. They check that the map's place is saved on pause and used by the
 * next map opened, and that a tapped marker opens its detail. They also check that ViewMap puts
 * the chosen waypoint in its own overlay and centres on it.
 */
package com.zenteto.donegal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.zenteto.donegal.database.DBAdapter;
import com.zenteto.donegal.model.Config;
import com.zenteto.donegal.model.Waypoint;
import com.zenteto.donegal.view.CustomMapView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The tour map and the location map. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	@Rule
	public final Phone.Server tours = new Phone.Server();

	/** The map's overlays once its loader has placed the markers. */
	private static List<Overlay> loaded(CustomMapView view) throws InterruptedException {
		// Takes the latest dialog and waits until it is no longer showing; the overlays are read
		// only after that.
		Dialog loading = ShadowDialog.getLatestDialog();
		Phone.idleUntil(() -> !loading.isShowing());
		return view.getOverlays();
	}

	@Test
	public void tourMapFitsTheWaypointsSavesItsPlaceAndOpensATappedOne() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, Phone.firstLaunch()).setup();
		Phone.openTour(Phone.myTours(main), 0).findViewById(R.id.viewMap_button).performClick();
		Intent open = Phone.nextStarted();
		ActivityController<Map> map = Robolectric.buildActivity(Map.class, open).setup();
		CustomMapView view = (CustomMapView) map.get().findViewById(R.id.mapView);
		List<Overlay> overlays = loaded(view);
		// One MyLocationOverlay plus one marker overlay holding all four waypoints.
		assertEquals(2, overlays.size());
		assertTrue(overlays.get(0) instanceof MyLocationOverlay);
		MapItemizedOverlay markers = (MapItemizedOverlay) overlays.get(1);
		assertEquals(4, markers.size());
		// the middle of the bounds of latitudes 55.0364..55.0504 and longitudes -7.9445..-7.9359
		assertEquals(55043400, view.getMapCenter().getLatitudeE6(), 1);
		// (-7.9445 + -7.9359) / 2 = -7.9402, which is -7940200 in E6 units; likewise (55.0364 +
		// 55.0504) / 2 = 55.0434 gives 55043400. One unit of slack allows for rounding.
		assertEquals(-7940200, view.getMapCenter().getLongitudeE6(), 1);
		assertEquals(13, view.getZoomLevel());

		// Pausing stores the current centre and zoom in the settings row.
		map.pause();
		DBAdapter dba = new DBAdapter(map.get()).open();
		Config saved = dba.currentSetting();
		assertEquals(view.getMapCenter().getLatitudeE6(), saved.getMapLat());
		assertEquals(13, saved.getMapZoomLevel());
		// Overwrites the saved place, so the next map must use these values instead of refitting
		// to the bounds.
		saved.setMapLat(55000000);
		saved.setMapLon(-8000000);
		saved.setMapZoomLevel(10);
		dba.updateSetting(saved);
		dba.close();
		map.resume();
		// Still two overlays after resume, so resuming does not stack a second set.
		assertEquals(2, loaded(view).size());
		Map again = Robolectric.buildActivity(Map.class, open).setup().get();
		CustomMapView againView = (CustomMapView) again.findViewById(R.id.mapView);
		loaded(againView);
		// A new Map takes the saved place exactly rather than fitting the markers.
		assertEquals(55000000, againView.getMapCenter().getLatitudeE6());
		assertEquals(-8000000, againView.getMapCenter().getLongitudeE6());
		assertEquals(10, againView.getZoomLevel());

		// A tap near 55.044,-7.937 hits waypoint 103; the overlay returns true when a marker is
		// hit.
		assertTrue(markers.onTap(new GeoPoint(55044000, -7937000), view));
		Intent detail = Phone.nextStarted();
		assertEquals(MapItemDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(103, ((Waypoint) detail.getSerializableExtra("key")).getWaypointId());
		assertTrue(detail.getBooleanExtra("sourceMap", false));
	}

	@Test
	public void locationMapCentresOnTheSelectedWaypoint() throws Exception {
		MapItemDetail detail = Phone.openLocation(2);
		detail.findViewById(R.id.map_locatoin_button).performClick();
		ViewMap map = Phone.open(ViewMap.class, Phone.nextStarted());
		CustomMapView view = (CustomMapView) map.findViewById(R.id.mapView_view);
		List<Overlay> overlays = loaded(view);
		// The location overlay, the other three waypoints, and the selected one alone.
		assertEquals(3, overlays.size());
		assertEquals(3, ((MapItemizedOverlay) overlays.get(1)).size());
		MapItemizedOverlay selected = (MapItemizedOverlay) overlays.get(2);
		assertEquals(1, selected.size());
		assertEquals(103, selected.getItem(0).getWaypoint().getWaypointId());
		// Centred on the waypoint's own position, 55.0441,-7.9371 in E6 units.
		assertEquals(55044100, view.getMapCenter().getLatitudeE6(), 1);
		assertEquals(-7937100, view.getMapCenter().getLongitudeE6(), 1);
		// Zoom sits three levels below the view's maximum.
		assertEquals(view.getMaxZoomLevel() - 3, view.getZoomLevel());
	}
}

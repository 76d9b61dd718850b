/*
 * Map screen that shows the waypoints in RunTimeMemory as tappable markers and remembers the last
 * view. onCreate loads the Config, creating a default one if none exists. Each onResume clears the
 * overlays, adds a my-location layer and starts LocalImageLoader, which builds the marker overlays
 * and picks the camera. onDestroy stores the map centre and zoom in the Config, and the loader
 * restores that view on a later visit when no waypoint is selected.
 */
package com.zenteto.donegal;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.zenteto.donegal.database.DBAdapter;
import com.zenteto.donegal.model.Config;
import com.zenteto.donegal.model.RunTimeMemory;
import com.zenteto.donegal.model.Waypoint;
import com.zenteto.donegal.monitor.ProximityMonitor;
import com.zenteto.donegal.view.CustomMapView;

import java.util.ArrayList;
import java.util.List;

public class ViewMap extends MapActivity {
	private ProgressDialog dialog;
	private MapController mc;
	private DBAdapter dba;
	private MyLocationOverlay myLocOverlay;
	private ArrayList<Waypoint> listWaypoint = new ArrayList<Waypoint>();
	private Config c;
	/**
	 * Refers to the activity itself, for use inside the inner task and runnable.
	 */
	ViewMap _instance;
	CustomMapView mapView = null;

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		dba = new DBAdapter(this);
		dba.open();
		c = dba.currentSetting();
		if (c == null) {
			c = new Config(0, false, true, true, -1, -1, -1);
			dba.newSetting(c);
		}
		dba.close();
		setContentView(R.layout.viewmap);
		_instance = this;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mapView = (CustomMapView) findViewById(R.id.mapView_view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This is the shared list object itself, not a copy, so the markers reflect its contents
		// at load time.
		listWaypoint = RunTimeMemory.listWaypoints;
		mc = mapView.getController();
		mapView.invalidate();
		// The overlays are cleared on each resume so repeated visits do not stack duplicate layers
		// and markers.
		mapView.getOverlays().clear();
		myLocOverlay = new MyLocationOverlay(this, mapView);
		mapView.getOverlays().add(myLocOverlay);

		// Starting zoom; the loader may replace it with the selected, saved or fitted view.
		mc.setZoom(14);

		mapView.setBuiltInZoomControls(true);

		myLocOverlay.enableMyLocation();
		mapView.setSatellite(false);
		// Registers this screen with the proximity monitor as the current activity.
		ProximityMonitor.getInstance().setCurrentActivity(_instance);
		new LocalImageLoader().execute();
	}

	@Override
	protected void onPause() {
		// onResume enables a new my-location layer, so this one stops listening.
		myLocOverlay.disableMyLocation();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The centre is stored in microdegrees. These are the values the loader later compares
		// against -1.
		c.setMapLat(mapView.getMapCenter().getLatitudeE6());
		c.setMapLon(mapView.getMapCenter().getLongitudeE6());
		c.setMapZoomLevel(mapView.getZoomLevel());
		dba.open();
		dba.updateSetting(c);
		dba.close();
		finish();
		super.onDestroy();
	}

	@SuppressWarnings("unused")
	private class LocalImageLoader extends
			AsyncTask<List<Waypoint>, Integer, Long> {
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ViewMap.this);
			dialog.setCancelable(false);
			dialog.setMessage("Loading Map Locations...");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Long doInBackground(List<Waypoint>... args) {
			// The map's view, controller and overlays belong to the UI thread, so the work is posted
			// there; onPostExecute is posted after it.
			runOnUiThread(new Runnable() { public void run() {
			try {
				showLocationLocal();
				// With no waypoints, the camera stays on the last known location at zoom 14 and no
				// markers are added.
				if (listWaypoint == null || listWaypoint.size() == 0) {
					return;
				}
				List<Overlay> mapOverlays = mapView.getOverlays();
				Drawable drawable = _instance.getResources().getDrawable(
						R.drawable.bubble);
				Drawable drawableSelected = _instance.getResources()
						.getDrawable(R.drawable.bubble_green);

				MapItemizedOverlay itemizedoverlay = new MapItemizedOverlay(
						drawable, _instance);
				MapItemizedOverlay itemizedoverlaySelected = new MapItemizedOverlay(
						drawableSelected, _instance);
				// Degrees become integer microdegrees through floor(d * 1E6): 54.6543219 gives
				// 54654321, and -8.1234567 gives -8123457. The bounding box starts at the first
				// waypoint and widens in the loop.
				int minLat = (int) Math.floor(listWaypoint.get(0).getLat() * 1E6);
				int maxLat = minLat;
				int minLon = (int) Math.floor(listWaypoint.get(0)
						.getLon() * 1E6);
				int maxLon = minLon;
				boolean hasSelected = false;
				for (int i = 0; i < listWaypoint.size(); i++) {
					if (minLat > (int) Math.floor(listWaypoint.get(i).getLat() * 1E6)) {
						minLat = (int) Math.floor(listWaypoint.get(i).getLat() * 1E6);
					}
					if (minLon > (int) Math.floor(listWaypoint.get(i).getLon() * 1E6)) {
						minLon = (int) Math.floor(listWaypoint.get(i).getLon() * 1E6);
					}
					if (maxLat < (int) Math.floor(listWaypoint.get(i).getLat() * 1E6)) {
						maxLat = (int) Math.floor(listWaypoint.get(i).getLat() * 1E6);
					}
					if (maxLon < (int) Math.floor(listWaypoint.get(i).getLon() * 1E6)) {
						maxLon = (int) Math.floor(listWaypoint.get(i).getLon() * 1E6);
					}

					// Selected waypoints get the green marker in their own overlay, which is added
					// after the other overlay.
					if (listWaypoint.get(i).getSelected()) {
						itemizedoverlaySelected
								.addOverlay(new MapOverlayItem(
										new GeoPoint(
												(int) Math
														.floor(listWaypoint.get(i)
																.getLat() * 1E6),
												(int) Math
														.floor(listWaypoint.get(i)
																.getLon() * 1E6)),
										listWaypoint.get(i)
												.getTitle(),
										listWaypoint.get(i)
												.getTitle(),
										listWaypoint.get(i)));
						hasSelected = true;

					} else {
						itemizedoverlay.addOverlay(new MapOverlayItem(
								new GeoPoint((int) Math
										.floor(listWaypoint.get(i)
												.getLat() * 1E6), (int) Math
										.floor(listWaypoint.get(i)
												.getLon() * 1E6)),
								listWaypoint.get(i).getTitle(),
								listWaypoint.get(i).getTitle(),
								listWaypoint.get(i)));
					}
				}
				mapOverlays.add(itemizedoverlay);
				// A selected waypoint takes priority: the map centres on the green overlay's
				// centre, 3 levels below the maximum zoom.
				if (hasSelected) {
					mapOverlays.add(itemizedoverlaySelected);
					mc.setCenter(itemizedoverlaySelected.getCenter());
					mc.setZoom(mapView.getMaxZoomLevel() - 3);
				} else {
					// -1 in either saved coordinate counts as no saved view.
					if (c.getMapLat() != -1 && c.getMapLon() != -1) {
						mc.setZoom(c.getMapZoomLevel());
						mc.animateTo(new GeoPoint(c.getMapLat(), c.getMapLon()));
					} else {
						// The zoom fits the box's span in microdegrees, and the centre is its
						// midpoint. Latitudes 54600000 and 54700000 give a span of 100000 and a
						// centre of 54650000.
						mc.zoomToSpan(maxLat - minLat,
								maxLon - minLon);
						mc.animateTo(new GeoPoint((maxLat + minLat) / 2,
								(maxLon + minLon) / 2));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			}});
			return -1L;
		}

		protected void onPostExecute(Long result) {
			dialog.dismiss();
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	public void showLocation(View view) {
		switch (view.getId()) {
		case R.id.showLocation:
			showLocationLocal();
			break;
		}
	}

	/**
	 * Pans to the monitor's last known location and does nothing when there is none. It uses mc,
	 * which is set only in onResume.
	 */
	public void showLocationLocal() {
		Location l = ProximityMonitor.getInstance().getLastKnownLocation();
		if (l != null) {
			mc.animateTo(new GeoPoint((int) (l.getLatitude() * 1E6),
					(int) (l.getLongitude() * 1E6)));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MenuManager.handleMenu(item, this);
		return true;
	}
}

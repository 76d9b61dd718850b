/*
 * Shows the tour's waypoints as markers on a Google map and keeps the last map view in the stored
 * settings. onCreate reads the Config row through DBAdapter, writing a default one when none
 * exists, and builds the map with a my-location layer. Each onResume picks up the waypoint list
 * held in RunTimeMemory, registers with ProximityMonitor and runs LocalImageLoader, which shows a
 * spinner while markers are rebuilt on the UI thread. onPause and onDestroy write the map centre
 * and zoom back into that Config, and the next load restores them unless the stored latitude or
 * longitude is -1.
 */
package com.zenteto.donegal;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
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
import java.util.Collections;
import java.util.List;

public class Map extends MapActivity {
	private MapController mc;

	/**
	 * Replaced in onResume by the same list object held in RunTimeMemory, not a copy, so the
	 * loader reads whatever that shared list holds.
	 */
	private ArrayList<Waypoint> listWaypoint=new ArrayList<Waypoint>();

	CustomMapView mapView=null;
	/**
	 * Set to this in onCreate and passed to the overlays, the proximity monitor and the menu
	 * handler.
	 */
	Map _instance;
	/**
	 * Created in the loader's onPreExecute and dismissed in its onPostExecute.
	 */
	private ProgressDialog dialog;
	private MyLocationOverlay myLocOverlay;

	/**
	 * Settings row loaded in onCreate; onPause and onDestroy update it, so it must be set before
	 * either runs.
	 */
	private Config c;
	/**
	 * Opened and closed around each read or write rather than held open.
	 */
	private DBAdapter dba;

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
		// No stored settings yet, so a default row is written and later updateSetting calls have a
		// row to change.
		if (c == null) {
			c = new Config(0, false, true, true, -1, -1, -1);
			dba.newSetting(c);
		}
		dba.close();


		this.setContentView(R.layout.map);
		_instance = this;

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


		mapView = (CustomMapView) findViewById(R.id.mapView);
		myLocOverlay = new MyLocationOverlay(this, mapView);
		mapView.getOverlays().add(myLocOverlay);
		myLocOverlay.enableMyLocation();
		mapView.setSatellite(false);

		mc=mapView.getController();
		mc.setZoom(14);
		mapView.setBuiltInZoomControls(true);

		myLocOverlay.enableMyLocation();
	}


	@Override
	protected void onResume() {
		super.onResume();
		listWaypoint=RunTimeMemory.listWaypoints;
		ProximityMonitor.getInstance().setCurrentActivity(_instance);
		myLocOverlay.enableMyLocation();
		new LocalImageLoader().execute();

		
	}




	@Override
	protected void onPause() {
		// The centre is stored in microdegrees, the GeoPoint unit, so it can be passed straight
		// back to GeoPoint on the next load.
		c.setMapLat(mapView.getMapCenter().getLatitudeE6());
		c.setMapLon(mapView.getMapCenter().getLongitudeE6());
		c.setMapZoomLevel(mapView.getZoomLevel());


		dba.open();
		dba.updateSetting(c);
		dba.close();
		myLocOverlay.disableMyLocation();

		super.onPause();
	}




	@Override
	protected void onDestroy() {
		// Saved again here as well as in onPause.
		c.setMapLat(mapView.getMapCenter().getLatitudeE6());
		c.setMapLon(mapView.getMapCenter().getLongitudeE6());
		c.setMapZoomLevel(mapView.getZoomLevel());
		dba.open();
		dba.updateSetting(c);
		dba.close();
		finish();
		super.onDestroy();
	}




	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}



	public void showLocation(View v) {

		switch (v.getId()) {
		case R.id.showLocation:
			showLocationLocal();
			break;
		}
	}

	/**
	 * Converts degrees to microdegrees with truncating casts, so 54.95 becomes 54950000; does
	 * nothing until the monitor has a fix.
	 */
	public void showLocationLocal(){


		Location loc = ProximityMonitor.getInstance().getLastKnownLocation();
		if (loc != null)
			mc.animateTo(new GeoPoint((int) (loc.getLatitude() * 1E6),
					(int) (loc.getLongitude() * 1E6)));

	}



	@Override
	public boolean onCreateOptionsMenu(android.view.Menu  menu) {
		MenuInflater inflater= getMenuInflater();
		inflater.inflate(R.menu.menu_map, menu);
		return true;
	}

	/**
	 * Every item goes to MenuManager, and the event is always reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		MenuManager.handleMenu(item, _instance);

		return true;
	}

	private class LocalImageLoader extends	AsyncTask<List<Waypoint>, Integer, Long> {

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(Map.this);
			dialog.setCancelable(false);
			dialog.setMessage("Loading Map Locations...");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.show();
			super.onPreExecute();

		}

		@Override
		protected Long doInBackground(List<Waypoint>... arrayLists) {
			// The map's view, controller and overlays belong to the UI thread, so the work is posted
			// there; onPostExecute is posted after it.
			runOnUiThread(new Runnable() { public void run() {
			try {
				showLocationLocal();
				// With a null or empty list only the jump to the current location happens; markers
				// and the stored view are left as they are.
				if (listWaypoint != null && listWaypoint.size() != 0) {

					List<Overlay> mapOverlays = mapView.getOverlays();
					// Markers of an earlier resume are dropped; only the my-location layer stays.
					mapOverlays.retainAll(Collections.singleton(myLocOverlay));

					Drawable drawable = _instance.getResources()
							.getDrawable(R.drawable.bubble);
					Drawable drawableSelected = _instance.getResources()
							.getDrawable(R.drawable.bubble_green);

					MapItemizedOverlay itemizedoverlay = new MapItemizedOverlay(drawable, _instance);
					MapItemizedOverlay itemizedoverlaySelected = new MapItemizedOverlay(drawableSelected, _instance);

					int LatSpan = 0;
					int LonSpan = 0;
					// Bounds start at the first waypoint; floor rounds toward negative infinity,
					// so a longitude of -7.0000005 becomes -7000001.
					int LatMin = (int) (Math.floor(listWaypoint.get(0).getLat() * 1e6));
					int LonMin = (int) (Math.floor(listWaypoint.get(0).getLon() * 1e6));
					int LatMax = (int) (Math.floor(listWaypoint.get(0).getLat() * 1e6));
					int LonMax = (int) (Math.floor(listWaypoint.get(0).getLon() * 1e6));
					boolean hasSelected=false;

					int lat=0;
					int lon=0;

					for (int j = 0; j < listWaypoint.size(); j++) {
						if (LatMin > (int) (Math.floor(listWaypoint.get(j).getLat() * 1e6)))
							LatMin = (int) (Math.floor(listWaypoint.get(j).getLat() * 1e6));
						if (LonMin > (int) (Math.floor(listWaypoint.get(j).getLon() * 1e6)))
							LonMin = (int) (Math.floor(listWaypoint.get(j).getLon() * 1e6));

						if (LatMax < (int) (Math.floor(listWaypoint.get(j).getLat() * 1e6)))
							LatMax = (int) (Math.floor(listWaypoint.get(j).getLat() * 1e6));
						if (LonMax < (int) (Math.floor(listWaypoint.get(j).getLon() * 1e6)))
							LonMax = (int) (Math.floor(listWaypoint.get(j).getLon() * 1e6));
						
						// Selected waypoints get the green bubble in their own overlay; the rest
						// share the plain one.
						if(listWaypoint.get(j).getSelected()){
							lat = (int) (Math.floor(listWaypoint.get(j).getLat() * 1e6));
							lon = (int) (Math.floor(listWaypoint.get(j).getLon() * 1e6));
							hasSelected=true;
							itemizedoverlaySelected.addOverlay(new MapOverlayItem(
									new GeoPoint(lat, lon),
									listWaypoint.get(j).getTitle(),
									listWaypoint.get(j).getTitle(), listWaypoint.get(j)));

							
						}//if close
						else{
						 lat = (int) (Math.floor(listWaypoint.get(j).getLat() * 1e6));
						 lon = (int) (Math.floor(listWaypoint.get(j).getLon() * 1e6));
						 itemizedoverlay.addOverlay(new MapOverlayItem(
								new GeoPoint(lat, lon),
								listWaypoint.get(j).getTitle(),
								listWaypoint.get(j).getTitle(), listWaypoint.get(j)));
						}

					}
					mapOverlays.add(itemizedoverlay);
					// The selected overlay is added after the plain one, and only when it holds at
					// least one item.
					if(hasSelected)
					mapOverlays.add(itemizedoverlaySelected);

					// No saved view, so all markers are fitted: for latitudes 54.9 and 55.1 the
					// span is 200000 and the centre 55000000, and zooming out one level afterwards
					// leaves a margin without going below level 1.
					if(c.getMapLat()==-1 || c.getMapLon()==-1){
						LatSpan = LatMax - LatMin;
						LonSpan = LonMax - LonMin;

						mc.zoomToSpan(LatSpan, LonSpan);


						if(mapView.getZoomLevel()>1)
							mc.setZoom(mapView.getZoomLevel()-1);

						mc.animateTo(new GeoPoint((LatMax  + LatMin) / 2,
								(LonMax + LonMin) / 2));

					}
					else{
					// Otherwise the view saved by onPause or onDestroy is restored.
					mc.setZoom(c.getMapZoomLevel());
					mc.animateTo(new GeoPoint(c.getMapLat(),c.getMapLon()));
					}

				}
			} catch (Exception e) {
				// Errors are only logged; the spinner is still dismissed in onPostExecute.
				e.printStackTrace();
			}
			}});
			// The result is not used by onPostExecute.
			return -1L;

		}

		@Override
		protected void onPostExecute(Long result) {

			dialog.dismiss();
		}

	}

}

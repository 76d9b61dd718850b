/*
 * Singleton that watches GPS fixes during a tour and opens a waypoint's detail screen when the
 * user is near the waypoint and heading the right way. useContext must be called before
 * startMonitorTour, which copies the waypoints and registers a fresh listener. Each fix runs
 * onLocationChanged, which tests waypoints in list order and acts only on the first match.
 * endMonitorTour clears the list and unregisters the listener, and isMonitoring is true only while
 * a list is loaded and a listener is registered.
 */
package com.zenteto.donegal.monitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.zenteto.donegal.MapItemDetail;
import com.zenteto.donegal.PopupDialog;
import com.zenteto.donegal.media.Streaming;
import com.zenteto.donegal.model.RunTimeMemory;
import com.zenteto.donegal.model.Tour;
import com.zenteto.donegal.model.Waypoint;
import com.zenteto.service.BackgroundService;

import java.util.ArrayList;
import java.util.List;

public class ProximityMonitor {
	/**
	 * Created lazily by getInstance; every caller shares this one instance, along with its
	 * context, listener and waypoint list.
	 */
	private static ProximityMonitor _instance;
	private static final String TAG = "ProximityMonitor";
	private List<Waypoint> locations;
	private Context context;
	private LocationListener mlocListener;
	private LocationManager locationManager;
	private static Streaming streaming = Streaming.getInstance();
	private Activity currentActivity;
	/**
	 * Bearing of the latest fix, in degrees, compared against each waypoint's magvar.
	 */
	private double heading;

	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}

	public void useContext(Context c) {
		context = c;
	}

	private ProximityMonitor() {
	}

	public void startMonitorTour(List<Waypoint> waypoints, Tour tour) {
		// A null or empty list does nothing, so any tour already being monitored keeps running.
		if (waypoints != null && !waypoints.isEmpty()) {
			if (locations == null) {
				locations = new ArrayList<Waypoint>();
			}
			// The entries are copied into a separate list, so later adds or removes on the
			// caller's list don't change what is monitored.
			locations.clear();
			locations.addAll(waypoints);

			startUpdateLocation();
		}
	}

	public void endMonitorTour() {
		if (locations != null) {
			locations.clear();
		}
		stoppingLocationListener();
	}

	public boolean isMonitoring() {
		boolean isMonitoring = false;
		if (locations != null && !locations.isEmpty()
				&& mlocListener != null) {
			isMonitoring = true;
		}
		return isMonitoring;
	}

	public static ProximityMonitor getInstance() {
		if (_instance == null) {
			_instance = new ProximityMonitor();
		}
		return _instance;
	}

	private void startUpdateLocation() {

		// Uses the context from useContext; that context must have been set before a tour is
		// started.
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		try {
			// remove update listener
			if (mlocListener != null) {
				locationManager.removeUpdates(mlocListener);
				mlocListener = null;
			}
			mlocListener = new MyLocationListener();
			// re-register update listener
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0,
					0, mlocListener);
		} catch (Exception ex) {
			// Not registered, so isMonitoring reports false.
			mlocListener = null;
		}
	}

	private void stoppingLocationListener() {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		try {
			// remove update listener
			if (mlocListener != null) {
				locationManager.removeUpdates(mlocListener);
				mlocListener = null;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Looks the location service up through context, so no tour needs to have been started. It
	 * falls back to the network provider and can still return null.
	 */
	public Location getLastKnownLocation() {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null)
			location = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		return location;
	}

	private class MyLocationListener implements LocationListener {

		public void onLocationChanged(Location location) {
			Log.d(TAG, "onLocationChanged:" + location.getLatitude() + " "
					+ location.getLongitude() + "bearing:"
					+ location.getBearing());
			heading = location.getBearing();
			
			synchronized (this) {
				if (locations != null && locations.size() > 0) {
					for (Waypoint w : locations) {
						
						Log.d(TAG, "Waypoint name: "+w.getTitle());
						Log.d(TAG, "Waypoint Lat, Lon: "+ w.getLat() + "," + w.getLon());
						Log.d(TAG, "magvar:"+ w.getMagvar());
						Log.d(TAG, "heading: "+ heading);
						Log.d(TAG, "Math.abs(heading - w.getMagvar()): "+ (Math.abs(heading - w.getMagvar())));
						Log.d(TAG, "(360 - heading): "+ (360 - heading));
						
						// trigger when heading matches magvar (within 22.5 degrees round the circle), the waypoint is in range
						// and its media may still be played
						if ((w.getMagvar() == -1 || Math
								.abs((heading - w.getMagvar() + 540) % 360 - 180) < 22.5 || (w.getMagvar() == 0) && (360-heading) < 22.5 )
								
								&& ((RunTimeMemory.proximity > 0 && w
										.distanceTo(location) < RunTimeMemory.proximity)
								|| (w.distanceTo(location) < w.getProximity()))
								&& (RunTimeMemory.mediaRepeat || !w
										.isMediaPlayed()) && !BackgroundService.isMonitoring) {

							// If this waypoint's detail screen is already showing (not finishing),
							// nothing is launched and no later waypoint is checked.
							if (currentActivity != null && !currentActivity.isFinishing()
									&& currentActivity instanceof MapItemDetail
									&& ((MapItemDetail) currentActivity)
											.getWaypoint().equals(w))
								break;
							// While audio is playing, only the popup is shown and the waypoint
							// stays unplayed, so the next fix can trigger it again.
							if (streaming.isPlaying()) {
								context.startActivity(new Intent(context,
										PopupDialog.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							} else {
								if (currentActivity != null) {
									// Closes the screen being tracked before the detail screen is
									// opened over it.
									currentActivity.finish();
								}
								Intent i1 = new Intent(context,
										MapItemDetail.class);
								i1.putExtra("key", w);
								i1.putExtra("playAudioNow", true);
								RunTimeMemory.tempImageData = null;
								i1.putExtra("sourceMap", true);
								// context is the application's, so the activity needs a new task
								i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(i1);
								// Once a waypoint is marked played, it can't trigger again unless
								// mediaRepeat is set.
								w.setMediaPlayed(true);
							}
							// At most one waypoint is handled per fix, so waypoints earlier in the
							// list take priority.
							break;
						}

					}
				}
			}
		}

		public void onProviderDisabled(String provider) {
			Log.d(TAG, "onProviderDisabled:" + provider);
		}

		public void onProviderEnabled(String provider) {
			Log.d(TAG, "onProviderEnabled:" + provider);

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(TAG, "onStatusChanged:" + provider + " i:" + status);
		}

	}

	/**
	 * Returns the live list, not a copy, so changes made through it change what is monitored.
	 */
	public List<Waypoint> getLocations() {
		return locations;
	}

}

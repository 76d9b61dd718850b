/*
 * Runs a started Android service that, when the stored config enables background mode, watches GPS
 * fixes against the waypoint list in RunTimeMemory and opens a trigger dialog for the first
 * waypoint in reach. startMonitor registers the location listener and a Timer running
 * BacgroundServiceCheck, and stopMonitor removes both. The static flags and the static instance
 * are shared with that timer task, which reads the start time and calls
 * showBackgroundTimeLimitWarning.
 */
package com.zenteto.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.zenteto.donegal.BackGroundServiceLimitTriggerDialog;
import com.zenteto.donegal.R;
import com.zenteto.donegal.ServiceTriggerDialog;
import com.zenteto.donegal.database.DBAdapter;
import com.zenteto.donegal.media.Streaming;
import com.zenteto.donegal.model.Config;
import com.zenteto.donegal.model.RunTimeMemory;
import com.zenteto.donegal.model.Waypoint;
import com.zenteto.thread.BacgroundServiceCheck;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

public class BackgroundService extends Service {
	/**
	 * Read by BacgroundServiceCheck, which cancels itself once this is false.
	 */
	public static boolean isMonitoring = false;
	public static boolean serviceRunning = false;
	private Timer timer;
	ArrayList<Waypoint> locations = new ArrayList<Waypoint>();
	BackGroundLocationListener mlocListener = null;
	public Date startTime;

	private double heading;
	private static final String TAG = "BackGroundService";
	private double proximity;
	private boolean repeatMedia;
	private static Streaming streaming = Streaming.getInstance();
	private Context context;
	/**
	 * Set in onStart and cleared in onDestroy, so getInstance returns null outside that span.
	 */
	private static BackgroundService instance;

	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
		serviceRunning = true;
		instance = this;
		Log.e("Service", "Starting the Service");
		startMonitor(RunTimeMemory.listWaypoints, this.getApplicationContext());
		startTime = new Date();
	}

	public Date getStartTime() {
		return startTime;
	}

	/**
	 * Restarts the window that the check task measures against the time limit.
	 */
	public void resetStartTime() {
		startTime = new Date();
	}

	public static BackgroundService getInstance() {
		return instance;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopped by the system or by stopService: GPS updates and the limit check end here too.
		stopMonitor(this.getApplicationContext());
		instance = null;
		serviceRunning = false;
		isMonitoring = false;
		startTime = null;
		Log.e("Service", "Stopped the Service");
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public void stopService() {
		isMonitoring = false;
		stopMonitor(this.getApplicationContext());
		stopSelf();
		startTime = null;
	}

	private void startMonitor(ArrayList<Waypoint> locations, Context context) {
		DBAdapter dba = new DBAdapter(context);
		dba.open();
		// get what ever config i have in
		Config aSetting = dba.currentSetting();
		// With background mode off, no listener or timer is created and isMonitoring is left
		// unchanged.
		if (aSetting.isBackGroundService()) {
			this.locations = locations;
			proximity = aSetting.getProximity();
			repeatMedia = aSetting.isMediaRepeat();
			this.context = context;
			LocationManager mlocManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			// On a repeated start, the old listener and timer are dropped so that only one of each
			// stays active; both are created together, so timer is non-null here.
			if (mlocListener != null){
				mlocManager.removeUpdates(mlocListener);
				timer.cancel();
			}
			mlocListener = new BackGroundLocationListener();
			mlocManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0,
					mlocListener);
			isMonitoring = true;
			timer = new Timer();
			// The resource gives both the first delay and the period in milliseconds, so a value
			// of 60000 would mean a first check after 60 s and then one every 60 s.
			timer.scheduleAtFixedRate(new BacgroundServiceCheck(), this
					.getResources().getInteger(
							R.integer.background_thread_frequency), this
					.getResources().getInteger(
							R.integer.background_thread_frequency));
		}
		dba.close();
	}

	private void stopMonitor(Context context) {
		LocationManager mlocManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (mlocListener != null) {
			mlocManager.removeUpdates(mlocListener);
			mlocListener = null;
		}
		isMonitoring = false;
		// If startMonitor never created a timer, cancel throws, the exception is caught, and timer
		// stays null.
		try {
			timer.cancel();
		} catch (Exception ex) {
			timer = null;
		}
	}

	/**
	 * Uses the context saved by startMonitor; this is called from the timer thread.
	 */
	public void showBackgroundTimeLimitWarning() {
		Intent ii = new Intent(context, BackGroundServiceLimitTriggerDialog.class);
		ii.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(ii);
	}

	/**
	 * Location Listener whenever GPS returns a new location this method would
	 * check if the proximity set is met take action accordingly
	 */
	private class BackGroundLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {
			Log.d(TAG, "onLocationChanged:" + loc.getLatitude() + " "
					+ loc.getLongitude() + "bearing:" + loc.getBearing());
			heading = loc.getBearing();
			synchronized (this) {
				if (locations != null && locations.size() > 0) {
					for (Waypoint location : locations) {
						Log.d(TAG, "magvar:" + location.getMagvar());
						// check if for the given heading, source is visible or
						// not
						// The difference is taken round the circle, so 355 and 10 are 15 apart.
						if ((location.getMagvar() == -1 || Math.abs((heading
								- location.getMagvar() + 540) % 360 - 180) < 22.5)
								|| (location.getMagvar() == 0 && (360 - heading
										) < 22.5)) {
							// Either test is enough: the global proximity when it is positive, or
							// the waypoint's own proximity.
							if ((proximity > 0 && location.distanceTo(loc) < proximity)
									|| (location.distanceTo(loc) < location
											.getProximity())) {
								// Without repeat, a played waypoint is skipped.
								if (repeatMedia || !location.isMediaPlayed()) {
									// While a stream plays, no dialog opens, but the return still
									// ends the scan for this fix.
									if (!streaming.isPlaying()) {
										Intent ii = new Intent(context,
												ServiceTriggerDialog.class);
										// The matched waypoint is stored before the dialog
										// activity starts.
										RunTimeMemory.triggeredWayPoint = location;
										ii.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										context.startActivity(ii);
									}
									return;
								}
							}
						}
					}
				}
			}
		}

		@Override
		public void onStatusChanged(String s, int i, Bundle b) {
		}

		@Override
		public void onProviderDisabled(String s) {
		}

		@Override
		public void onProviderEnabled(String s) {
		}

	}
}

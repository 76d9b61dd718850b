package com.zenteto.donegal;

import android.app.Application;

import com.zenteto.donegal.monitor.ProximityMonitor;

/**
 * Application subclass. It hands the application context to ProximityMonitor, which looks up the
 * location service through it.
 */
public class Geotour extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ProximityMonitor.getInstance().useContext(getApplicationContext());
	}
}

/*
 * Splash activity that either rebuilds the app's tour data or just waits, then opens MainActivity.
 * onCreate compares the stored version name with the installed one and reads a first-run flag. If
 * either calls for setup, TourLoadTask clears the tours directory and database, unpacks the
 * bundled archive, and loads tours and their GPX waypoints into the database. Otherwise DelayTask
 * only waits. Both tasks end in gotoNextScreen.
 */
package com.zenteto.donegal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.zenteto.donegal.common.Utility;
import com.zenteto.donegal.database.DBAdapter;
import com.zenteto.donegal.model.Config;
import com.zenteto.donegal.model.Tour;
import com.zenteto.donegal.model.Waypoint;
import com.zenteto.donegal.xmlhandler.WaypointHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SplashScreen extends Activity {

	// desc->the constant tag for this class
	private static final String TAG = SplashScreen.class.getSimpleName();

	SharedPreferences prefs = null;

	public ProgressDialog dialog;

	// Thestatic string constants
	private static final String PREFS_APP_VERSION = "version_name";

	private static final String PREFS_APP = "AppPrefs";

	Boolean firstRun;

	SharedPreferences appPreferences = null;

	String currentVersion;

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		// remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.splash);

		dba = new DBAdapter(this);

		prefs = getSharedPreferences(getClass().getSimpleName(),
				Context.MODE_PRIVATE);

		appPreferences = getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE);

		try {
			// Get current application version name
			currentVersion = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;

		} catch (PackageManager.NameNotFoundException e) {

			Log.w("onCreate", e.getMessage());

		}

		// versionFlag starts true and is cleared only on an exact match. For example, a stored
		// "1.0" against an installed "1.1", or no stored value at all, leaves it true and setup
		// runs.
		version = appPreferences.getString(PREFS_APP_VERSION, null);

		// check application version
		if (version != null && version.equals(currentVersion)) {

			// if same application version then simple launch the application
			// (not first)
			versionFlag = false;

		}

		// get preferences
		firstRun = prefs.getBoolean("firstRun", true);

		// If first run or new version then initialise application setup else
		// simple start execution
		if (firstRun || versionFlag) {

			// perform application initialisation creating database structure and
			// necessary details
			new TourLoadTask().execute((Void) null);

		} else {

			new DelayTask().execute((Void) null);

		}

	}

	// TouchEvent on splash activity
	@Override
	public boolean onTouchEvent(MotionEvent evt) {

		// A touch wakes any thread waiting on mSplashThread's monitor, and the event is always
		// reported as handled.
		if (evt.getAction() == MotionEvent.ACTION_DOWN && mSplashThread != null) {

			synchronized (mSplashThread) {

				mSplashThread.notifyAll();

			}

		}

		return true;

	}

	// app start
	public void gotoNextScreen() {

		// start menu activity
		// declare intent and novigate application class for activity
		Intent intent = new Intent();

		// The splash activity finishes after starting MainActivity, so pressing back there does
		// not return to it.
		intent.setClass(getBaseContext(), MainActivity.class);

		startActivity(intent);

		// finish splash activity
		finish();

	}

	// desc -> Thread and timer
	private Thread mSplashThread;

	// desc -> the version based on shared Pref
	String version;

	// desc -> database adapter object
	private DBAdapter dba;

	// desc -> checks for version
	boolean versionFlag = true;

	/**
	 * Runs the first-run or upgrade setup off the UI thread, showing a progress dialog until
	 * onPostExecute.
	 */
	private class TourLoadTask extends AsyncTask<Void, Void, String> {

		protected void onPreExecute() {

			dialog = new ProgressDialog(SplashScreen.this);

			dialog.setMessage("Please wait while tour information is loaded for the first time");

			dialog.show();

		}

		@Override
		protected String doInBackground(Void... param) {

			try {

				// the put an boolean as flag to indication (not first run)
				String fName = "tourlist.json";

				String file = null;

				String jsonPath = Utility.rootDir() + fName;

				// preference Editor
				SharedPreferences.Editor ed = prefs.edit();

				// put boolean
				ed.putBoolean("firstRun", false);

				// save the edited shared preferences
				ed.commit();

				// preference Editor
				ed = appPreferences.edit();

				// put string
				ed.putString(PREFS_APP_VERSION, currentVersion);

				// save the edited shared preferences
				ed.commit();

				// extract the bundled tours archive
				InputStream is = getAssets().open("Tours.zip");

				// Every "/Tours" is removed from the root path, giving its parent; a root of
				// /x/Tours/ becomes /x/. The archive is unpacked there, so it must recreate the
				// root directory along with tourlist.json.
				file = Utility.rootDir().replaceAll("/Tours", "");

				Utility.deleteDirBeforeUpload(file);

				// The old directory and database are removed first, so tours and rows from an
				// earlier install do not survive next to the unpacked data.
				getApplicationContext().deleteDatabase(DBAdapter.DATABASE_NAME);

				Utility.unzip(is, file);

				StringBuilder text = new StringBuilder();

				String NL = System.getProperty("line.separator");

				Scanner scanner = new Scanner(new FileInputStream(jsonPath));

				try {

					while (scanner.hasNextLine()) {
						text.append(scanner.nextLine() + NL);
					}

				} finally {

					scanner.close();

				}

				// The file must hold a JSON array at top level. A parse error goes to the
				// JSONException catch, and no tours are inserted.
				JSONArray tours = new JSONArray(text.toString());

				dba.open();

				// The default settings row is inserted once, before the tours.
				Config setting = new Config(0, false, true, true, -1, -1, -1);

				dba.newSetting(setting);

				for (int i = 0; i < tours.length(); i++) {

					Tour t = new Tour();

					t.setName(getJson(tours, i, "name"));

					t.setAuthor(getJson(tours, i, "createdby"));

					t.setCategory(getJson(tours, i, "category"));

					t.setDesc(getJson(tours, i, "description"));

					t.setIntroAudio(getJson(tours, i, "introaudio"));

					t.setIntroImage(getJson(tours, i, "introimage"));

					t.setLink(getJson(tours, i, "downloadurl"));

					t.setLocation(getJson(tours, i, "location"));

					t.setMediaType(getJson(tours, i, "mediatype"));

					t.setMediaURL(getJson(tours, i, "mediaurl"));

					// The integer fields use getInt, so a missing or non-numeric value throws and
					// ends the loop. The text fields go through getJson and become null instead.
					t.setNumLocations(tours.getJSONObject(i).getInt(
							"numlocations"));

					t.setNumViews(tours.getJSONObject(i).getInt("numviews"));

					t.setPrice(getJson(tours, i, "price"));

					t.setPurchaseURL(getJson(tours, i, "purchaseurl"));

					t.setTourId(tours.getJSONObject(i).getInt("id"));

					t.setType(getJson(tours, i, "type"));

					t.setTime(getJson(tours, i, "dateupdated"));

					// The tour is marked loaded because its waypoints come from the bundled GPX
					// file below, not from a download.
					t.setWaypointsLoaded(true);

					dba.insertTour(t);

					// The GPX file sits at <root>/<id>/<id>.gpx; tour 7 reads root + "/7/7.gpx". A
					// tour without that file is stored with no waypoints.
					String gpxPath = Utility.rootDir() + "/" + t.getTourId()
							+ "/" + t.getTourId() + ".gpx";

					File f = new File(gpxPath);

					if (f.exists()) {

						InputStream in = new FileInputStream(f);

						ArrayList<Waypoint> waypoints = read(in);
						in.close();

						for (Waypoint w : waypoints) {

							// Each waypoint is linked to its tour before it is inserted, so the
							// database row can refer to that tour.
							w.setTour(t);

							dba.insertWaypoint(w);

						}

					}

				}

				dba.close();

			}

			catch (IOException e) {

				e.printStackTrace();

			}

			catch (JSONException e) {

				e.printStackTrace();

			}

			return null;

		}

		@Override
		protected void onPostExecute(String result) {

			// Runs on the UI thread whether or not the background work succeeded, so the app
			// always moves on to MainActivity.
			if (dialog != null && dialog.isShowing()) {

				dialog.dismiss();
				dialog = null;
			}

			gotoNextScreen();

		}

		private String getJson(JSONArray ar, int index, String name)
				throws JSONException {

			// isNull is true for both an absent key and a JSON null, so both give Java null rather
			// than the text "null".
			return (ar.getJSONObject(index).isNull(name) ? null : ar
					.getJSONObject(index).getString(name));

		}

		// Parse the waypoints of a GPX stream
		private ArrayList<Waypoint> read(InputStream in) {

			// Namespace-aware SAX parsing with WaypointHandler collecting the waypoints.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);

			SAXParser sp;

			XMLReader xr;

			WaypointHandler handler = null;

			try {

				sp = spf.newSAXParser();

				xr = sp.getXMLReader();

				// do not resolve external entities
				try {

					// If the reader rejects these features, the error is only logged and the parse
					// goes ahead.
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);

					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				} catch (SAXException e) {

					e.printStackTrace();

				}

				handler = new WaypointHandler();

				xr.setContentHandler(handler);

				xr.parse(new InputSource(in));

			} catch (ParserConfigurationException e) {

				e.printStackTrace();

			} catch (SAXException e) {

				e.printStackTrace();

			} catch (IOException e) {

				e.printStackTrace();

			} catch (Exception e) {

				e.printStackTrace();

			}

			// Returns whatever the handler collected, which may be only part of the file if the
			// parse stopped early.
			return handler.getWaypoints();

		}

	}

	/**
	 * Holds the splash screen for a fixed time on later launches, when no setup is needed.
	 */
	private class DelayTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {

			try {

				// 3000 ms, slept on the background thread so the UI thread stays responsive.
				Thread.sleep(3000);

			} catch (InterruptedException e) {

				e.printStackTrace();

			}

			return null;

		}

		@Override
		protected void onPostExecute(String result) {
			gotoNextScreen();
			super.onPostExecute(result);
		}

	}

}

package com.zenteto.donegal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.function.BooleanSupplier;

import toursserver.ToursServer;

/**
 * Test helper: what a user and the phone do between two checks of a test.
 */
final class Phone {
	private Phone() {
	}

	/** Runs the tours server stand-in around each test. */
	static final class Server extends ExternalResource {
		ToursServer server;

		@Override
		protected void before() throws Exception {
			server = ToursServer.start();
		}

		@Override
		protected void after() {
			server.stop();
		}
	}

	/** Runs the main looper (and so AsyncTask results) until the condition holds. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** The next activity that the app started, waiting for background work to start it. */
	static Intent nextStarted() throws InterruptedException {
		Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The first launch from SplashScreen: the bundled tours are loaded, MainActivity is next. */
	static Intent firstLaunch() throws InterruptedException {
		Robolectric.buildActivity(SplashScreen.class).setup();
		return nextStarted();
	}

	/** MainActivity's Tours tab. */
	static MyTour myTours(ActivityController<MainActivity> main) {
		main.newIntent(new Intent("mytours"));
		shadowOf(Looper.getMainLooper()).idle();
		return (MyTour) main.get().getCurrentActivity();
	}

	/** Taps a row of My Tours and opens the tour detail that it starts. */
	static MyTourDetail openTour(MyTour myTours, int position) throws InterruptedException {
		ListView list = myTours.getListView();
		list.performItemClick(list.getChildAt(position), position, position);
		Intent detail = nextStarted();
		assertEquals(MyTourDetail.class.getName(), detail.getComponent().getClassName());
		return open(MyTourDetail.class, detail);
	}

	/** From the first launch: the first tour of My Tours, its Locations, a tap on one of them. */
	static MapItemDetail openLocation(int position) throws InterruptedException {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, firstLaunch()).setup();
		openTour(myTours(main), 0).findViewById(R.id.location_button).performClick();
		MyTour_ListLocation locations = open(MyTour_ListLocation.class, nextStarted());
		idleUntil(() -> locations.getListAdapter() != null);
		locations.getListView().performItemClick(null, position, position);
		Intent detail = nextStarted();
		assertEquals(MapItemDetail.class.getName(), detail.getComponent().getClassName());
		return open(MapItemDetail.class, detail);
	}

	/** A GPS fix, delivered to the listeners of the app's location manager. */
	static void fix(double lat, double lon, float bearing) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setBearing(bearing);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}
}

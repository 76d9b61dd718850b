/*
 * Robolectric tests for the first run and the main screens, driven through the Phone helper. They
 * check that the bundled tours reach disk and the database on the first launch, and that a later
 * launch only forwards to MainActivity. They check that unzipping refuses an entry that climbs out
 * of its target folder. They also check that MainActivity builds three tabs and switches them on
 * new intents, and that each home button starts the expected screen.
 */
package com.zenteto.donegal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenteto.donegal.common.Utility;
import com.zenteto.donegal.database.DBAdapter;
import com.zenteto.donegal.model.RunTimeMemory;
import com.zenteto.donegal.model.Tour;
import com.zenteto.donegal.model.Waypoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** First launch, the main tabs and the home screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

	@Test
	public void firstLaunchLoadsTheBundledToursOnceThenOpensMain() throws Exception {
		// The Intent the first launch ends with; its component must be MainActivity.
		Intent next = Phone.firstLaunch();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(new File(Utility.rootDir() + "tourlist.json").exists());

		DBAdapter dba = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		ArrayList<Tour> tours = dba.getAllTours();
		// The bundled data holds two tours of four waypoints each; the other test classes rely on
		// these same tours and ids.
		assertEquals(2, tours.size());
		Tour glenveagh = dba.getTour(1);
		assertEquals("Glenveagh Castle and Gardens", glenveagh.getName());
		ArrayList<Waypoint> waypoints = dba.getAllLocations(glenveagh);
		assertEquals(4, waypoints.size());
		assertEquals("Glenveagh Castle", waypoints.get(0).getTitle());
		assertEquals(55.0375, waypoints.get(0).getLat(), 1e-9);
		// An absent category reads back as "", matching Waypoint's null-to-empty setters.
		assertEquals("", waypoints.get(3).getCategory());
		assertEquals(4, dba.getAllLocations(new Tour(2)).size());
		// a waypoint read back is equal to the stored one, whatever object holds it
		assertEquals(waypoints.get(1), dba.getWaypoint(102));
		assertTrue(dba.currentSetting().isDownloadMedia());
		// Before any map has saved its place the stored latitude is -1; MapTest checks that a
		// paused map overwrites it.
		assertEquals(-1, dba.currentSetting().getMapLat());
		// Deleting tour 2 lets the second launch prove it does not reload the bundle, because one
		// tour must remain.
		Utility.deleteATour(dba, 2);

		// a second launch of the same version only waits, then opens MainActivity
		Robolectric.buildActivity(SplashScreen.class).setup();
		assertEquals(MainActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());
		dba.open();
		assertEquals(1, dba.getAllTours().size());
		dba.close();
	}

	@Test
	public void unzipSkipsEntriesOutsideTheTarget() throws Exception {
		File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "unzip/");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Builds an in-memory zip holding one entry that climbs out of the target through ".." and
		// one normal entry, each one byte long.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String name : new String[] { "../outside.txt", "Tours/1/1.gpx" }) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(1);
			}
		}
		Utility.unzip(new ByteArrayInputStream(bytes.toByteArray()), target.getPath() + "/");
		assertTrue(new File(target, "Tours/1/1.gpx").exists());
		// The escaping entry would land in the target's parent folder; it must be absent while the
		// normal entry is written.
		assertFalse(new File(target.getParentFile(), "outside.txt").exists());
	}

	@Test
	public void mainShowsTheTabsAndSwitchesThemOnNewIntents() throws Exception {
		Intent next = Phone.firstLaunch();
		// Both flags are cleared first, so the later check proves that MainActivity's own setup
		// sets them to true.
		RunTimeMemory.downloadMedia = false;
		RunTimeMemory.backGroundService = false;
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		TabHost tabs = main.get().getTabHost();
		assertEquals(3, tabs.getTabWidget().getTabCount());
		String[] titles = { "Home", "Search", "Tours" };
		for (int i = 0; i < 3; i++) {
			TextView title = tabs.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
			assertEquals(titles[i], title.getText().toString());
		}
		// Tab 0 hosts GeoTourMain, so the home screen is the current activity right after setup.
		assertTrue(main.get().getCurrentActivity() instanceof GeoTourMain);
		assertTrue(RunTimeMemory.downloadMedia && RunTimeMemory.backGroundService);

		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class), 0);
		// singleTask is what sends the home buttons' Intents to the existing MainActivity through
		// onNewIntent instead of creating a new instance.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);

		main.newIntent(new Intent("search"));
		assertTrue(main.get().getCurrentActivity() instanceof Search);
		main.newIntent(new Intent("mytours"));
		assertTrue(main.get().getCurrentActivity() instanceof MyTour);
		// "start" returns to the first tab.
		main.newIntent(new Intent("start"));
		assertEquals(0, tabs.getCurrentTab());
		// An Intent with the EXIT extra set to true makes MainActivity finish itself.
		main.newIntent(new Intent().putExtra("EXIT", true));
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void homeButtonsOpenTheirScreens() throws Exception {
		MainActivity main = Phone.open(MainActivity.class, Phone.firstLaunch());
		GeoTourMain home = (GeoTourMain) main.getCurrentActivity();
		View search = home.findViewById(R.id.search_button);
		View rss = home.findViewById(R.id.btnRssFeed);
		// The expected visibility is read from the same resources, so the check holds whichever
		// way the flags are configured.
		assertEquals(home.getResources().getBoolean(R.bool.customAppSearchButton), search.getVisibility() == View.VISIBLE);
		assertEquals(home.getResources().getBoolean(R.bool.customAppRSSButton), rss.getVisibility() == View.VISIBLE);

		// performClick runs the listener even on a GONE view, so these clicks work whatever the
		// visibility flags say.
		search.performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals("search", next.getAction());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		home.findViewById(R.id.mytour_button).performClick();
		assertEquals("mytours", shadowOf(home).getNextStartedActivity().getAction());
		home.findViewById(R.id.btnFav).performClick();
		assertEquals(MyFav.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		rss.performClick();
		assertEquals(RssFeedActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Each click started exactly one activity: after four reads the queue is empty.
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}

/*
 * Covers the My Tours list, a tour's detail screen and its locations list. Each test reaches these
 * from the first-launch state, where two tours are already stored. Tours are deleted and added,
 * and each test checks the result in the database, the tours' folders under Utility.rootDir() and
 * the ProximityMonitor singleton. A private helper adds a third tour with media download switched
 * off. The tests that use it check how its waypoints are later loaded from a GPX file in the
 * tour's folder, or not taken when that file is cut short.
 */
package com.zenteto.donegal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenteto.donegal.common.Utility;
import com.zenteto.donegal.database.DBAdapter;
import com.zenteto.donegal.model.Config;
import com.zenteto.donegal.model.RunTimeMemory;
import com.zenteto.donegal.model.Tour;
import com.zenteto.donegal.model.Waypoint;
import com.zenteto.donegal.monitor.ProximityMonitor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

/** My Tours, a tour's detail and its locations. */
@RunWith(RobolectricTestRunner.class)
public class MyToursTest {
	/**
	 * Starts the tours server around each test, since search, add and image fetches talk to it.
	 */
	@Rule
	public final Phone.Server tours = new Phone.Server();
	private ActivityController<MainActivity> main;

	@Before
	public void launch() throws Exception {
		// Builds MainActivity from the intent that the first launch started. The helpers switch
		// between its tabs by sending it new intents.
		main = Robolectric.buildActivity(MainActivity.class, Phone.firstLaunch()).setup();
	}

	@Test
	public void myToursListsTheStoredToursAndDeletesOne() throws Exception {
		MyTour myTours = Phone.myTours(main);
		ListView list = myTours.getListView();
		// getChildCount counts the rows laid out, so this expects exactly the two tours present
		// after the first launch.
		assertEquals(2, list.getChildCount());
		assertEquals("Glenveagh Castle and Gardens", ((TextView) list.getChildAt(0).findViewById(R.id.label)).getText().toString());
		// the intro images are fetched and kept in the tours' folders
		Phone.idleUntil(() -> new File(Utility.rootDir() + "1/intro.png").exists()
				&& new File(Utility.rootDir() + "2/intro.png").exists());

		// The first item of the row's context menu deletes the tour. The checks below expect its
		// row, its locations and its folder all gone, and the list shrunk to one entry.
		list.showContextMenuForChild(list.getChildAt(1));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		DBAdapter dba = new DBAdapter(myTours).open();
		assertNull(dba.getTour(2));
		assertTrue(dba.getAllLocations(new Tour(2)).isEmpty());
		dba.close();
		assertFalse(new File(Utility.rootDir() + "2").exists());
		assertEquals(1, list.getAdapter().getCount());

		MyTourDetail detail = Phone.openTour(myTours, 0);
		assertEquals("Glenveagh Castle and Gardens", ((TextView) detail.findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void tourDetailMonitorsItsWaypointsAndOpensTheMapAndLocations() throws Exception {
		MyTourDetail detail = Phone.openTour(Phone.myTours(main), 0);
		assertEquals("Heritage", ((TextView) detail.findViewById(R.id.category)).getText().toString());
		// Opening a tour's detail is expected to start proximity monitoring over all four of its
		// waypoints.
		assertTrue(ProximityMonitor.getInstance().isMonitoring());
		assertEquals(4, ProximityMonitor.getInstance().getLocations().size());

		detail.findViewById(R.id.viewMap_button).performClick();
		assertEquals(Map.class.getName(), Phone.nextStarted().getComponent().getClassName());
		// The map screen reads the waypoints from RunTimeMemory.listWaypoints, which the button is
		// expected to fill before starting it.
		assertEquals(4, RunTimeMemory.listWaypoints.size());

		detail.findViewById(R.id.location_button).performClick();
		Intent locations = Phone.nextStarted();
		assertEquals(MyTour_ListLocation.class.getName(), locations.getComponent().getClassName());
		// The locations screen gets the waypoints as a serializable ArrayList under the key "key".
		assertEquals(4, ((ArrayList<?>) locations.getSerializableExtra("key")).size());
	}

	/** With Download media off, searches for Slieve League and adds it (only its row is stored). */
	private void addSlieveLeagueWithoutMedia() throws Exception {
		// The setting is written to the database before the search starts, so the add reads it
		// with media download turned off.
		DBAdapter dba = new DBAdapter(main.get()).open();
		Config setting = dba.currentSetting();
		setting.setDownloadMedia(false);
		dba.updateSetting(setting);
		dba.close();
		// A "search" intent switches MainActivity's current tab to Search.
		main.newIntent(new Intent("search"));
		Search search = (Search) main.get().getCurrentActivity();
		((EditText) search.findViewById(R.id.keyword)).setText("slieve");
		search.findViewById(R.id.search_button).performClick();
		// The search button is enabled again only once the search has finished, so the first
		// result row exists before the tap.
		Phone.idleUntil(search.findViewById(R.id.search_button)::isEnabled);
		search.getListView().performItemClick(null, 0, 0);
		SearchDetail add = Phone.open(SearchDetail.class, Phone.nextStarted());
		add.findViewById(R.id.add_button).performClick();
		// A successful add is expected to start a "mytours" intent.
		assertEquals("mytours", Phone.nextStarted().getAction());
	}

	@Test
	public void myToursShownBeforeAnAddListsTheAddedTour() throws Exception {
		MyTour myTours = Phone.myTours(main);
		assertEquals(2, myTours.getListView().getCount());
		addSlieveLeagueWithoutMedia();
		// Showing My Tours again returns the same MyTour instance, and its list must now also hold
		// the tour added in the meantime.
		assertEquals(myTours, Phone.myTours(main));
		assertEquals(3, myTours.getListView().getCount());
	}

	@Test
	public void aTourAddedWithoutMediaGetsItsWaypointsFromItsGpxAndIsMonitored() throws Exception {
		// The added tour gets id 4. Opening it must fetch its GPX into folder 4, store its three
		// waypoints, set the loaded flag and put those waypoints under monitoring, starting with
		// 401.
		addSlieveLeagueWithoutMedia();
		MyTour myTours = Phone.myTours(main);
		assertEquals(3, myTours.getListView().getChildCount());
		Phone.openTour(myTours, 2);
		DBAdapter dba = new DBAdapter(main.get()).open();
		Phone.idleUntil(() -> dba.getAllLocations(new Tour(4)).size() == 3);
		assertTrue(dba.getTour(4).getWaypointsLoaded());
		dba.close();
		assertTrue(new File(Utility.rootDir() + "4/4.gpx").exists());
		assertTrue(ProximityMonitor.getInstance().isMonitoring());
		assertEquals(401, ProximityMonitor.getInstance().getLocations().get(0).getWaypointId());
	}

	@Test
	public void aTourWithoutDescriptionOpensAndItsTruncatedGpxIsNotTaken() throws Exception {
		addSlieveLeagueWithoutMedia();
		DBAdapter dba = new DBAdapter(main.get()).open();
		Tour slieve = dba.getTour(4);
		// A null description must show as empty text in the row rather than fail.
		slieve.setDesc(null);
		dba.updateTour(slieve);
		new File(Utility.rootDir() + "4").mkdirs();
		// The GPX written here stops in the middle of an attribute, so it cannot be parsed as a
		// whole.
		try (FileWriter gpx = new FileWriter(Utility.rootDir() + "4/4.gpx")) {
			gpx.write("<gpx><wpt lat=\"54.634\" lon=\"-8.6843\"><name>Bunglass Viewpoint</name></wpt><wpt lat=");
		}
		MyTour myTours = Phone.myTours(main);
		assertEquals("", ((TextView) myTours.getListView().getChildAt(2).findViewById(R.id.labelDesc)).getText().toString());
		Phone.openTour(myTours, 2);
		Dialog loading = ShadowDialog.getLatestDialog();
		// The loading dialog closing marks the end of the load. No waypoint from the cut-off file
		// may be stored, and the tour must stay marked as not loaded.
		Phone.idleUntil(() -> !loading.isShowing());
		assertTrue(dba.getAllLocations(slieve).isEmpty());
		assertFalse(dba.getTour(4).getWaypointsLoaded());
		dba.close();
	}

	@Test
	public void locationsAreFilteredByCategoryAndOpenTheirDetail() throws Exception {
		MyTourDetail detail = Phone.openTour(Phone.myTours(main), 0);
		detail.findViewById(R.id.location_button).performClick();
		MyTour_ListLocation locations = Phone.open(MyTour_ListLocation.class, Phone.nextStarted());
		Spinner categories = (Spinner) locations.findViewById(R.id.SpinnerSorting);
		// The spinner lists "All Categories" first, then the waypoints' categories, including
		// "None".
		String[] expected = { "All Categories", "Heritage", "Nature", "None" };
		assertEquals(expected.length, categories.getCount());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], categories.getItemAtPosition(i));
		}
		Phone.idleUntil(() -> locations.getListAdapter() != null && locations.getListAdapter().getCount() == 4);

		// Position 2 keeps only the two waypoints filed under that category, and position 3 only
		// the Visitor Centre. Position 0 restores all four.
		categories.setSelection(2);
		Phone.idleUntil(() -> locations.getListAdapter().getCount() == 2);
		assertEquals("Castle Gardens", ((Waypoint) locations.getListAdapter().getItem(0)).getTitle());
		categories.setSelection(3);
		Phone.idleUntil(() -> locations.getListAdapter().getCount() == 1);
		assertEquals("Visitor Centre", ((Waypoint) locations.getListAdapter().getItem(0)).getTitle());
		categories.setSelection(0);
		Phone.idleUntil(() -> locations.getListAdapter().getCount() == 4);

		// Cleared first, so the non-null check after the tap shows that opening a location filled
		// it.
		RunTimeMemory.tempImageData = null;
		locations.getListView().performItemClick(null, 0, 0);
		Intent item = Phone.nextStarted();
		assertEquals(MapItemDetail.class.getName(), item.getComponent().getClassName());
		assertEquals(101, ((Waypoint) item.getSerializableExtra("key")).getWaypointId());
		assertNotNull(RunTimeMemory.tempImageData);
	}
}

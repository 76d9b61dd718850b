/*
 * Robolectric tests for MapItemDetail, the favourites list and ImageViewer, with the Phone.Server
 * rule active for each test. They cover the texts the detail shows and the favourite star's round
 * trip through the database. They cover the directions button without a location fix and then with
 * one. They also cover the map button's two targets, chosen by the sourceMap extra, the image
 * handoff through RunTimeMemory.tempImageData, and listing and opening a starred location.
 */
package com.zenteto.donegal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenteto.donegal.database.DBAdapter;
import com.zenteto.donegal.model.RunTimeMemory;
import com.zenteto.donegal.model.Waypoint;
import com.zenteto.service.BackgroundService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A location's detail, favourites and the image viewer. */
@RunWith(RobolectricTestRunner.class)
public class LocationDetailTest {
	@Rule
	public final Phone.Server tours = new Phone.Server();

	/**
	 * Reads a TextView's text by id; a view of another type gives a ClassCastException.
	 */
	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void detailShowsTheLocationAndItsStarStoresAFavourite() throws Exception {
		// Index 0 is Glenveagh Castle, whose waypoint id is 101, as the favourite check below
		// shows.
		MapItemDetail detail = Phone.openLocation(0);
		assertEquals("Glenveagh Castle", text(detail, R.id.name));
		assertTrue(text(detail, R.id.desc).contains("Scottish baronial style"));
		String contact = text(detail, R.id.contactInfo);
		assertTrue(contact.contains("Address: Glenveagh National Park"));
		assertTrue(contact.contains("Phone: +353 74 913 7090"));
		assertTrue(contact.contains("URL: http://www.glenveaghnationalpark.ie/"));

		ImageView star = (ImageView) detail.findViewById(R.id.favoriteView);
		// getCreatedFromResId tells which drawable the star shows, so each click is checked both
		// on screen and in the database.
		assertEquals(R.drawable.star_inactive, shadowOf(star.getDrawable()).getCreatedFromResId());
		star.performClick();
		assertEquals(R.drawable.star_active, shadowOf(star.getDrawable()).getCreatedFromResId());
		DBAdapter dba = new DBAdapter(detail).open();
		assertTrue(dba.getfavById(101));
		dba.close();
		// A second click toggles the favourite off again, both in the image and in the stored row.
		star.performClick();
		assertEquals(R.drawable.star_inactive, shadowOf(star.getDrawable()).getCreatedFromResId());
		dba.open();
		assertFalse(dba.getfavById(101));
		dba.close();
	}

	@Test
	public void getDirectionsNeedsALocationAndStartsTheBackgroundService() throws Exception {
		MapItemDetail detail = Phone.openLocation(0);
		Button directions = (Button) detail.findViewById(R.id.getDirection);
		// With no location fix yet, the button shows an alert asking to enable location instead of
		// starting navigation.
		directions.performClick();
		assertEquals(detail.getString(R.string.enableLocation),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(54.95);
		here.setLongitude(-7.73);
		// simulateLocation gives the shadow LocationManager a fix that the detail screen then
		// reads as the current position.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(here);
		// With this flag on, getting directions must also start BackgroundService.
		RunTimeMemory.backGroundService = true;
		directions.performClick();
		Intent maps = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		// The fix goes in as saddr and the waypoint as daddr, each written as lat,lon: 54.95,-7.73
		// for the fix, then a destination beginning 55.03.
		assertTrue(maps.getDataString(), maps.getDataString().startsWith("http://maps.google.com/maps?saddr=54.95,-7.73&daddr=55.03"));
		assertEquals(BackgroundService.class.getName(), shadowOf(detail).getNextStartedService().getComponent().getClassName());
		assertTrue(RunTimeMemory.listWaypoints.get(0).getSelected());
	}

	@Test
	public void theMapButtonOpensViewMapWithThisLocationOrGoesBackToTheMap() throws Exception {
		MapItemDetail detail = Phone.openLocation(1);
		assertEquals(detail.getString(R.string.map_location), text(detail, R.id.map_locatoin_button));
		detail.findViewById(R.id.map_locatoin_button).performClick();
		assertEquals(ViewMap.class.getName(), Phone.nextStarted().getComponent().getClassName());
		assertTrue(detail.isFinishing());
		// Only the opened waypoint, 102, is marked selected before ViewMap starts.
		for (Waypoint w : RunTimeMemory.listWaypoints) {
			assertEquals(w.getWaypointId() == 102, w.getSelected());
		}

		// Imitates arriving from the map by setting sourceMap, as MapItemizedOverlay.onTap does.
		Intent fromMap = new Intent(detail, MapItemDetail.class).putExtra("key", RunTimeMemory.listWaypoints.get(1))
				.putExtra("sourceMap", true);
		MapItemDetail again = Phone.open(MapItemDetail.class, fromMap);
		assertEquals(again.getString(R.string.map_location_from_map), text(again, R.id.map_locatoin_button));
		again.findViewById(R.id.map_locatoin_button).performClick();
		assertEquals(Map.class.getName(), Phone.nextStarted().getComponent().getClassName());
		// Going back to Map clears the selection on every shared waypoint.
		for (Waypoint w : RunTimeMemory.listWaypoints) {
			assertFalse(w.getSelected());
		}
	}

	@Test
	public void theImageOpensTheViewerWhichCloses() throws Exception {
		MapItemDetail detail = Phone.openLocation(0);
		detail.findViewById(R.id.image).performClick();
		ImageViewer viewer = Phone.open(ImageViewer.class, Phone.nextStarted());
		// assertSame shows the viewer displays the very bitmap the detail left in tempImageData,
		// not a copy.
		assertSame(RunTimeMemory.tempImageData,
				((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.image)).getDrawable()).getBitmap());
		viewer.findViewById(R.id.closeView).performClick();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void favouritesListTheStarredLocations() throws Exception {
		MainActivity main = Phone.open(MainActivity.class, Phone.firstLaunch());
		main.getCurrentActivity().findViewById(R.id.btnFav).performClick();
		Intent favourites = Phone.nextStarted();
		Robolectric.buildActivity(MyFav.class, favourites).setup();
		// With nothing starred, MyFav only shows a toast.
		assertEquals(main.getString(R.string.noFavoritesLoaded), ShadowToast.getTextOfLatestToast());

		// Stars index 2, Lough Veagh, whose waypoint id is 103.
		Phone.openLocation(2).findViewById(R.id.favoriteView).performClick();
		MyFav myFav = Phone.open(MyFav.class, favourites);
		// The adapter appears only once the favourites have loaded, so the test waits for it
		// before reading rows.
		Phone.idleUntil(() -> myFav.getListAdapter() != null);
		assertEquals(1, myFav.getListAdapter().getCount());
		assertEquals("Lough Veagh", ((Waypoint) myFav.getListAdapter().getItem(0)).getTitle());
		myFav.getListView().performItemClick(null, 0, 0);
		Intent detail = Phone.nextStarted();
		// Tapping the row opens the detail with the waypoint as the "key" extra.
		assertEquals(103, ((Waypoint) detail.getSerializableExtra("key")).getWaypointId());
	}
}

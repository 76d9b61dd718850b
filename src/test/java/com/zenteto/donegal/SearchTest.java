/*
 * Exercises the Search tab against the tours server: global and nearby searches, paging, the
 * result detail screen, adding a free tour, buying a paid one, and playing the intro audio. Every
 * test starts from the first-launch state with Search as MainActivity's current tab. Searches run
 * in the background, so helpers wait until the search button is enabled again before reading
 * results. Storage is controlled through Phone.mountSdCard and ShadowStatFs, and the network
 * through the ConnectivityManager shadow. The media player is controlled through
 * ShadowMediaPlayer's static hooks.
 */
package com.zenteto.donegal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.zenteto.donegal.common.Utility;
import com.zenteto.donegal.database.DBAdapter;
import com.zenteto.donegal.media.Streaming;
import com.zenteto.donegal.model.Tour;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Search the tours server, a tour's details, Add and Buy. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * Starts the tours server around each test; every search and download goes to it.
	 */
	@Rule
	public final Phone.Server tours = new Phone.Server();
	/**
	 * The Search activity of the current test, set in launch before any test body runs.
	 */
	private Search search;

	@Before
	public void launch() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, Phone.firstLaunch()).setup();
		main.newIntent(new Intent("search"));
		search = (Search) main.get().getCurrentActivity();
	}

	private void searchFor(String keyword) throws InterruptedException {
		((EditText) search.findViewById(R.id.keyword)).setText(keyword);
		Button button = (Button) search.findViewById(R.id.search_button);
		button.performClick();
		// Waits for the button to be enabled again, which marks the end of the background search.
		Phone.idleUntil(button::isEnabled);
	}

	private Tour result(int position) {
		// Result rows are Tour objects taken straight from the list adapter.
		return (Tour) search.getListAdapter().getItem(position);
	}

	/**
	 * Message of the most recent alert dialog; each test calls it right after the action that
	 * shows the alert.
	 */
	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Searches for the keyword, taps the first result and opens the detail screen it starts. */
	private SearchDetail openDetail(String keyword) throws InterruptedException {
		searchFor(keyword);
		ListView list = search.getListView();
		// Passes a row view built by the adapter rather than null, then opens the SearchDetail
		// that the tap starts.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent detail = Phone.nextStarted();
		assertEquals(SearchDetail.class.getName(), detail.getComponent().getClassName());
		return Phone.open(SearchDetail.class, detail);
	}

	@Test
	public void globalSearchListsPagesWithThumbnailsAndLogsTheView() throws Exception {
		searchFor("donegal");
		// The first page holds two results, each with an intro thumbnail. The more control is
		// visible while further pages exist.
		assertEquals(2, search.getListAdapter().getCount());
		assertEquals("Glenveagh Castle and Gardens", result(0).getName());
		assertNotNull(result(0).getTempIntro());
		View more = search.findViewById(R.id.moreResults);
		assertEquals(View.VISIBLE, more.getVisibility());

		more.performClick();
		Phone.idleUntil(search.findViewById(R.id.search_button)::isEnabled);
		assertEquals("Tory Island", result(0).getName());
		assertEquals("Slieve League Cliffs", result(1).getName());
		// The second page is the last one, so the more control is hidden.
		assertEquals(View.INVISIBLE, more.getVisibility());

		SearchDetail detail = openDetail("tory");
		// Opening the detail is expected to report a view to the server. The test waits until the
		// server's view count for tour 3 reaches the value it expects.
		Phone.idleUntil(() -> tours.server.numViews(3) == 41);
		assertEquals("Tory Island", detail.<android.widget.TextView>findViewById(R.id.name).getText().toString());
	}

	@Test
	public void aSearchWithNoMatchEmptiesTheListAndHidesMore() throws Exception {
		searchFor("heritage");
		assertEquals(2, search.getListView().getCount());
		// A search with no match must show the toast, empty the previous results and hide the more
		// control.
		searchFor("kerry");
		assertEquals("No Results ", ShadowToast.getTextOfLatestToast());
		assertEquals(0, search.getListView().getCount());
		assertEquals(View.INVISIBLE, search.findViewById(R.id.moreResults).getVisibility());
	}

	@Test
	public void enterInTheKeywordFieldSearchesOnce() throws Exception {
		EditText keyword = (EditText) search.findViewById(R.id.keyword);
		keyword.setText("heritage");
		// Enter arrives as a down and an up event. Only one search may start, so once the search
		// dialog closes, no dialog may still be showing.
		search.onEditListener.onEditorAction(keyword, EditorInfo.IME_NULL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		search.onEditListener.onEditorAction(keyword, EditorInfo.IME_NULL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		Dialog searching = ShadowDialog.getLatestDialog();
		Phone.idleUntil(() -> !searching.isShowing());
		assertEquals(2, search.getListView().getCount());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void searchNeedsAKeywordANetworkAndForNearbyALocation() throws Exception {
		// An empty keyword is refused in a global search, while "kerry" is a valid keyword that
		// simply finds nothing.
		searchFor("");
		assertEquals(search.getString(R.string.enterKeywordForGlobalSearch), latestMessage());
		searchFor("kerry");
		assertEquals("No Results ", ShadowToast.getTextOfLatestToast());

		((RadioGroup) search.findViewById(R.id.types)).check(R.id.nearby);
		searchFor("");
		assertEquals(search.getString(R.string.enableLocation), latestMessage());

		Location teelin = new Location(LocationManager.GPS_PROVIDER);
		teelin.setLatitude(54.64);
		teelin.setLongitude(-8.64);
		// Once a fix exists, an empty keyword is accepted for a nearby search. The test expects
		// Slieve League, whose waypoints lie near this fix, ahead of Glenveagh.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(teelin);
		searchFor("");
		assertEquals("Slieve League Cliffs", result(0).getName());
		assertEquals("Glenveagh Castle and Gardens", result(1).getName());

		// With no active network the message appears right after the click, so no waiting is
		// needed.
		shadowOf((ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		search.findViewById(R.id.search_button).performClick();
		assertEquals(search.getString(R.string.networkProblem), latestMessage());
	}

	@Test
	public void addingAFreeTourDownloadsItsMediaAndOpensMyTours() throws Exception {
		// Mounts storage with free space so that the add downloads the media.
		Phone.mountSdCard();
		SearchDetail detail = openDetail("slieve");
		Button add = (Button) detail.findViewById(R.id.add_button);
		assertEquals(detail.getString(R.string.addToMyTour), add.getText().toString());

		add.performClick();
		Intent next = Phone.nextStarted();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("mytours", next.getAction());
		DBAdapter dba = new DBAdapter(detail).open();
		assertEquals("Slieve League Cliffs", dba.getTour(4).getName());
		dba.close();
		String dir = Utility.rootDir() + "4/";
		// The intro files, each waypoint's media and the __local marker must all be written into
		// folder 4, which makes Utility.isLocal true.
		for (String file : new String[] { "intro.png", "intro.wav", "401/photo.png", "401/audio.wav", "403/photo.png", "__local" }) {
			assertTrue(file, new File(dir + file).exists());
		}
		assertTrue(Utility.isLocal(new Tour(4)));
	}

	@Test
	public void addingWithoutAnSdCardAsksForOne() throws Exception {
		SearchDetail detail = openDetail("slieve");
		detail.findViewById(R.id.add_button).performClick();
		// Without mounted storage the add is refused and no row is written.
		assertEquals(detail.getString(R.string.sdCardRequired), latestMessage());
		DBAdapter dba = new DBAdapter(detail).open();
		assertNull(dba.getTour(4));
		dba.close();
	}

	@Test
	public void aPaidTourIsBoughtAndASavedOneCanNotBeAddedAgain() throws Exception {
		SearchDetail paid = openDetail("tory");
		Button buy = (Button) paid.findViewById(R.id.add_button);
		// A paid tour's button shows its price and opens the server's purchase page instead of
		// storing the tour.
		assertEquals("Buy Now ($4.99) ", buy.getText().toString());
		buy.performClick();
		Intent purchase = shadowOf(paid).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, purchase.getAction());
		assertEquals("http://www.tours.example/GeoTours/buy.asp?tourId=3", purchase.getDataString());
		DBAdapter dba = new DBAdapter(paid).open();
		assertNull(dba.getTour(3));
		dba.close();

		SearchDetail saved = openDetail("glenveagh");
		// Glenveagh is already stored, so its button shows the already-saved text.
		assertEquals(saved.getString(R.string.alreadySaved),
				((Button) saved.findViewById(R.id.add_button)).getText().toString());
	}

	@Test
	public void aTourLargerThanTheFreeSpaceIsNotAdded() throws Exception {
		Phone.mountSdCard();
		// Overrides the stats just registered: 100 blocks in total, with 0 free and 0 available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
		SearchDetail detail = openDetail("slieve");
		detail.findViewById(R.id.add_button).performClick();
		Dialog downloading = ShadowDialog.getLatestDialog();
		// The download dialog closes once the space check fails. The same storage message is
		// shown, nothing is started and no tour row is written.
		Phone.idleUntil(() -> !downloading.isShowing());
		assertEquals(detail.getString(R.string.sdCardRequired), latestMessage());
		assertNull(shadowOf(detail).getNextStartedActivity());
		DBAdapter dba = new DBAdapter(detail).open();
		assertNull(dba.getTour(4));
		dba.close();
	}

	@Test
	public void introAudioPlaysAndStops() throws Exception {
		// A 5000 ms clip lets playback start. The create listener collects each player's shadow so
		// that its final state can be read.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		SearchDetail detail = openDetail("slieve");
		View stop = detail.findViewById(R.id.stop);
		assertFalse(stop.isEnabled());
		detail.findViewById(R.id.play_pause).performClick();
		assertTrue(Streaming.getInstance().isPlaying());
		assertTrue(stop.isEnabled());
		stop.performClick();
		assertFalse(Streaming.getInstance().isPlaying());
		// Stop disables itself again and releases the player, which leaves it in state END.
		assertFalse(stop.isEnabled());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	@Test
	public void introAudioThatFailedToLoadPlaysOnTheNextTap() throws Exception {
		SearchDetail detail = openDetail("slieve");
		View play = detail.findViewById(R.id.play_pause);
		// Makes loading the intro audio throw an IOException, so the first tap cannot start
		// playback.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://www.tours.example/GeoTours/tours/4/intro.wav"),
				new IOException("offline"));
		play.performClick();
		assertFalse(Streaming.getInstance().isPlaying());

		// Resetting clears the exception and also the media info provider, so the provider is set
		// again before the second tap. The second tap must then load the audio again and play it.
		ShadowMediaPlayer.resetStaticState();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		play.performClick();
		assertTrue(Streaming.getInstance().isPlaying());
		detail.findViewById(R.id.stop).performClick();
	}
}

/*
 * Drives the options menu, the settings screen, the news feed and the video player from the
 * first-launch state. Menu taps go through the activity shadow, and what they start is read back
 * from its started-activity queue. Settings are checked twice: in the stored Config row, and in
 * the RunTimeMemory fields that the rest of the app reads. The last test shows that a proximity
 * trigger closes a playing video before opening the waypoint.
 */
package com.zenteto.donegal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.VideoView;

import com.zenteto.donegal.database.DBAdapter;
import com.zenteto.donegal.model.Config;
import com.zenteto.donegal.model.RunTimeMemory;
import com.zenteto.donegal.monitor.ProximityMonitor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The options menu, settings, news and video. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Runs the tours server around each test so that the first launch and the news feed can reach
	 * it.
	 */
	@Rule
	public final Phone.Server tours = new Phone.Server();

	/**
	 * Returns the next activity that this activity started, without waiting; it is null when the
	 * item only shows a dialog.
	 */
	private static Intent clickMenu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void theOptionsMenuOpensEachScreen() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, Phone.firstLaunch()).setup();
		Activity home = main.get().getCurrentActivity();
		assertEquals("start", clickMenu(home, R.id.menu_home).getAction());
		assertEquals("mytours", clickMenu(home, R.id.menu_mytours).getAction());
		assertEquals(Setting.class.getName(), clickMenu(home, R.id.menu_setting).getComponent().getClassName());
		// About starts no activity; its text appears in an alert instead.
		clickMenu(home, R.id.menu_about);
		assertEquals(home.getString(R.string.aboutText), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		Phone.openTour(Phone.myTours(main), 0);
		assertTrue(ProximityMonitor.getInstance().isMonitoring());
		// Quit is expected to start an intent with the EXIT extra and CLEAR_TOP, and to stop the
		// proximity monitoring that opening the tour began.
		Intent quit = clickMenu(home, R.id.menu_quit);
		assertTrue(quit.getBooleanExtra("EXIT", false));
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, quit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertFalse(ProximityMonitor.getInstance().isMonitoring());

		assertEquals("search", clickMenu(home, R.id.menu_search).getAction());
		// Choosing Search is expected to finish the home activity that the menu belongs to.
		assertTrue(home.isFinishing());
	}

	@Test
	public void settingsShowTheStoredValuesAndOkStoresTheEnteredOnes() throws Exception {
		MainActivity main = Phone.open(MainActivity.class, Phone.firstLaunch());
		Setting setting = Phone.open(Setting.class, clickMenu(main.getCurrentActivity(), R.id.menu_setting));
		EditText proximity = (EditText) setting.findViewById(R.id.proximity);
		CheckBox repeat = (CheckBox) setting.findViewById(R.id.mediaRepeat);
		CheckBox download = (CheckBox) setting.findViewById(R.id.downloadMedia);
		CheckBox background = (CheckBox) setting.findViewById(R.id.backgroundService);
		// The first-launch defaults: proximity 0.0, repeat off, download on, background service
		// on.
		assertEquals("0.0", proximity.getText().toString());
		assertFalse(repeat.isChecked());
		assertTrue(download.isChecked());
		assertTrue(background.isChecked());

		proximity.setText("25");
		// Each click flips its box, so repeat becomes on and background off, while download stays
		// on.
		repeat.performClick();
		background.performClick();
		setting.findViewById(R.id.Ok_button).performClick();
		assertTrue(setting.isFinishing());
		DBAdapter dba = new DBAdapter(setting).open();
		Config stored = dba.currentSetting();
		dba.close();
		assertEquals(25.0, stored.getProximity(), 0);
		assertTrue(stored.isMediaRepeat() && stored.isDownloadMedia());
		assertFalse(stored.isBackGroundService());
		assertEquals(25.0, RunTimeMemory.proximity, 0);
		assertTrue(RunTimeMemory.mediaRepeat && RunTimeMemory.downloadMedia);
		assertFalse(RunTimeMemory.backGroundService);

		Setting again = Phone.open(Setting.class, clickMenu(main.getCurrentActivity(), R.id.menu_setting));
		((EditText) again.findViewById(R.id.proximity)).setText("");
		again.findViewById(R.id.Ok_button).performClick();
		assertTrue(again.isFinishing());
		assertEquals(25.0, RunTimeMemory.proximity, 0);
	}

	@Test
	public void newsListsTheFeedAndATapOpensTheItem() throws Exception {
		MainActivity main = Phone.open(MainActivity.class, Phone.firstLaunch());
		main.getCurrentActivity().findViewById(R.id.btnRssFeed).performClick();
		RssFeedActivity news = Phone.open(RssFeedActivity.class, Phone.nextStarted());
		ListView list = (ListView) news.findViewById(R.id.listView1);
		// The feed is loaded in the background, so the test waits until the list has an adapter.
		Phone.idleUntil(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Tory Island tour now on sale", list.getAdapter().getItem(1).toString());
		// A tap opens the item's link with ACTION_VIEW.
		list.performItemClick(null, 1, 1);
		Intent item = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, item.getAction());
		assertEquals("http://www.tours.example/GeoTours/news/tory-island.html", item.getDataString());
	}

	@Test
	public void videoPlaysTheEscapedUrlOrSaysItCanNot() {
		Intent watch = new Intent().putExtra("videoURL", "http://www.tours.example/GeoTours/tours/1/101/castle tour.mp4");
		WatchVideo video = Phone.open(WatchVideo.class, watch);
		// The space in the file name must reach the VideoView escaped as %20.
		assertEquals("http://www.tours.example/GeoTours/tours/1/101/castle%20tour.mp4",
				shadowOf((VideoView) video.findViewById(R.id.surface_view)).getVideoPath());

		// A null URL must show the "Can't Play the Video" alert instead of playing.
		Phone.open(WatchVideo.class, new Intent().putExtra("videoURL", (String) null));
		assertEquals("Can't Play the Video", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void aTriggerWhileAVideoPlaysClosesTheVideo() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, Phone.firstLaunch()).setup();
		Phone.openTour(Phone.myTours(main), 0);
		WatchVideo video = Phone.open(WatchVideo.class,
				new Intent().putExtra("videoURL", "http://www.tours.example/GeoTours/tours/1/101/castle.mp4"));
		// This fix triggers waypoint 101 of the open tour. The playing video must finish before
		// the detail screen starts.
		Phone.fix(55.0375, -7.9445, 0);
		assertTrue(video.isFinishing());
		assertEquals(MapItemDetail.class.getName(), Phone.nextStarted().getComponent().getClassName());
	}
}

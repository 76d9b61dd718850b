/*
 * Feeds simulated GPS fixes to the app through Phone.fix and checks which screen, if any, each fix
 * starts. Each test first reaches a tour through the first-launch helpers in Phone, since a tour
 * must be open before its waypoints are watched. The foreground test covers distance, facing
 * direction and waypoints already played. The background test runs BackgroundService by hand. It
 * then drives its trigger dialog, its time-limit check and the continue and stop answers of the
 * limit dialog. It also checks that a stopped service no longer reacts to fixes.
 */
package com.zenteto.donegal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;

import com.zenteto.donegal.media.Streaming;
import com.zenteto.donegal.model.RunTimeMemory;
import com.zenteto.donegal.model.Waypoint;
import com.zenteto.service.BackgroundService;
import com.zenteto.thread.BacgroundServiceCheck;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Date;

/** The proximity trigger and background monitoring. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
	/**
	 * Starts the tours server before each test and stops it after, so every test sees the same
	 * tour data.
	 */
	@Rule
	public final Phone.Server tours = new Phone.Server();

	/**
	 * Reads the started-activity queue without waiting, unlike Phone.nextStarted. It returns null
	 * when nothing was started, which lets a test assert that a fix triggered nothing. Each call
	 * also removes the intent it returns from the queue.
	 */
	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void aFixNearAnUnplayedWaypointFacingItOpensAndPlaysIt() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, Phone.firstLaunch()).setup();
		Phone.openTour(Phone.myTours(main), 0);

		// A fix far from every waypoint of the open tour must start nothing.
		Phone.fix(54.9, -7.9, 0);
		assertNull(nextStarted());

		// This fix is expected to trigger waypoint 101, and the repeat at the same spot checks
		// that an already played waypoint is not opened a second time.
		Phone.fix(55.0375, -7.9445, 0);
		Intent trigger = nextStarted();
		assertEquals(MapItemDetail.class.getName(), trigger.getComponent().getClassName());
		assertEquals(101, ((Waypoint) trigger.getSerializableExtra("key")).getWaypointId());
		assertTrue(trigger.getBooleanExtra("playAudioNow", false));
		Phone.fix(55.0375, -7.9445, 0);
		assertNull(nextStarted());

		// Lough Veagh is seen looking east (magvar 90)
		Phone.fix(55.0441, -7.9371, 180);
		// A bearing of 180 is 90 degrees off the waypoint's facing direction of 90 and is ignored,
		// while 100, only 10 degrees off, triggers waypoint 103.
		assertNull(nextStarted());
		Phone.fix(55.0441, -7.9371, 100);
		assertEquals(103, ((Waypoint) nextStarted().getSerializableExtra("key")).getWaypointId());
		// the Visitor Centre is seen looking north (magvar 10), so also at 355 degrees
		Phone.fix(55.0504, -7.9359, 355);
		assertEquals(104, ((Waypoint) nextStarted().getSerializableExtra("key")).getWaypointId());

		// Makes the shadow player report a 5000 ms clip so playPause can start. With audio already
		// playing, the next trigger is expected to start PopupDialog instead of the detail screen.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		Streaming.getInstance().init("http://www.tours.example/GeoTours/tours/1/intro.wav", new ImageButton(main.get()));
		Streaming.getInstance().playPause();
		Phone.fix(55.0364, -7.9428, 0);
		assertEquals(PopupDialog.class.getName(), nextStarted().getComponent().getClassName());
		Streaming.getInstance().stop();
	}

	@Test
	public void aFixAtAWaypointWhoseDetailWasClosedOpensIt() throws Exception {
		// Opens the Visitor Centre detail, then closes it, so the following fix must open it again
		// even though it was visited.
		MapItemDetail visitorCentre = Phone.openLocation(3);
		assertEquals(104, visitorCentre.getWaypoint().getWaypointId());
		visitorCentre.onBackPressed();

		Phone.fix(55.0504, -7.9359, 0);
		Intent trigger = nextStarted();
		assertEquals(MapItemDetail.class.getName(), trigger.getComponent().getClassName());
		assertEquals(104, ((Waypoint) trigger.getSerializableExtra("key")).getWaypointId());
	}

	@Test
	public void backgroundMonitoringAsksAtAWaypointAndPastItsTimeLimit() throws Exception {
		MapItemDetail detail = Phone.openLocation(0);
		Phone.fix(54.95, -7.73, 0);
		// The direction tap is expected to start BackgroundService. The controller is built from
		// that same started-service intent so that the service runs the command the app sent.
		detail.findViewById(R.id.getDirection).performClick();
		ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class,
				shadowOf(detail).getNextStartedService()).create().startCommand(0, 1);
		assertTrue(BackgroundService.isMonitoring);
		// Removes the activity the direction tap started, so the next read sees only what the fix
		// starts.
		nextStarted();

		Phone.fix(55.0504, -7.9359, 355);
		Intent trigger = nextStarted();
		assertEquals(ServiceTriggerDialog.class.getName(), trigger.getComponent().getClassName());
		ServiceTriggerDialog dialog = Phone.open(ServiceTriggerDialog.class, trigger);
		dialog.findViewById(R.id.trigger_ok_button).performClick();
		Intent open = nextStarted();
		assertEquals(104, ((Waypoint) open.getSerializableExtra("key")).getWaypointId());
		assertTrue(RunTimeMemory.triggeredWayPoint.isMediaPlayed());

		// Moves the service start back by exactly the configured limit, whatever that resource
		// holds, so the check that follows finds the limit reached and starts the limit dialog.
		service.get().startTime = new Date(System.currentTimeMillis()
				- 1000L * detail.getResources().getInteger(R.integer.background_thread_limit_sec));
		new BacgroundServiceCheck().run();
		Intent limit = nextStarted();
		assertEquals(BackGroundServiceLimitTriggerDialog.class.getName(), limit.getComponent().getClassName());
		BackGroundServiceLimitTriggerDialog goOn = Phone.open(BackGroundServiceLimitTriggerDialog.class, limit);
		// The positive answer keeps monitoring. The test expects the service's start time to be
		// reset to now (within one minute) and the dialog to finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(goOn.isFinishing());
		assertTrue(System.currentTimeMillis() - service.get().getStartTime().getTime() < 60000);
		assertTrue(BackgroundService.isMonitoring);

		// Reopening the same limit intent shows a new alert; its negative answer must stop
		// monitoring and have the service stop itself.
		Phone.open(BackGroundServiceLimitTriggerDialog.class, limit);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(detail.getString(R.string.continueBackgroundServices), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(BackgroundService.isMonitoring);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		// stopped from outside: no fix reaches it any more
		Robolectric.buildService(BackgroundService.class, new Intent(detail, BackgroundService.class))
				.create().startCommand(0, 2).destroy();
		Phone.fix(55.0364, -7.9428, 0);
		assertNull(nextStarted());
	}
}

/*
 * Shows one tour waypoint: its title, a scaled thumbnail, HTML description, contact links, audio
 * play and stop buttons, and video, YouTube, directions and map buttons. onCreate binds the views
 * and shows the favourite star from the database, and onResume then calls initComponents, which
 * reads the waypoint from the intent's "key" extra. onResume also starts proximity monitoring for
 * the waypoint's tour if it is not running, honours a one-shot "playAudioNow" extra, and stops the
 * background service. The directions and map buttons reload every waypoint of the tour into
 * RunTimeMemory.listWaypoints, which the map screens and the background service read.
 */
package com.zenteto.donegal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenteto.donegal.common.Utility;
import com.zenteto.donegal.database.DBAdapter;
import com.zenteto.donegal.media.Streaming;
import com.zenteto.donegal.model.RunTimeMemory;
import com.zenteto.donegal.model.Tour;
import com.zenteto.donegal.model.Waypoint;
import com.zenteto.donegal.monitor.ProximityMonitor;
import com.zenteto.donegal.utils.Utils;
import com.zenteto.service.BackgroundService;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapItemDetail extends  Activity implements OnClickListener {
	/**
	 * Set in onCreate and set again from the intent in each initComponents call, so it always
	 * matches the "key" extra.
	 */
	public Waypoint aWaypoint;
	private static final String TAG = "MapItemDetail";
	public Waypoint getWaypoint() {
		return aWaypoint;
	}

	/**
	 * Static, so one player is shared by every instance of this screen and playback can outlive
	 * it; initComponents checks isPlaying to decide the stop button's state.
	 */
	private static Streaming streaming = Streaming.getInstance();
	/**
	 * Used by onCreate and the favourite star listener, which open and close it around each query;
	 * the click handler makes its own local adapter instead.
	 */
	DBAdapter dba;

	RelativeLayout desc_layout;
	RelativeLayout contactInfo_layout;
	ImageButton playBtn = null;
	ImageButton stopBtn = null;
	Button map_button;

	ImageView favoriteView;
	private List<Waypoint> allWaypoints;

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered before initComponents and the audio logic so the monitor reports to the
		// screen now in front.
		ProximityMonitor.getInstance().setCurrentActivity(this);
		// Runs on every resume, not only in onCreate, so the views are refilled after returning
		// from the video, image or settings screens; it relies on map_button, stopBtn and the
		// layouts bound in onCreate.
		initComponents();

		if (!ProximityMonitor.getInstance().isMonitoring()) {
			ProximityMonitor.getInstance().startMonitorTour(RunTimeMemory.listWaypoints,
					aWaypoint.getTour());
		}

		// A non-null path means the audio file is stored on the device.
		String localPath =  Utility.localLocationAudio(aWaypoint);
		if (localPath != null) {
			// getExtras() must not be null; callers have to start this screen with extras, or this
			// line throws.
			boolean playNow = getIntent().getExtras().getBoolean("playAudioNow");

			if (playNow) {
				// after user hit "Play now"
				getIntent().putExtra("playAudioNow", false);

				// When the waypoint has a video, "Play now" opens the video player with autoPlay
				// instead of playing the local audio.
				if (aWaypoint.getVideoURL() != null  && aWaypoint.getVideoURL().length() > 0) {
					Intent dialog = new Intent(MapItemDetail.this, WatchVideo.class);
					dialog.putExtra("autoPlay", true);
					dialog.putExtra("videoURL", aWaypoint.getVideoURL());
					startActivityForResult(dialog, 1);
				} else {
					streaming.init(localPath, stopBtn);
					streaming.playIfNotPlaying();
				}
			}
		} else {
			// No local copy, so playback streams from the waypoint's remote audio URL.
			boolean playNow = getIntent().getExtras().getBoolean("playAudioNow");

			if (playNow) {
				// after user hit "Play now"
				String url = aWaypoint.getAudioURL();
				streaming.init(url, stopBtn);
				streaming.playIfNotPlaying();
				getIntent().putExtra("playAudioNow", false);
			}
		}
		// The background service is stopped whenever this screen is in front; the directions
		// button may start it again.
		if(BackgroundService.getInstance()!=null)
			BackgroundService.getInstance().stopService();

	}



	/**
	 * Prefers the local audio file and falls back to the remote URL, then toggles play or pause;
	 * any failure is only logged, so the buttons stay as they are.
	 */
	private void startStreamingAudio() {
		try {
			String locationUrl = Utility.localLocationAudio(aWaypoint);
			if (locationUrl == null) {
				locationUrl = aWaypoint.getAudioURL();
			}
			streaming.init(locationUrl, stopBtn);
			streaming.playPause();
		} catch (Exception e) {
			Log.e(TAG, "Error starting to stream audio.", e);
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_item_detail);

		// The waypoint must be passed as the "key" extra; without it the next line throws.
		aWaypoint = (Waypoint)getIntent().getExtras().get("key");

		int wptId = aWaypoint.getWaypointId();

		playBtn = (ImageButton) findViewById(R.id.play_pause);
		stopBtn = (ImageButton) findViewById(R.id.stop);


		desc_layout = (RelativeLayout) findViewById(R.id.relative_desc_location);
		contactInfo_layout= (RelativeLayout) findViewById(R.id.relative_contactInfo_location);


		Button direction = (Button) findViewById(R.id.getDirection);
		map_button = (Button) findViewById(R.id.map_locatoin_button);
		map_button.setOnClickListener(this);
		direction.setOnClickListener(this);

		favoriteView = (ImageView) findViewById(R.id.favoriteView);
		// DB_Start ....................................
		  dba = new DBAdapter(this);
		// Opened just for the star check and closed right after, so no connection stays open while
		// the screen is idle.
		dba.open();
		if (dba.getfavById(aWaypoint.getWaypointId())) {
			favoriteView.setImageResource(R.drawable.star_active);

		} else {
			favoriteView.setImageResource(R.drawable.star_inactive);

		}
		dba.close();

		// DB_end........................................

		favoriteView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Each tap toggles the favourite: a stored favourite is deleted, otherwise it is
				// added, and the star image changes only when the database reports a row count or
				// id above zero.
				dba.open();
				if (dba.getfavById(aWaypoint.getWaypointId())) {

					// The waypoint id is bound as the "_id" argument, so only that favourite row
					// is deleted.
					String[] whereArgs = new String[] {
							String.valueOf(aWaypoint.getWaypointId()) };

					long rowId = dba.deleteFavorites(
							"_id=?", whereArgs);
					if (rowId > 0) {

						favoriteView.setImageResource(R.drawable.star_inactive);

					}
				} else {

					long rowId = dba.favIdWavePoints(aWaypoint.getWaypointId());
					if (rowId > 0) {

						favoriteView.setImageResource(R.drawable.star_active);

					}
				}

				dba.close();

			}
		});
	}

	public void initComponents(){
		aWaypoint = (Waypoint)getIntent().getExtras().get("key");

		// getting data from intent.......................................
		if (getIntent().getExtras().getBoolean("sourceMap")) {
			// The button label also serves as state: onClick compares it with this string to
			// choose between Map and ViewMap.
			map_button.setText(getString(R.string.map_location_from_map));
			RunTimeMemory.backToMap = true;
		} else {
			map_button.setText(getString(R.string.map_location));
			RunTimeMemory.backToMap = false;
		}

		// Setup TextViews
		TextView name = (TextView)findViewById(R.id.name);
		name.setText(aWaypoint.getTitle());

		// load images listing screen.................
		if (aWaypoint.getImageURL() != null
				&& aWaypoint.getImageURL().length() > 0) {
			ImageView icon = (ImageView)findViewById(R.id.image);

			// Waypoints of a tour stored on the device load their image from a local file;
			// otherwise the bitmap left in RunTimeMemory.tempImageData is used, and nothing is
			// shown if it is null.
			if (Utility.isLocal(aWaypoint.getTour())) {
				Bitmap image = Utility.loadBitmapImageFromFile(Utility.localLocationImage(aWaypoint));
				if (image != null) {				// Get the width of the image
					int imgWidth = image.getWidth();
					//Get the height of the image
					int imgHeight = image.getHeight();
					// The image is fitted to a 120-pixel box: a portrait image keeps height 120
					// and takes its width from Utils.calculateHeight, while other images keep
					// width 120 and take their height from Utils.calculateWidth.
					int newWidth = 120;
					int newHeight = 120;
					if (imgWidth < imgHeight) {
						newWidth = Utils.calculateHeight(imgWidth, imgHeight);
					} else {
						newHeight= Utils.calculateWidth(imgWidth, imgHeight);
					}

					// declare the scale.
					float scaleWidth = ((float) newWidth) / imgWidth;
					// Each axis gets its own scale factor; for example, a 240 by 480 image has
					// scaleHeight = 120 / 480 = 0.25.
					float scaleHeight = ((float) newHeight) / imgHeight;
					// create the matrix object
					Matrix matrix = new Matrix();
					// resize the bitmap
					matrix.postScale(scaleWidth, scaleHeight);
					Bitmap resizedBitmap = Bitmap.createBitmap(image, 0, 0, imgWidth, imgHeight, matrix, true);
					BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
					icon.setImageDrawable(bmd);
					// URLs containing this icon file name get no tap-to-enlarge handler; other
					// images keep the unscaled bitmap for ImageViewer.
					if ((aWaypoint.getImageURL() != null)
							&& (!aWaypoint.getImageURL().contains("Geovative-Icon-iphone.png"))) {
						// adding onclick image to view big size image
						RunTimeMemory.tempImageData = image;
						icon.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent imageIntent = new Intent(
										MapItemDetail.this,
										ImageViewer.class);
								startActivity(imageIntent);
							}
						});
					}
				}
			} else {
				// Same scaling and tap-to-enlarge steps as the local branch, applied to the bitmap
				// held in memory.
				Bitmap image = RunTimeMemory.tempImageData;
				if (image != null) {				// Get the width of the image
					int imgWidth = image.getWidth();
					//Get the height of the image
					int imgHeight = image.getHeight();
					int newWidth = 120;
					int newHeight = 120;
					if (imgWidth < imgHeight) {
						newWidth = Utils.calculateHeight(imgWidth, imgHeight);
					} else {
						newHeight= Utils.calculateWidth(imgWidth, imgHeight);
					}

					// declare the scale.
					float scaleWidth = ((float) newWidth) / imgWidth;
					float scaleHeight = ((float) newHeight) / imgHeight;
					// create the matrix object
					Matrix matrix = new Matrix();
					// resize the bitmap
					matrix.postScale(scaleWidth, scaleHeight);
					Bitmap resizedBitmap = Bitmap.createBitmap(image, 0, 0, imgWidth, imgHeight, matrix, true);
					BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
					icon.setImageDrawable(bmd);
					if ((aWaypoint.getImageURL() != null)
							&& (!aWaypoint.getImageURL().contains("Geovative-Icon-iphone.png"))) {
						// adding onclick image to view big size image
						RunTimeMemory.tempImageData = image;
						icon.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent imageIntent = new Intent(
										MapItemDetail.this,
										ImageViewer.class);
								startActivity(imageIntent);
							}
						});
					}
				}
			}
		}



		TextView desc = (TextView)findViewById(R.id.desc);
		String description = aWaypoint.getDesc();

		if (description != null) {
			Spanned marked_up = Html.fromHtml(description);
			desc.setText(marked_up, TextView.BufferType.SPANNABLE);
			// LinkMovementMethod makes links in the HTML description clickable.
			desc.setMovementMethod(LinkMovementMethod.getInstance());
		}
		// The description block is hidden when the text is null, blank or "N/A", ignoring case.
		if (aWaypoint.getDesc() == null || aWaypoint.getDesc().trim().equalsIgnoreCase("") || aWaypoint.getDesc().trim().equalsIgnoreCase("N/A")) {
			desc_layout.setVisibility(View.GONE);
		}




		// Build the contact info as HTML
		TextView contactInfo = (TextView)findViewById(R.id.contactInfo);
		String contactInfoTxt = "";

		// trim() is called on each contact field, so the waypoint must return non-null strings for
		// address, phones, fax, email and URL.
		if (!aWaypoint.getAddress().trim().equalsIgnoreCase("")) {
			contactInfoTxt += "<b>Address: </b>" + aWaypoint.getAddress() + "<br/>";
		}

		if (!aWaypoint.getPhone1().trim().equalsIgnoreCase("")) {
			// Phone numbers become tel: links, and the email below becomes a mailto: link, so
			// tapping them opens the dialer or mail app through the movement method.
			contactInfoTxt += "<b>Phone: </b><a href=\"tel:" + aWaypoint.getPhone1() + "\">" + aWaypoint.getPhone1() + "</a><br/>";
		}

		if (!aWaypoint.getPhone2().trim().equalsIgnoreCase("")) {
			contactInfoTxt += "<b>Phone (alt): </b><a href=\"tel:" + aWaypoint.getPhone2() + "\">" + aWaypoint.getPhone2() + "</a><br/>";
		}

		if (!aWaypoint.getFax().trim().equalsIgnoreCase("")) {
			contactInfoTxt += "<b>Fax: </b>" + aWaypoint.getFax() + "<br/>";
		}

		if (!aWaypoint.getEmail().trim().equalsIgnoreCase("")) {
			contactInfoTxt += "<b>Email: </b><a href=\"mailto:" + aWaypoint.getEmail() + "\">" + aWaypoint.getEmail() + "</a><br/>";
		}

		if (!aWaypoint.getURL().trim().equalsIgnoreCase("")) {
			// guessUrl adds a scheme when the stored URL lacks one, so the link opens, while the
			// visible text stays as stored.
			contactInfoTxt += "<b>URL: </b><a href=\"" + URLUtil.guessUrl(aWaypoint.getURL()) + "\">" + aWaypoint.getURL() + "</a><br/>";
		}

		// An empty string means no contact field was filled in, so the whole contact block is
		// hidden.
		if(contactInfoTxt==null||contactInfoTxt.trim().equalsIgnoreCase(""))
			contactInfo_layout.setVisibility(View.GONE);
		else{

			// drop the trailing "<br/>"
			Spanned myString = Html.fromHtml(contactInfoTxt.substring(0, contactInfoTxt.length()-5));
			contactInfo.setText(myString, TextView.BufferType.SPANNABLE);
			contactInfo.setMovementMethod(LinkMovementMethod.getInstance());
		}

		// audio widget .........

		if(aWaypoint.getAudioURL()!=null && aWaypoint.getAudioURL().length()!=0){
			// The stop button is disabled and filtered only when nothing is playing; audio still
			// running from the shared player leaves it usable.
			if (!streaming.isPlaying()) {
				// Disable the stop button
				stopBtn.setEnabled(false);

				stopBtn.setColorFilter(0xa6a6a6a6);
			}

			// Play enables the stop button before starting, so a stop is always possible once
			// playback begins.
			playBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// Enable the stop button
					stopBtn.setEnabled(true);

					stopBtn.setColorFilter(null);

					startStreamingAudio();
				}
			});

			stopBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					streaming.stop();

					// Disable
					stopBtn.setEnabled(false);

					stopBtn.setColorFilter(0xa6a6a6a6);
				}
			});
		}
		else{
			// With no audio URL both buttons are hidden but still take up their layout space.
			playBtn.setVisibility(View.INVISIBLE);
			stopBtn.setVisibility(View.INVISIBLE);
		}

		Button btnVideo = (Button) findViewById(R.id.watchVideo);
		btnVideo.setOnClickListener(this);
		// The watch and YouTube buttons are shown only when their URL is non-empty, and are
		// otherwise removed from the layout.
		if (aWaypoint.getVideoURL() != null
				&& aWaypoint.getVideoURL().length() > 0) {
			btnVideo.setVisibility(View.VISIBLE);
		} else {
			btnVideo.setVisibility(View.GONE);
		}

		Button btnYoutube = (Button) findViewById(R.id.watchYoutube);
		btnYoutube.setOnClickListener(this);
		if (aWaypoint.getYouTubeURL() != null && aWaypoint.getYouTubeURL().length() > 0) {
			btnYoutube.setVisibility(View.VISIBLE);
		} else {
			btnYoutube.setVisibility(View.GONE);
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	//Implement onClick for this activity
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.watchVideo:
				Intent watchVideo = new Intent(MapItemDetail.this, WatchVideo.class);
				watchVideo.putExtra("videoURL", aWaypoint.getVideoURL());
				startActivity(watchVideo);
				break;

			case R.id.watchYoutube:
				// The YouTube URL is handed to whichever app handles ACTION_VIEW for it.
				Intent videoIntent = new Intent(  Intent.ACTION_VIEW,   Uri.parse(aWaypoint.getYouTubeURL()));
				startActivity(videoIntent);
				break;
			case R.id.getDirection:

				// Stored in shared memory so other components can reach this screen while the
				// directions app is in front.
				RunTimeMemory.currentActivity = MapItemDetail.this;

				String urlPattern = "http://maps.google.com/maps?saddr={0},{1}&daddr={2},{3}";

				// Directions need the monitor's last known position as the start point; without
				// one, a dialog offers the location settings.
				Location loc = ProximityMonitor.getInstance().getLastKnownLocation();
				if (loc != null) {
					// Locale.US formatting keeps a dot as the decimal separator, so the
					// coordinates read correctly in the URL whatever the device locale.
					Intent mintent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(MessageFormat.format(urlPattern,
							NumberFormat.getNumberInstance(Locale.US).format(loc.getLatitude()),
							NumberFormat.getNumberInstance(Locale.US).format(loc.getLongitude()),
							NumberFormat.getNumberInstance(Locale.US).format(aWaypoint.getLat()),
							NumberFormat.getNumberInstance(Locale.US).format(aWaypoint.getLon()))));
					startActivity(mintent);
					// Monitoring stops once the directions app opens; the background service
					// started below runs while the user navigates.
					ProximityMonitor.getInstance().endMonitorTour();

					Tour aTour=aWaypoint.getTour();
					ArrayList<Waypoint> sharedData =new ArrayList< Waypoint>();

					DBAdapter dba = new DBAdapter(MapItemDetail.this);

					try {

						dba.open();

						sharedData = dba.getAllLocations(aTour);

						// The current waypoint is marked as selected in the reloaded list, using
						// Waypoint.equals.
						for (Waypoint temp : sharedData) {
							if (temp.equals(aWaypoint)) {

								temp.setSelected(true);
							}
						}

					} catch (Exception e) {
					}finally{
						try {


							// Set in finally, so the list is published even when loading failed
							// and sharedData is still empty.
							RunTimeMemory.listWaypoints = sharedData;
							if (RunTimeMemory.backGroundService) {

								// A running service is stopped and started again so it picks up
								// the new waypoint list; it is started only when
								// RunTimeMemory.backGroundService is set.
								if(!BackgroundService.serviceRunning){
									startService(new Intent( MapItemDetail.this,   BackgroundService.class));
								}
								else {
									BackgroundService service=BackgroundService.getInstance();
									service.stopService();
									startService(new Intent( MapItemDetail.this,   BackgroundService.class));
								}
							}
							dba.close();
						} catch (Exception e) {
							Log.e("", e.getMessage());

						}
					}

				} else {
					new AlertDialog.Builder(MapItemDetail.this)
							.setMessage(R.string.enableLocation)
							.setPositiveButton("Enable",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int id) {

											Intent intent = new Intent(
													Settings.ACTION_LOCATION_SOURCE_SETTINGS);
											MapItemDetail.this
													.startActivity(intent);

										}
									}).setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int id) {
											dialog.cancel();

										}
									}).create().show();
				}
				break;

			case R.id.map_locatoin_button:

				Intent detail;
				boolean clickedOnBackToMap = false;
				// The label set in initComponents decides the target: the "from map" label returns
				// to Map, any other label opens ViewMap.
				if (map_button.getText().equals(
						getString(R.string.map_location_from_map))) {
					detail = new Intent(MapItemDetail.this, Map.class);
					clickedOnBackToMap = true;
				} else
					detail = new Intent(MapItemDetail.this, ViewMap.class);

				ArrayList<Waypoint> sharedData =new ArrayList< Waypoint>();
				Tour aTour=aWaypoint.getTour();
				DBAdapter dba = new DBAdapter(MapItemDetail.this);
				try {

					dba.open();
					sharedData = dba.getAllLocations(aTour);

					// When going back to the map, no waypoint is marked as selected.
					if (!clickedOnBackToMap) {
						for (Waypoint temp : sharedData) {
							if (temp.equals(aWaypoint)) {
								temp.setSelected(true);
							}
						}
					}

				} catch (Exception e) {
				}
				finally{
					try {
						dba.close();
					} catch (Exception e) {
					}
				}
				// Published even if loading failed, in which case the map screen gets an empty
				// list.
				RunTimeMemory.listWaypoints = sharedData;

				startActivity(detail);
				// This detail screen closes, so Back from the map does not return to it.
				finish();

				break;

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every menu item is handled by MenuManager, and true is always returned to mark the
		// selection as consumed.
		MenuManager.handleMenu(item, this);
		return true;
	}

}

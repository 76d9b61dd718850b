package com.zenteto.donegal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.zenteto.donegal.xmlhandler.WaypointHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Activity class to allow the user to view the details of a tour
 */
public class MyTourDetail extends Activity{
	private RelativeLayout desc_layout; 
	private Tour aTour;
	ImageButton playBtn = null, stopBtn = null;
	private ProgressDialog dialog;
	private ArrayList<Waypoint> listWaypoint = new ArrayList<Waypoint>();
	private DBAdapter dba;
	private Streaming streaming = Streaming.getInstance();
	private Bitmap currentImage = null;
	
	OnClickListener onViewMap = new OnClickListener() {
		public void onClick(View v) {
			pushMapView();
		}
	};
	
	OnClickListener onLocations = new OnClickListener() {
		public void onClick(View v) {
			pushListView();
		}		
	};
	
	/**
	 * Method to start streaming the audio associated with the tour
	 */
	private void startStreamingAudio() {
		try {
			String playingLocation = Utility.localAudio(aTour);
			if (playingLocation == null) {
				playingLocation = this.aTour.getIntroAudio();
			}
			this.streaming.init(playingLocation, stopBtn);
			this.streaming.playPause();
			
		} catch (Exception e) {
			Log.e(this.getClass().getName(), "Error starting to stream audio.", e);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	protected void onResume(){	
		System.out.println("RESUME");
		RunTimeMemory.tempImageData = currentImage;
		super.onResume();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		if(this.aTour.getWaypointsLoaded()){
			if(listWaypoint.isEmpty()){
				dba.open();
				listWaypoint = dba.getAllLocations(this.aTour);
				dba.close();
			}
		}
		else{
			listWaypoint = new ArrayList<Waypoint>();
			dba.open();
			listWaypoint = dba.getAllLocations(this.aTour);
			dba.close();
			if(listWaypoint.isEmpty())	parseLocation();	
		}
		ProximityMonitor.getInstance().startMonitorTour(listWaypoint, this.aTour);
		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tourdetail);
		
		// initialise the Database adapter
		dba = new DBAdapter(this);
		
		// Get the tour passed in with the intent
		Tour tempTour = (Tour) this.getIntent().getExtras().get("key");
		if (this.aTour == null || this.aTour.getTourId() != tempTour.getTourId()) {
			this.aTour = tempTour;
			this.aTour.setLocationFound(false);
			this.listWaypoint = new ArrayList<Waypoint>();
		}
		
		this.desc_layout = (RelativeLayout) findViewById(R.id.relative_desc_tourdetail);
		this.playBtn = (ImageButton)findViewById(R.id.play_pause);
		this.stopBtn = (ImageButton)findViewById(R.id.stop);
		
		TextView name = (TextView) findViewById(R.id.name);
		TextView desc = (TextView) findViewById(R.id.desc);
		TextView location =(TextView) findViewById(R.id.location);
		TextView multimedia =(TextView) findViewById(R.id.multimedia);
		TextView type =(TextView) findViewById(R.id.type);
		TextView category =(TextView) findViewById(R.id.category);
		TextView locations =(TextView) findViewById(R.id.locations);
		TextView author =(TextView) findViewById(R.id.author);
		
		// If the tour does not have an audio file url, hide the play and stop buttons
		if (this.aTour.getIntroAudio() == null || this.aTour.getIntroAudio().equals("null")
				|| this.aTour.getIntroAudio().length() == 0) {
			this.playBtn.setVisibility(View.GONE);
			this.stopBtn.setVisibility(View.GONE);
		} else {
			stopBtn.setEnabled(false);
			stopBtn.setColorFilter(0xa6a6a6a6);		
			
			playBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					stopBtn.setEnabled(true);
					stopBtn.setColorFilter(null);
					startStreamingAudio();
				}
			});
			
			stopBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					streaming.stop();
					stopBtn.setEnabled(false);
					stopBtn.setColorFilter(0xa6a6a6a6);	
				}
			});
		}

		if(aTour.getDesc() == null){
			desc_layout.setVisibility(View.GONE);
		} else if(aTour.getDesc().trim().equalsIgnoreCase("") || 
				aTour.getDesc().trim().equalsIgnoreCase("n/a")){
			desc_layout.setVisibility(View.GONE);
		}
		
		RunTimeMemory.tempImageData = null;
		if(aTour.getIntroImage() != null && !aTour.getIntroImage().equals("null")){
			ImageView icon=(ImageView) findViewById(R.id.image);
			File image = new File(Utility.rootDir() + aTour.getTourId() + "/" + 
					aTour.getIntroImage().substring(aTour.getIntroImage().lastIndexOf("/") + 1));
			Bitmap bmImg = null;
			
			// Try to Find from Local
			if(image.exists()){
				// Set image view a proper size
				bmImg = Utility.loadBitmapImageFromFile(image);
				int width = bmImg.getWidth();
				int height = bmImg.getHeight(); 
				
				int newWidth = 120;
				int newHeight = 120;
				if (width < height) {
					newWidth = Utils.calculateHeight(width, height);
				} else {
					newHeight = Utils.calculateWidth(width, height);
				}
				
				// calculate the scale
				float scaleWidth = ((float) newWidth) / width;
				float scaleHeight = ((float) newHeight) / height;

			    // createa a matrix for the manipulation
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
			    // recreate the new Bitmap
				Bitmap resizedBitmap = Bitmap.createBitmap(bmImg, 0, 0, width, height, matrix, true); 
				BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
				icon.setImageDrawable(bmd);
			}
			// Load from the web
			else {
				bmImg = Utility.loadBitmapImageFromWebOperations(aTour.getIntroImage());
				
				// Set image view a proper size
				if (bmImg != null) {
					int width = bmImg.getWidth();
					int height = bmImg.getHeight(); 
					
					int newWidth = 120;
					int newHeight = 120;
					if (width < height) {
						newWidth = Utils.calculateHeight(width, height);
					} else {
						newHeight = Utils.calculateWidth(width, height);
					}
					
					// calculate the scale
					float scaleWidth = ((float) newWidth) / width;
					float scaleHeight = ((float) newHeight) / height;

				    // createa a matrix for the manipulation
					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleHeight);
				    // recreate the new Bitmap
					Bitmap resizedBitmap = Bitmap.createBitmap(bmImg, 0, 0, width, height, matrix, true); 
					BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
					icon.setImageDrawable(bmd);
				}
			}

			// Store to global variable
			if (bmImg != null) {
				currentImage = bmImg;
				if(!aTour.getIntroImage().contains("Geovative-Icon-iphone.png")){
					RunTimeMemory.tempImageData = null;
					icon.setOnClickListener(new OnClickListener() {
						// On click - launch the image view activity showing the fullscreen image
						public void onClick(View arg0) {
							Intent imageIntent = new Intent(MyTourDetail.this, ImageViewer.class);
							startActivity(imageIntent);
						}
					});
				}
			}
		}
		
		// parse the HTML markup in the description for display
		// A null description was hidden above and is rendered as empty text.
		Spanned marked_up = Html.fromHtml(aTour.getDesc() == null ? "" : aTour.getDesc());
		
		// Fill the Views with the tour details
		name.setText(aTour.getName());
		desc.setText(marked_up, TextView.BufferType.SPANNABLE);
		// Need the below statement so that any http links in the description become clickable
		desc.setMovementMethod(LinkMovementMethod.getInstance());
		
		String locationtext = aTour.getLocation();
		// trim white space from text if it exists
		if (locationtext != null) {
			locationtext = locationtext.trim();
		}
		location.setText(locationtext);
		multimedia.setText(aTour.getMediaType());
		type.setText(aTour.getType());
		category.setText(aTour.getCategory());
		locations.setText(String.valueOf(aTour.getNumLocations()));
		author.setText(aTour.getAuthor());
		
		// Listeners for the View Map and List buttons
		Button map = (Button) findViewById(R.id.viewMap_button);
		map.setOnClickListener(onViewMap);

		Button list = (Button) findViewById(R.id.location_button);
		list.setOnClickListener(onLocations);

	}

	/** private Methods **/

	/**
	 *  Read a GPX file containing all the waypoints for a tour that have been loaded by the user.
	 *  Parse the file to create all the required Waypoints.
	 */
	private void parseLocation(){			
			dialog= new ProgressDialog(this);
			dialog.setCancelable(false);
			dialog.setMessage(getResources().getString(R.string.loadingLocation));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);		
			dialog.show();	
			
			LocationParser parser = new LocationParser();
			parser.execute(aTour.getLink());	
	}
	
	/**
	 * When the user clicks the View Map button, load the Map Activity
	 */
	private void pushMapView() {
		Intent detail = new Intent(this, Map.class);
		RunTimeMemory.listWaypoints = listWaypoint;
		startActivity(detail);
	}
	
	/**
	 * When the user clicks the List button, load the list of Waypoints
	 * activity with the tour's waypoints.
	 */
	private void pushListView() {
		Intent detail = new Intent(this, MyTour_ListLocation.class);
		detail.putExtra("key", listWaypoint);
		startActivity(detail);
	}
	
	/**
	 * Get list of waypoints for a tour from the relevant GPX file
	 * @param in GPX file containing the list of waypoints for a tour.
	 * @return ArrayList<Waypoint> containing all the tour's waypoints
	 */
	private ArrayList<Waypoint> read(InputStream in){
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);

		/* Get a SAXParser from the SAXPArserFactory. */
		SAXParser sp;
		WaypointHandler handler = null;
		try {
			sp = spf.newSAXParser();
			
			/* Get the XMLReader of the SAXParser we created. */
			XMLReader xr = sp.getXMLReader();
			/* Create a new ContentHandler and apply it to the XML-Reader*/
			handler = new WaypointHandler();
			xr.setContentHandler(handler);
			
			/* Parse the xml-data from the stream. */	
			xr.parse(new InputSource(in));
			/* Parsing has finished. */
			in.close();

		// A failed parse is thrown on, so the caller neither stores part of the waypoints nor marks
		// the tour loaded.
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}	

		return handler.getWaypoints();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		MenuManager.handleMenu(item, this);
		return true;
	}
	
	/**
	 * Download the GPX file containing all waypoints for the tour if it is not stored
	 * locally yet, then read the waypoints from it and store them in the database.
	 * The background task returns the number of bytes downloaded, or -1.
	 */
	private class LocationParser extends AsyncTask<String,Integer, Long > {
		@Override
		protected Long  doInBackground(String... arg0) {
			InputStream input = null;
			OutputStream output = null;
			File file = new File(Utility.rootDir() + aTour.getTourId() + "/" + aTour.getTourId() + ".gpx");
			try {
				if(!file.exists()){
					URL url = new URL(arg0[0]);
					URLConnection conn = url.openConnection();
					// this will be useful so that you can show a tipical 0-100% 
					// progress bar
					int lengthOfFile = conn.getContentLength();
		
					// download the file
					input = new BufferedInputStream(conn.getInputStream());
					
					// Create the dir 
					File tourDir = new File(Utility.rootDir() + aTour.getTourId());
					if(!tourDir.exists()){
						tourDir.mkdirs();
					}
					
					output = new FileOutputStream(Utility.rootDir()
															+ aTour.getTourId()
															+ "/" + aTour.getTourId() 
															+ ".gpx");
					byte data[] = new byte[1024];
					long total = 0;
					int count;
					
					while ((count = input.read(data)) != -1) {
						total += count;
						// publishing the progress....
						publishProgress((int) total * 100 / lengthOfFile);
						output.write(data, 0, count);
					}
					
					output.flush();
					output.close();
					input.close();
					
					return total;
				}else{
					return -1L;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				// A partial file would pass for the whole GPX later, so it is removed and the next
				// opening downloads it again.
				try {
					if (output != null) output.close();
					if (input != null) input.close();
				} catch (IOException ex) {
				}
				file.delete();
			}		
			return -1L;
		}
		
		public void onProgressUpdate(Integer... progress) {
			// update the progress bar
			dialog.setProgress(progress[0]);
		}
		
		@Override
		protected void onPostExecute(Long result) {
			Log.w("Download", "Downloaded " + result + " bytes");
			// Read in the location information from the GPX file and add the read locations to the location list
			// ArrayList
			
			File file;
			try {
				file = new File(Utility.rootDir()
						+ aTour.getTourId()
						+ "/" + aTour.getTourId() 
						+ ".gpx");
				listWaypoint = read(new FileInputStream(file));
				
				if(!aTour.getWaypointsLoaded()){
					aTour.setWaypointsLoaded(true);
				}
				
				for (Waypoint waypoint : listWaypoint) {
					waypoint.setTour(aTour);
					dba.open();
					dba.insertWaypoint(waypoint);
					dba.close();
				}
				
				dba.open();
				dba.updateTour(aTour);
				dba.close();
				ProximityMonitor.getInstance().startMonitorTour(listWaypoint, aTour);
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				dialog.dismiss();
			}
		}
	}
}

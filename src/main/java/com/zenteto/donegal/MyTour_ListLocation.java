/*
 * Shows the waypoints passed in the intent extra "key" as a list, with a spinner that filters them
 * by category. Each spinner selection rebuilds the shared waypoints field, runs LocalImageLoader
 * to make small thumbnails off the UI thread, and then calls display() to attach a SearchAdapter
 * that reads that same field. Tapping a row reloads the waypoint from the database. For a
 * non-local tour with an image URL, ImageDownloader first fetches the full image into bitmap, and
 * viewDetailView hands it to MapItemDetail through RunTimeMemory.tempImageData. Both tasks share
 * the dialog field and dismiss it when they finish.
 */
package com.zenteto.donegal;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenteto.donegal.common.Utility;
import com.zenteto.donegal.database.DBAdapter;
import com.zenteto.donegal.model.RunTimeMemory;
import com.zenteto.donegal.model.Waypoint;
import com.zenteto.donegal.utils.Utils;
import com.zenteto.service.BackgroundService;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyTour_ListLocation extends ListActivity {
	private SearchAdapter adapter;
	Bitmap bitmap;
	private ProgressDialog dialog;
	DBAdapter db = new DBAdapter(this);
	/**
	 * waypoints is the list the adapter shows; unfilteredWaypoints is the full list it is filtered
	 * from.
	 */
	List<Waypoint> waypoints,unfilteredWaypoints;
	private List<Waypoint> listWaypoint = new ArrayList<Waypoint>();
	
	public void onResume() {
		super.onResume();		
	}

	public void onPause() {
		super.onPause();		
	}
	
	public void onContentChanged() {
		super.onContentChanged();

	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears the image handoff so an image left from an earlier detail view is not passed on.
		RunTimeMemory.tempImageData=null ;
		setContentView(R.layout.mytour_list);
		final Spinner SpinnerSorting = (Spinner) findViewById(R.id.SpinnerSorting);
		ArrayList<String> categoryNames=new ArrayList<String>();
		db.open();	
		
		// Expects the extra "key" to hold a list of Waypoint objects.
		listWaypoint= (ArrayList) this.getIntent().getExtras().get("key");
		for (int counter = 0; counter < listWaypoint.size(); counter++) {
			Waypoint waypoint=listWaypoint.get(counter);
			// A blank category, after trimming, is renamed "None" in place so these waypoints
			// group under a "None" spinner entry.
			if(waypoint.getCategory().trim().equalsIgnoreCase("")){
				waypoint.setCategory("None");
			}
			// Uniqueness is checked on the trimmed text and is case-sensitive, so "Food" and
			// "food" become two entries.
			if(!categoryNames.contains(waypoint.getCategory().trim()))
		        categoryNames.add(waypoint.getCategory().trim());		
		}
		db.close();
		 // Categories are sorted ignoring case, then "All Categories" is put first so it is the
		 // first entry in the spinner.
		 Collections.sort(categoryNames, String.CASE_INSENSITIVE_ORDER);
		 categoryNames.add(0, "All Categories");
		 ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,categoryNames);
		 adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 SpinnerSorting.setAdapter(adapter1);
		 
		SpinnerSorting.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			
				String data=SpinnerSorting.getItemAtPosition(position).toString();
				db.open();	
				listWaypoint= (ArrayList) getIntent().getExtras().get("key");
				unfilteredWaypoints=listWaypoint;
				// "All Categories" shows the intent's list as it is, with no filtering.
				if(data.equalsIgnoreCase("All Categories"))
				{
					waypoints=listWaypoint;
				}
				else if(data.equalsIgnoreCase("None"))
				{
					// The filtered result is built in a new list, so the intent's list stays whole.
					waypoints = new ArrayList<Waypoint>();
					for (int counter = 0; counter < unfilteredWaypoints.size(); counter++) {
						Waypoint waypoint=unfilteredWaypoints.get(counter);
						 // Matches the untrimmed category against "" or "None", which covers the
						 // blanks renamed in onCreate.
						 if(waypoint.getCategory().equals("") || waypoint.getCategory().equals("None"))
						 {
							 waypoints.add(waypoint);
						 }
					 }
				}
				else
				{
					waypoints = new ArrayList<Waypoint>();
					for (int counter = 0; counter < unfilteredWaypoints.size(); counter++) {
						Waypoint waypoint=unfilteredWaypoints.get(counter);
						 // Exact, case-sensitive match of the trimmed category against the trimmed spinner text.
						 if(waypoint.getCategory().trim().equals(data))
						 {
							 waypoints.add(waypoint);
						 }
					 }
				}
				
				db.close();
				// Each selection starts a new loader, and the list is only replaced once its
				// thumbnails are ready.
				new LocalImageLoader().execute(waypoints);			
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});			
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Stops the background service if an instance is running.
		if (BackgroundService.getInstance() !=null) BackgroundService.getInstance().stopService();
		
		Log.d("Reading: ", "Reading all waypoints..");	
		db.open();
		// Logs every field of each waypoint, but only if waypoints has already been set.
		if (waypoints!=null)
		{	
			for (Waypoint cn : waypoints) {
				String log = "Id: "+cn.getWaypointId()+" ,Title: " + cn.getTitle() + " ,Desc: " + cn.getDesc() + " ,Lat: " + cn.getLat() + " ,Lon: " + cn.getLon()
						+ " ,Video: " + cn.getVideoURL() + " ,Audio: " + cn.getAudioURL() + " ,ImageURL: " + cn.getImageURL() +
						" ,u tube:" + cn.getYouTubeURL() + " ,Proximity:" + cn.getProximity() + " ,Proximity: " + cn.getProximity() + " ,OrderID: " + cn.getOrderId() + " ,TourI: " + 
						cn.getHeading() + " ,Heading: " + cn.getHeading() + " ,Category: " + cn.getCategory() + " ,magvr: " + cn.getMagvar()  + " ,Address: " + cn.getAddress()
						 + " ,Phone1: " + cn.getPhone1() + " ,Phone2: " + cn.getPhone2() + " ,Fax: " + cn.getFax() + " ,Email: " + cn.getEmail()  + " ,URL: " + cn.getURL();
				Log.d("Name: ", log);
				db.close();
		    }
	  	 }
		db.close();
		
	}

	/**
	 * Builds a new adapter on each call, so waypoints must be set before this runs.
	 */
	public void display() {
		adapter = new SearchAdapter(this,this);
		setListAdapter(adapter);	
		adapter.notifyDataSetInvalidated();
	}
	

	/**
	 * Shows a modal spinner dialog that cannot be cancelled while getImage runs for each waypoint,
	 * then shows the list from onPostExecute on the UI thread.
	 */
	private class LocalImageLoader extends AsyncTask<List<Waypoint>, Integer, Long> {
	    @Override
	    protected void onPreExecute() {
	    	 dialog = new ProgressDialog(MyTour_ListLocation.this);
		     dialog.setCancelable(false);
		     dialog.setMessage("Loading Locations...");
		     dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);		     
		     dialog.show();
	         super.onPreExecute();
	    }

	    protected Long doInBackground(List<Waypoint>... args) {
	       
	        try {
	        	// An exception ends the loop early, but onPostExecute still dismisses the dialog
	        	// and shows the list.
	        	for(Waypoint waypoint:args[0]){
	        		getImage(waypoint);
	        	}
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        // onPostExecute ignores the result.
	        return -1L;
	    }

	    protected void onPostExecute(Long result) {
	        dialog.dismiss();       
	        display();
	    } 

	}
	/**
	 * Waypoints that already have a thumbnail are skipped, so choosing a category again reuses
	 * earlier work.
	 */
	public void getImage(Waypoint waypoint){
		// Any failure, such as a null bitmap from both loaders, is swallowed and leaves tempIntro
		// null, so the row shows no icon.
		try {
			if(waypoint.getTempIntro()==null){
				// Needs a URL that is non-null, not the literal text "null", and not blank.
				if (waypoint.getImageURL()!=null && !waypoint.getImageURL().equals("null") && !waypoint.getImageURL().trim().equals("") ) {
					Bitmap bmp;
					File localPath = Utility.localLocationImage(waypoint);	
					bmp = Utility.loadBitmapImageFromFile(localPath);
					// A cached local file is used first, and the image is downloaded only if that
					// yields no bitmap.
					if (bmp==null)
						bmp =  Utility.loadBitmapImageFromWebOperations(waypoint.getImageURL());

					BitmapDrawable icon = new BitmapDrawable(bmp);				
					int width = bmp.getWidth();
					int height = bmp.getHeight();
					int newWidth;
					int newHeight;
					// The longer side becomes 60 pixels and the other side comes from the Utils
					// helper; for a 120x240 image, newHeight is 60.
					if (width < height) {
						newWidth = Utils.calculateHeightS(width, height);
						newHeight = 60;
					} else {
						newWidth = 60;
						newHeight = Utils.calculateWidthS(width, height);
					}
					// The scale factors are target over source; for example, 60 over 240 gives
					// 0.25.
					float scaleWidth = ((float) newWidth) / width;
					float scaleHeight = ((float) newHeight) / height;
						// create a matrix for the manipulation
					Matrix matrix = new Matrix();
						// resize the bit map
					matrix.postScale(scaleWidth, scaleHeight);					

						// recreate the new Bitmap
					Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
					BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
					waypoint.setTempIntro(bmd);        			
	    				
	    		}
			}
		} catch (Exception e) { }			
	}
	
	/**
	 * Builds its rows from the enclosing activity's waypoints field, so a new adapter is needed
	 * whenever that list is replaced.
	 */
	public class SearchAdapter extends BaseAdapter implements ListAdapter {
        Handler        messageHandler = new Handler();
        LayoutInflater inflater;
        int            progressInterval;
        Context        context;
        MyTour_ListLocation    search;
        
        public SearchAdapter( MyTour_ListLocation activity, Context ctx) {
            context = ctx;
            search = activity;
        }
       
        public synchronized void notifyDataSetChanged() {
        	super.notifyDataSetChanged();           	
        }
      
		/**
		 * Depends on waypoints being non-null, which holds once the loader has called display().
		 */
		public int getCount() {
			return waypoints.size();
		}

		
        /**
         * A position out of range returns null instead of throwing.
         */
        public Object getItem(int position) {
            Object o = null;
            try {
                o =  waypoints.get(position) ;
            }
            catch (Exception e) {
               
            }
            return o;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new row_tour layout is inflated on every call, and convertView is not reused.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			inflater = LayoutInflater.from(context);
			LinearLayout cellLayout = (LinearLayout) inflater
					.inflate(R.layout.row_tour, null);
			cellLayout.setMinimumWidth(parent.getWidth());
		
			try {
				Waypoint waypoint = waypoints.get(position);
				if (waypoint != null) {
					
					TextView field = (TextView) cellLayout
							.findViewById(R.id.label);				
					field.setText(waypoint.getTitle());					
					field.setClickable(false);
					
					
					TextView field1 = (TextView) cellLayout
							.findViewById(R.id.labelDesc);						
					// Removes HTML-like tags with a non-greedy match, so "<b>Castle</b> ruins"
					// becomes "Castle ruins".
					field1.setText(waypoint.getDesc().replaceAll("<(.|\n)*?>", ""));
					field1.setClickable(false);

					ImageView icon1 = (ImageView) cellLayout.findViewById(R.id.icon1);
					// The second icon is always hidden in this list.
					icon1.setVisibility(View.GONE);
					
					ImageView icon = (ImageView) cellLayout.findViewById(R.id.icon);
					
					// LocalImageLoader prepared the icon off the UI thread before the list was shown.
					BitmapDrawable bmd=waypoint.getTempIntro();
    				if (bmd!=null){
    					icon.setImageDrawable(bmd);
    					icon.setVisibility(View.VISIBLE);
    				}
    				else{
    					icon.setVisibility(View.GONE);    					
    				}
					
					icon.setClickable(false);
				} 			
				else
					cellLayout.removeAllViews();
				
			}catch(Exception e){
				// On any error the row is left empty instead of failing the list.
				cellLayout.removeAllViews();
			}
			return cellLayout;
		}

	

		public boolean areAllItemsSelectable() {
			return true;
		}

		
		public boolean isSelectable(int position) {
			return true;
		}

		
		public boolean onKeyDown(int keyCode, KeyEvent event) {

			return false;
		}

		

	}

	/**
	 * The waypoint goes in the extra "key"; the image is handed over only if a download filled
	 * bitmap.
	 */
	private void viewDetailView(Waypoint w) {
		Intent myIntent = new Intent(this, MapItemDetail.class);		
		myIntent.putExtra("key", w);		
		if (bitmap != null)		
			RunTimeMemory.tempImageData=bitmap;
		startActivity(myIntent);	
	}	
	/**
	 * Fills the activity's bitmap field and keeps the waypoint so onPostExecute can open its
	 * detail screen.
	 */
	private class ImageDownloader extends AsyncTask<Waypoint, Integer, Long> {
		Waypoint w;
		
		@Override
		protected Long doInBackground(Waypoint... args) {
			
			try {
				w = args[0];
				// Only spaces are percent-encoded; other characters pass through unchanged.
				String imageUrl = args[0].getImageURL().replaceAll(" ", "%20"); 
				 URL url = new URL(imageUrl);
                  InputStream is = (InputStream) url.getContent();
                  bitmap = BitmapFactory.decodeStream(is);
                  is.close();
                  return 0L;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1L;
		}

		public void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Opens the detail view even when the download failed, in which case bitmap stays null and
		 * no image is handed over.
		 */
		protected void onPostExecute(Long result) {
			dialog.dismiss();			
			viewDetailView(w);
		}

	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Uses the shared menu resource, and MenuManager handles the selection.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		MenuManager.handleMenu(item, this);
		return true;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		super.onListItemClick(l, v, position, id);
		// Takes the clicked waypoint from the adapter's current, filtered list.
		Waypoint w = (Waypoint) getListAdapter().getItem(position);
		
		
		db.open();
		// Replaces the list item with a fresh copy read from the database by its id.
		w = db.getWaypoint(w.getWaypointId());
		db.close();
			
		
		// Reset so an image from an earlier click cannot reach this waypoint's detail view.
		bitmap=null;
		RunTimeMemory.tempImageData=null;
		// The image is downloaded only for a non-local tour with a URL; otherwise the detail view
		// opens at once.
		if (w.getImageURL() != null && !Utility.isLocal(w.getTour())) {
			dialog = new ProgressDialog(MyTour_ListLocation.this);
			dialog.setCancelable(false);
			dialog.setMessage(getResources().getString(R.string.loadingLocationData));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);		     
			dialog.show();
			
			
			ImageDownloader parser = new ImageDownloader();
			parser.execute(w);
		} else {
			viewDetailView(w);
		}
	
		
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	/**
	 * Hides the list while scrolling and shows it again in onScrollEnded.
	 */
	public void onScrollStarted() {
		getListView().setVisibility(View.GONE);
		
	}

	public void onScrollEnded() {
		getListView().setVisibility(View.VISIBLE);
		
	}	
	
	
}

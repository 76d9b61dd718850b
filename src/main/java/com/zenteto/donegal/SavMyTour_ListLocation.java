/*
 * Lists the waypoints handed in by the launching Intent under "key", each row showing a title, a
 * description with tags removed and an optional thumbnail. On create, LocalImageLoader runs
 * getImage on every waypoint off the UI thread and caches a scaled drawable on each one. Only then
 * does display() bind SearchAdapter, which reads listWaypoint and those drawables. Tapping a row
 * reloads the waypoint from the database and, for remote images, ImageDownloader fetches the image
 * into the shared bitmap field. viewDetailView then passes that bitmap to MapItemDetail through
 * RunTimeMemory.tempImageData. The dialog field is reused by both tasks and by the click path.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenteto.donegal.common.Utility;
import com.zenteto.donegal.database.DBAdapter;
import com.zenteto.donegal.model.RunTimeMemory;
import com.zenteto.donegal.model.Waypoint;
import com.zenteto.donegal.utils.Utils;
import com.zenteto.service.BackgroundService;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SavMyTour_ListLocation extends ListActivity {

	private ProgressDialog dialog;
	private List<Waypoint> listWaypoint = new ArrayList<Waypoint>();
	Bitmap bitmap;
	private DBAdapter dba;
	private SearchAdapter adapter;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears any image left in RunTimeMemory by an earlier detail view.
		RunTimeMemory.tempImageData = null;
		setContentView(R.layout.mytour_list);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// --- get the database
		dba = new DBAdapter(this);

		// The caller must put an ArrayList of Waypoint under "key"; the cast is unchecked, hence
		// the annotation.
		listWaypoint = (ArrayList<Waypoint>) getIntent().getExtras().get("key");
		
		// The adapter doesn't exist yet; display() is called only from the loader's onPostExecute,
		// so the list appears after all thumbnails are prepared.
		new LocalImageLoader().execute(listWaypoint);
		
		//--- stop the service if the user already in activity
		if(BackgroundService.getInstance()!=null){
			BackgroundService.getInstance().stopService();
		}	
	}

	public void display() {

		// The activity serves both as owner and as the Context used to inflate rows.
		adapter = new SearchAdapter(this, this);
		setListAdapter(adapter);
		adapter.notifyDataSetInvalidated();
	}

	/**
	 * Opens the detail screen for a location, handing over the downloaded image if any.
	 */
	private void viewDetailView(Waypoint w) {
				
		Intent detail = new Intent(this, MapItemDetail.class);
		detail.putExtra("key", w);
		// Only a non-null bitmap is published; onListItemClick clears tempImageData beforehand, so
		// a skipped or failed download leaves it null.
		if(bitmap!=null){
			RunTimeMemory.tempImageData = bitmap;
		}
		startActivity(detail);
		
	}

	/**
	 * Initialize the contents of the Activity's standard options menu. <br/>
	 * 
	 * @param Menu
	 *            : menu. <br/>
	 * @ return boolean <br/>
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	

	/**
	 * This hook is called whenever an item in your options menu is selected.
	 * <br/>
	 * 
	 * @param MenuItem
	 *            : item. <br/>
	 * @ return boolean <br/>
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		MenuManager.handleMenu(item,this);
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);

		// The list entry is used only for its id; the full waypoint is reread from the database.
		Waypoint w = (Waypoint) getListAdapter().getItem(position);
		dba.open(); //--- open the database for db query
		w = dba.getWaypoint(w.getWaypointId());		
		dba.close();//--- close the database
		// Reset so a bitmap from an earlier tap is never handed to this waypoint's detail screen.
		bitmap = null;
		RunTimeMemory.tempImageData = null;
		
		// Local tours and waypoints without an image URL open at once; otherwise the image is
		// fetched first behind a spinner.
		if(w.getImageURL()==null || Utility.isLocal(w.getTour()))
		{
			viewDetailView(w);
		}
		else
		{
			dialog = new ProgressDialog(this);
			dialog.setCancelable(false);
			dialog.setMessage(getResources().getString(R.string.loadingLocationData));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.show();
	
			ImageDownloader parser = new ImageDownloader();
			parser.execute(w);
		}
			
	}

	public void getImage(Waypoint waypoint){
		 
		try{
			// Waypoints that already hold a cached thumbnail are skipped.
			if(waypoint.getTempIntro() == null)
			{
				// The literal text "null" and blank strings count as having no image.
				if(waypoint.getImageURL()!=null && 
				   !waypoint.getImageURL().equals("null") && 
				   !(waypoint.getImageURL().trim()).equals("") )
				{
					
					//check if file available in local drive 
					//if not get it from server
					Bitmap bitmap = Utility.loadBitmapImageFromFile(Utility.localLocationImage(waypoint));
					if(bitmap==null)
						bitmap = Utility.loadBitmapImageFromWebOperations(waypoint.getImageURL());
					
					BitmapDrawable bmd = new BitmapDrawable(bitmap);
					
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					// The target box is 60 by 60. The longer side keeps 60, and the Utils helper
					// gives the shorter side; for a 120x240 image, newHeight stays 60 and newWidth
					// comes from calculateHeightS.
					int newWidth = 60;
					int newHeight = 60;
					if(width<height)
					{
						newWidth = Utils.calculateHeightS(width, height);
				    }
					else
					{
						newHeight = Utils.calculateWidthS(width, height);
				    }
					
					// Scale factors map the original size to the target; a width of 240 scaled to
					// 60 gives 0.25.
					float scaleWidth = ((float) newWidth) / width;
					float scaleHeight = ((float) newHeight) / height;
					// create a matrix for the manipulation
					Matrix matrix = new Matrix();
					// resize the bit map
					matrix.postScale(scaleWidth, scaleHeight);
					
					// Makes a scaled copy through the matrix, with filtering enabled for smoother
					// resampling.
					Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
					bmd = new BitmapDrawable(resizedBitmap);
					waypoint.setTempIntro(bmd);
				}
			}
		}
		catch (Exception e) {
		}
		
	}

	
	//---when user click on list item it find out which image user clicked and passed to MapItemDetail
	private class ImageDownloader extends AsyncTask<Waypoint, Integer, Long> 
	{
		Waypoint w;
		protected Long doInBackground(Waypoint... args)
		{
			
			try 
			{
					w = args[0];
					
					// Only spaces are percent-encoded before parsing; other characters pass
					// through unchanged.
					String imageUrl=args[0].getImageURL().replaceAll(" ",  "%20");
	               
	                URL url = new URL(imageUrl);
	                InputStream is;
					is = (InputStream) url.getContent();
					// Writes the activity's bitmap field, which viewDetailView reads once
					// onPostExecute runs.
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
					// 0 marks success and -1 failure, but onPostExecute opens the detail view
					// whatever the result.
					return (long)0;
				
			} 
			catch (MalformedURLException e) 
			{
				e.printStackTrace();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
	
			return (long)-1; 
		}
	
		@Override
		public void onProgressUpdate(Integer... args) 
		{
			 
		}
	
		@Override
		protected void onPostExecute(Long result)
		{	
			// Dismisses the spinner created in onListItemClick.
			dialog.dismiss();
			viewDetailView(w);
		}
	}
	
	
	//this will load all the images of waypoints
	private class LocalImageLoader extends AsyncTask<List<Waypoint>, Integer, Long> 
	{
	@Override
		protected void onPreExecute()
		{	
			dialog = new ProgressDialog(SavMyTour_ListLocation.this);
			dialog.setCancelable(false);
			dialog.setMessage(getResources().getString(R.string.loadingLocationData));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.show();
			super.onPreExecute();			
		}	
		protected Long doInBackground(List<Waypoint>... args)
		{
			try 
			{
					// getImage catches its own exceptions, so one bad waypoint doesn't stop the
					// remaining ones.
					for(Waypoint waypoint:args[0]){
						getImage(waypoint);
						}
				    } catch (Exception e) {
					e.printStackTrace();
			} 
			return (long)-1; 
		}
		
		//---when done...dismiss the dialog
		@Override
		protected void onPostExecute(Long result)
		{	dialog.dismiss();
			// Runs on the UI thread, so binding the adapter here is allowed.
			display();
		}
	}
	
	public class SearchAdapter extends BaseAdapter implements ListAdapter {
		
		SavMyTour_ListLocation search;
		Handler messageHandler = new Handler();
		LayoutInflater inflater;
		Context context;
		int progressInterval;

		public SearchAdapter(SavMyTour_ListLocation activity, Context ctx) {

			this.context = ctx;
			search = activity;
		}

		@Override
		public synchronized void notifyDataSetChanged() {
			super.notifyDataSetChanged();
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

		public int getCount() {
			// The count comes straight from the activity's listWaypoint.
			return listWaypoint.size();
		}

		public Object getItem(int position) {
			Object o = null;
			
			try {
				// An out-of-range position yields null instead of throwing.
				o = listWaypoint.get(position);
			} catch (Exception ex) {

			}
			return o;
		}

		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// A fresh row is inflated on every call; convertView is not reused.
			inflater = LayoutInflater.from(context);
			LinearLayout cellLayout = (LinearLayout) inflater.inflate(
					R.layout.row_tour, null);
			cellLayout.setMinimumWidth(parent.getWidth());

			try {
											
				Waypoint waypoint = listWaypoint.get(position);
				ImageView icon1;
				ImageView icon;
				
				if (waypoint != null) {
					
					TextView field = (TextView) cellLayout.findViewById(R.id.label);
					field.setText(waypoint.getTitle());
					field.setClickable(false); // disables clicking
					
					TextView field2 = (TextView) cellLayout.findViewById(R.id.labelDesc);
					String descOnLocation = waypoint.getDesc();
					// Non-greedy removal of anything shaped like a tag, so "<b>Hi</b>" becomes
					// "Hi".
					descOnLocation = descOnLocation.replaceAll("<(.|\n)*?>", "");
					field2.setText(descOnLocation);
					field2.setClickable(false); // disables clicking
										
					icon1 = (ImageView) cellLayout.findViewById(R.id.icon1);
					icon1.setVisibility(View.GONE);

					icon = (ImageView) cellLayout.findViewById(R.id.icon);
					// LocalImageLoader prepared the icon off the UI thread before the list was shown.
					BitmapDrawable bmd =  waypoint.getTempIntro();
						
					// The thumbnail is shown only when getImage produced one for this waypoint.
					if (bmd != null) {
						icon.setImageDrawable((BitmapDrawable) bmd);
						icon.setVisibility(View.VISIBLE);
					} 
					else
					{
						icon.setVisibility(View.GONE);	
					}
						
					icon.setClickable(false); // disables clicking
				} 
				else
				{
					// A null waypoint or any error while filling the row gives an empty row
					// instead of a crash.
					cellLayout.removeAllViews();
				}
			}
			catch (Exception ex) 
			{
				cellLayout.removeAllViews();
			}

			return cellLayout;
		}
	}
}

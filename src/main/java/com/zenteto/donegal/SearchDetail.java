/*
 * Shows one tour, passed in the launching Intent extras under "key", and lets the user buy it,
 * save it or stream its intro audio. onCreate fills the views from the Tour. Both onCreate and
 * onResume ask DBAdapter whether the tour is already stored, and that decides whether the add
 * button opens the purchase URL, starts a save through onAdd, or shows the already-saved label. A
 * save reads the stored Config: without media download the tour is inserted at once; otherwise
 * DownloadFileAsync fetches the intro image, intro audio and media zip into
 * Utility.rootDir()/<tourId>/, unzips the zip, inserts the tour and opens MainActivity. The
 * download tasks share the activity's tour, database adapter, progress dialogs and wifi lock.
 */
package com.zenteto.donegal;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenteto.donegal.common.Utility;
import com.zenteto.donegal.database.DBAdapter;
import com.zenteto.donegal.media.Streaming;
import com.zenteto.donegal.model.Config;
import com.zenteto.donegal.model.RunTimeMemory;
import com.zenteto.donegal.model.Tour;
import com.zenteto.donegal.monitor.ProximityMonitor;
import com.zenteto.donegal.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SearchDetail extends Activity {
	
	/**
	 * Opened and closed around each use in this class rather than held open for the activity's
	 * lifetime.
	 */
	private DBAdapter dba;
	
	// media player support
	ImageButton playBtn = null, stopBtn = null;
	/**
	 * Static, so every instance of this activity drives the same Streaming singleton.
	 */
	private static Streaming streaming = Streaming.getInstance();
	private Tour aTour;
	/**
	 * Kept in a field so the Cancel button of the progress dialog built in onCreateDialog can
	 * reach the running task.
	 */
	DownloadFileAsync downloadFileAsync = null;
	private RelativeLayout desc_layout;
	// end media player

	@Override
	protected void onResume() {
		super.onResume();

		// Looks the tour up by id each time the activity returns to the front; a non-null result
		// means the tour is already saved locally.
		dba.open();
		Tour t = dba.getTour(aTour.getTourId());
		dba.close();
		isMedia = false;
		Button add = (Button) findViewById(R.id.add_button);
		if (t == null) {
			// Only a tour with both a non-empty price and a non-empty purchase URL is sold. For
			// price "4.99" the label becomes "Buy Now ($4.99) ", where MessageFormat fills {0} and
			// the $ is literal text.
			if(aTour.getPrice()!= null &&  aTour.getPrice().length() > 0 &&
					aTour.getPurchaseURL() != null  && aTour.getPurchaseURL().length() > 0){
				TextView text = (TextView) findViewById(R.id.add_button);
				text.setText(MessageFormat.format("Buy Now (${0}) ", aTour.getPrice()) );
				add.setOnClickListener( new View.OnClickListener() {
					public void onClick(View arg0) {						
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(aTour.getPurchaseURL()));
						startActivity(intent); 
					}					
				});
			} else{
				// Tours with no price or purchase URL are saved through onAdd instead.
				add.setOnClickListener(onAdd);
			}
		}
		else{
			TextView text = (TextView) findViewById(R.id.add_button);
			text.setText(getResources().getString(R.string.alreadySaved));
			// Removes any listener left by onCreate or an earlier onResume, so tapping the
			// already-saved label does nothing.
			add.setOnClickListener(null);
		}

	}

	// first display
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// it can also be set in the manifest file
		setContentView(R.layout.searchdetail);
		// for media player
		playBtn = (ImageButton) findViewById(R.id.play_pause);
		stopBtn = (ImageButton) findViewById(R.id.stop);
		// end media

		dba = new DBAdapter(this);

		WifiManager wifi =  (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The lock is only created here; DownloadManager acquires and releases it around a
		// transfer.
		wl =wifi.createWifiLock("wifilock");
		// The launching Intent must carry extras with a Tour under "key", otherwise this line
		// throws.
		aTour = (Tour) getIntent().getExtras().get("key");
		ProximityMonitor.getInstance().endMonitorTour();

		if (aTour.getIntroImage() != null) {
			ImageView icon = (ImageView) findViewById(R.id.image1);
			// A null bitmap skips the whole block and leaves the image view with its layout
			// default.
			Bitmap bitmap = Utility.loadBitmapImageFromWebOperations(aTour
					.getIntroImage());
			if(bitmap != null){
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int new_width = 120;
			int new_height = 120;
			// Fits the image to a 120-pixel box: for a portrait image the width is recomputed by
			// Utils.calculateHeight, otherwise the height by Utils.calculateWidth, and the other
			// side stays 120.
			if (width < height) {
				new_width = Utils.calculateHeight(width, height);
			} else {
				new_height = Utils.calculateWidth(width, height);
			}
			// Scale factors are target size over source size, so a 300-pixel-wide source with
			// new_width 120 gives scaleWidth 0.4.
			float scaleWidth = ((float) new_width) / width;
			float scaleHeight = ((float) new_height) / height;
			// create a matrix for the manipulation
			Matrix matrix = new Matrix();
			// resize the bit map
			matrix.postScale(scaleWidth, scaleHeight);

			Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width,
					height, matrix, true);

			BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);

			icon.setImageDrawable(bmd);
			// The enlarge-on-tap handler is skipped when the intro image URL contains this
			// particular file name.
			if (!aTour.getIntroImage().contains("Geovative-Icon-iphone.png")) {
				// The full-size original, not the resized copy, goes into the shared RunTimeMemory
				// field, because ImageViewer is started without extras.
				RunTimeMemory.tempImageData = bitmap;
				icon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						Intent i2 = new Intent(SearchDetail.this,	ImageViewer.class);
						SearchDetail.this.startActivity(i2);
					}
				});
			}}
		}
		
		desc_layout = (RelativeLayout)findViewById(R.id.relative_desc_searchDetail);
		// The description block is hidden when the text is null, blank after trimming, or "n/a" in
		// any letter case.
		if(aTour.getDesc() == null){
			desc_layout.setVisibility(RelativeLayout.GONE);
		}
		else if(aTour.getDesc().trim().equalsIgnoreCase("") || aTour.getDesc().trim().equalsIgnoreCase("n/a"))
			 desc_layout.setVisibility(RelativeLayout.GONE);
		
		TextView name = (TextView) findViewById(R.id.name);
		TextView desc = (TextView) findViewById(R.id.desc);
		TextView location = (TextView) findViewById(R.id.location);
		TextView multimedia = (TextView) findViewById(R.id.multimedia);
		TextView type = (TextView) findViewById(R.id.type);
		TextView category = (TextView) findViewById(R.id.category);
		TextView locations = (TextView) findViewById(R.id.locations);
		TextView author = (TextView) findViewById(R.id.author);
		TextView views = (TextView) findViewById(R.id.views);

		name.setText(aTour.getName());
		if(aTour.getDesc()!= null){
			// The description is parsed as HTML, and LinkMovementMethod makes its links tappable.
			Spanned marked_up = Html.fromHtml(aTour.getDesc());
			desc.setText(marked_up, TextView.BufferType.SPANNABLE);
			desc.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		location.setText(aTour.getLocation());
		multimedia.setText(aTour.getMediaType());
		type.setText(aTour.getType());
		category.setText(aTour.getCategory());
		// Numbers are turned into strings because TextView.setText(int) would treat the value as a
		// resource id.
		locations.setText(String.valueOf(aTour.getNumLocations()));
		author.setText(aTour.getAuthor());
		views.setText(String.valueOf(aTour.getNumViews()));

		// Same saved-or-not check as onResume, so the button is right on first display as well.
		dba.open();
		Tour t = dba.getTour(aTour.getTourId());
		dba.close();
		isMedia = false;
		
		if (t == null) {
			Button add = (Button) findViewById(R.id.add_button);
			if(aTour.getPrice()!= null &&  aTour.getPrice().length() > 0 &&
					aTour.getPurchaseURL() != null  && aTour.getPurchaseURL().length() > 0){
				TextView text = (TextView) findViewById(R.id.add_button);
				text.setText(MessageFormat.format("Buy Now (${0}) ", aTour.getPrice()));
				add.setOnClickListener( new View.OnClickListener() {
					public void onClick(View arg0) {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(aTour.getPurchaseURL()));
						startActivity(intent); 
					}					
				});
			} else{
				add.setOnClickListener(onAdd);
			}

		}else{
			TextView text = (TextView) findViewById(R.id.add_button);
			text.setText(getResources().getString(R.string.alreadySaved));
		}

		// streaming
		if ((aTour.getIntroAudio() == null)
				|| (aTour.getIntroAudio().length() == 0)) {
			// hide it
			playBtn.setVisibility(ImageButton.GONE);
			stopBtn.setVisibility(ImageButton.GONE);
			// With no intro audio the method ends here, and the play and stop listeners are never
			// attached.
			return;
		}

		// Stop starts disabled and greyed with a colour filter; pressing play enables it and
		// clears the filter.
		stopBtn.setEnabled(false);
		stopBtn.setColorFilter(0xA6A6A6A6);

		playBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopBtn.setEnabled(true);
				stopBtn.setColorFilter(null);
				startStreamingAudio();
			}
		});

		stopBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stops the shared stream, then greys out stop again until the next play.
				streaming.stop();

				stopBtn.setEnabled(false);
				stopBtn.setColorFilter(0xA6A6A6A6);

			}
		});

	}

	/**
	 * Passes the intro audio URL and the stop button to the streaming singleton, then toggles
	 * playback; any exception is only logged.
	 */
	private void startStreamingAudio() {
		try {

			String url = aTour.getIntroAudio();

			streaming.init(url, stopBtn);
			streaming.playPause();

		} catch (Exception e) {
			Log.e(getClass().getName(), "Error starting to stream audio.", e);
		}
	}

	private boolean isMedia;
	private String nextURL;
	private String nextMsg;
	ProgressDialog dialog;
	/**
	 * When nextURL is set, starts a DownloadManager with the URL, the tour id and a file name:
	 * "<tourId>.zip" for media, otherwise the last URL segment, so ".../a/intro.mp3" is saved as
	 * "intro.mp3". It also builds a progress dialog. With nextURL null, it opens the user's tour
	 * list instead.
	 */
	private void nextDownload(){
		if (nextURL != null) {
			DownloadManager downloadManager = new DownloadManager();
			downloadManager.execute(new String[]{nextURL,aTour.getTourId()+"", 
					isMedia ? (aTour.getTourId() + ".zip"):nextURL.substring(nextURL.lastIndexOf("/")+1)});
			dialog = new ProgressDialog(this);
		    dialog.setCancelable(true);
		    dialog.setMessage(nextMsg);
		    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    dialog.setProgress(0);
		    dialog.setMax(100);
		    dialog.show();
			nextURL = null;
			// After a non-media download the tour's media URL is queued and isMedia is set, so the
			// next call saves it as the zip and the call after that finds nextURL null.
			if(!this.isMedia && this.aTour.getMediaURL().length() > 0){
				nextURL = this.aTour.getMediaURL();
				nextMsg = "Downloading Media...";						
				Log.w("nextDownload:" , nextURL);
				isMedia = true;
			}
		}
		else
			this.pushMyTourView();
	}
	/**
	 * Reads the stored Config and, when none exists yet, creates and stores a default one before
	 * deciding how to save.
	 */
	private View.OnClickListener onAdd = new View.OnClickListener() {
		public void onClick(View v) {
			dba.open();
			Config c = dba.currentSetting();
			if(c == null ){
				//select all default download
				c= new Config(0d,false,true,true,-1,-1,-1);
				dba.newSetting(c);
			}
			dba.close();
			// When media download is on, an SD card is required before DownloadFileAsync starts;
			// otherwise the tour is only inserted into the database.
			if(c.isDownloadMedia()){
				if(!Utility.isSdPresent()){
					Utility.showMessage(SearchDetail.this.getResources().getString(R.string.sdCardRequired),SearchDetail.this);
				}else{
					downloadFileAsync = new DownloadFileAsync();
	                downloadFileAsync.execute(aTour);
				}
			}else{				
				dba.open();
				dba.insertTour(aTour);
				dba.close();
				pushMyTourView();
			}

		}
	};

	/**
	 * Opens MainActivity with the action string "mytours".
	 */
	private void pushMyTourView() {
		Intent intent = new Intent(this,MainActivity.class);
		intent.setAction("mytours");
		startActivity(intent);
	}

	// /////////////////////////////////////////////
	// Menu handling
	// /////////////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Menu items are handled by MenuManager, and this always reports the item as consumed.
		MenuManager.handleMenu(item, this);
		return true;

	}

	/**
	 * Arguments are the URL, the tour id and the file name to save. The result is the byte count,
	 * or -1 when an exception is caught.
	 */
	private class DownloadManager extends AsyncTask<String, Integer, Long> {

		private StringBuilder sb;

		protected Long doInBackground(String...args ) {
			try {
				dialog.setCancelable(true);
			    // Cancelling dismisses the dialog, removes the tour's data through
			    // Utility.deleteATour and cancels this task.
			    dialog.setButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						dialog.dismiss();
						Log.w("SearchDetail","Cancel download");
						Utility.deleteATour(dba, aTour.getTourId());
						cancel(true);
					}
				});
			    URL url = new URL(args[0]);
			    URLConnection conn = url.openConnection();
			    // The wifi lock is held for the transfer and released in onPostExecute, or in the
			    // catch block on failure.
			    wl.acquire();
			    Log.w("Download",args[0]);
				int lengthOfFile = conn.getContentLength();
				// Compares the server-reported size with Utility.availableSpace(); on a larger
				// size it shows the SD card message and removes the tour's data.
				if(lengthOfFile > Utility.availableSpace()){
					Utility.showMessage(getResources().getString(R.string.sdCardRequired),SearchDetail.this);
					Utility.deleteATour(dba, aTour.getTourId());
				}
				sb = new StringBuilder();
				InputStream input = conn.getInputStream();
				String tourId = args[1]; 
				String fileToSave = args[2];
				// Builds rootDir()+tourId+"/"+fileName, creating the tour directory first; tour 42
				// with "42.zip" gives rootDir()+"42/42.zip".
				sb.append(Utility.rootDir());				
				sb.append(tourId);
				new File(sb.toString()).mkdirs();						
				sb.append("/");
				sb.append(fileToSave);
		        FileOutputStream output = new FileOutputStream(sb.toString());
		
		        byte data[] = new byte[1024];
		        long total = 0;
		        System.out.println("length:" + lengthOfFile);
		        int count;
		        while ((count = input.read(data)) > 0) {
		          total += count;
		          // Percent done is total*100/length, computed in long so large files do not
		          // overflow int; 512 of 2048 bytes gives 25.
		          publishProgress((int)((total * 100) / lengthOfFile));
		          output.write(data, 0, count);
		        } 
		
		        input.close();
        
		        output.flush();
		        output.close();			        
		        
				return total;
			} catch (Exception e) {
				wl.release();
				e.printStackTrace();
			}
			return -1L;
			
		}

		public void onProgressUpdate(Integer... progress) {
			dialog.setProgress(progress[0]);
		}

		protected void onPostExecute(Long result) {
			wl.release();
			// Creates an empty "__local" marker file in the tour's directory when it is not
			// already there.
			String localPath = Utility.rootDir() + aTour.getTourId() + "/__local";
		    File f = new File(localPath);
		    if (!f.exists()) {
		        try {
					f.createNewFile();
				} catch (IOException e) {
				    e.printStackTrace();
				}
		    }
			// A ".zip" path is extracted next to itself, and nextDownload then moves the chain on.
			if (result!= null) {
				Log.w("Download","Downloaded: " + sb.toString() + ":" + result + " bytes");
				dialog.dismiss();
				if(sb.toString().endsWith(".zip"))
					unzip(sb.toString());
				
			    	nextDownload();
			}				
		}
		
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1, then closes both streams, so callers must
	 * not reuse them.
	 */
	public static final void copyInputStream(InputStream in, OutputStream out) throws IOException	{
		byte[] buffer = new byte[1024];
		int len;

		while((len = in.read(buffer)) >= 0)
		out.write(buffer, 0, len);

		in.close();
		out.close();
	}
	/**
	 * Extracts every entry into the directory that holds the zip file. On any IOException,
	 * including an entry rejected by entryFile, extraction stops, the tour is passed to
	 * Utility.deleteATour and false is returned.
	 */
	private boolean unzip(String zipname){
	    try 
	    { 
	      ZipFile zipFile = new ZipFile(zipname); 
	      Enumeration<? extends ZipEntry> entries = zipFile.entries(); 
	      // Entries are extracted into the directory that holds the zip file itself.
	      String dir = zipname.substring(0,zipname.lastIndexOf("/"));
	      File baseDir = new File(dir);
	      while(entries.hasMoreElements()) 
	      { 
	        ZipEntry entry = entries.nextElement(); 
	        // Resolving through entryFile first makes an entry whose path leaves the directory
	        // throw before anything is written for it.
	        File target = entryFile(baseDir, entry.getName());
	        if(entry.isDirectory()) 
	        { 
	          // Assume directories are stored parents first then children.
	          Log.w("Unzip","Extracting directory: " + dir + "/" + entry.getName()); 
	          target.mkdir(); 
	          continue;
	        }
	        // For a name such as "img/a/b.jpg" the parents "img/a" are created under dir; a name
	        // with no slash, or one starting with a slash, skips this.
	        if(entry.getName().indexOf("/") > 0)
	        	(new File(dir,entry.getName().substring(0, entry.getName().lastIndexOf("/")))).mkdirs();
	        Log.w("Unzip","Extracting file: " + entry.getName()); 

	        SearchDetail.copyInputStream(zipFile.getInputStream(entry), new BufferedOutputStream(new FileOutputStream(target))); 
	      } 

	      zipFile.close(); 
	      return true;
	    } 
	    catch (IOException ioe) 
	    { 
		  Log.w("Error", "Unhandled exception:"); 
		  Utility.deleteATour(dba, aTour.getTourId());
	      ioe.printStackTrace(); 
	      return false; 
	    }
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved before the check.
	 * Appending the separator stops a sibling such as ".../42x" passing as inside base ".../42";
	 * "../x" is rejected with an IOException.
	 */
	private static File entryFile(File baseDir, String name) throws IOException {
		File target = new File(baseDir, name);
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
			throw new IOException("Zip entry outside target directory: " + name);
		}
		return target;
	}

	/**
	 * Dialog id passed to showDialog and dismissDialog; onCreateDialog builds mProgressDialog for
	 * it.
	 */
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	private ProgressDialog mProgressDialog;
	WifiManager.WifiLock wl;
	// download asynchronous task
    private class DownloadFileAsync extends AsyncTask<Tour, String, Boolean> {

        /**
         * Shows the managed progress dialog on the UI thread before the downloads start.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }

        /**
         * Downloads the intro image, then the intro audio, then the media zip, each only when its
         * URL is non-empty. Spaces become %20 before the file name is taken, so ".../my intro.jpg"
         * is saved as "my%20intro.jpg". The first failure returns false.
         */
        @Override
        protected Boolean doInBackground(Tour... args) {

        	try
        	{
        		
        		Tour tour = args[0];
        		String tourId=tour.getTourId()+"";
        		if(tour.getIntroImage() != null && tour.getIntroImage().length() > 0)
        		{        			
	        		String urlToDownload = tour.getIntroImage();
		            urlToDownload = urlToDownload.replaceAll(" ", "%20");
	           		String fileName = urlToDownload.substring(urlToDownload.lastIndexOf("/") + 1); //getting file name
	        		String progressBar = getResources().getString(R.string.downloadingIntroImage);
	        		try{
	        			
	        			downloadFile(urlToDownload, tourId, fileName, progressBar, SearchDetail.this);
	        				
	        		}catch(Exception e){
	        			e.printStackTrace();
	        			return false;
	        		}
	        		Log.v("Tamsin", "Done with intro image");
        		}
        		if(tour.getIntroAudio() != null && tour.getIntroAudio().length() > 0)
        		{
        			String urlToDownload = tour.getIntroAudio();
		            urlToDownload = urlToDownload.replaceAll(" ", "%20");
	           		String fileName = urlToDownload.substring(urlToDownload.lastIndexOf("/") + 1); //getting file name
	        		String progressBar = getResources().getString(R.string.downloadingIntroAudio);
	        		try{
	        			
	        			downloadFile(urlToDownload, tourId, fileName, progressBar, SearchDetail.this);
	        				
	        		}catch(Exception e){
	        			e.printStackTrace();
	        			return false;
	        		}
	        		Log.v("Tamsin", "Done with intro audio");
        		}
        		// The media zip is always saved as "<tourId>.zip", and a failed unzip makes the
        		// whole task fail.
        		if(aTour.getMediaURL().length() > 0)
        		{
	        		String urlToDownload = aTour.getMediaURL();
		            urlToDownload = urlToDownload.replaceAll(" ", "%20");
	        		String progressBar = getResources().getString(R.string.downloadingLocationMedia);
        			String fileName = aTour.getTourId()+".zip";
        			String zipFile=downloadFile(urlToDownload, tourId, fileName, progressBar, SearchDetail.this);
        			if (!unzip(zipFile))
        				return false;
        		}
        	} catch (Exception e1){
        		e1.printStackTrace();
    			return false;
        	}
			return true;//success
        }
        
	    /**
	     * Streams one URL to rootDir()/<tourId>/<fileToSave> and returns that path. Progress is
	     * published as the label plus a percent string.
	     */
	    public String downloadFile(String urlString, String tourId, String fileToSave, String name, Context c)throws IOException{
	        URL url = new URL(urlString);
	        URLConnection conn = url.openConnection();
	
	        int lengthOfFile = conn.getContentLength();
			if(lengthOfFile > Utility.availableSpace()){
				// Shown on the UI thread; the download stops here, so the tour is not saved.
				runOnUiThread(new Runnable() { public void run() {
				Utility.showMessage(getResources().getString(R.string.sdCardRequired),c);
				}});
				Utility.deleteATour(dba, aTour.getTourId());
				throw new IOException("Not enough free space for " + fileToSave);
			}
	        StringBuilder sb = new StringBuilder();
	        InputStream input = conn.getInputStream();
	
	        
	        sb.append(Utility.rootDir());
	        sb.append(tourId);
	        
	        new File(sb.toString()).mkdirs();
			sb.append("/");
			sb.append(fileToSave);
	        FileOutputStream output = new FileOutputStream(sb.toString());
	
	        byte data[] = new byte[1024];
	        long total = 0;
	        System.out.println("length:" + lengthOfFile);
	        int count;
	        while ((count = input.read(data)) > 0) {
	          total += count;
	          // Progress travels as a string and is parsed back in onProgressUpdate; 300 of 1200
	          // bytes publishes "25".
	          publishProgress(name,""+(int) ((total * 100) / lengthOfFile));
	          output.write(data, 0, count);
	        } 
	
	        input.close();
	        
	        output.flush();
	        output.close();	        
	        
			return sb.toString();
	    }
	    
	    @Override
	    protected void onProgressUpdate(String... progress) {
	            // Element 1 is the percent and element 0 the label, as published by downloadFile.
	            mProgressDialog.setProgress(Integer.parseInt(progress[1]));
	            mProgressDialog.setMessage(progress[0]);	
	    }

	    @Override
	    protected void onPostExecute(Boolean success) {
	            // On success the tour is stored, the "__local" marker is made and the tour list
	            // opens; on failure the tour's data is removed through Utility.deleteATour.
	            dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
    			if (success) {
				    	dba.open();
				    	dba.insertTour(aTour);
				    	dba.close();

						String localPath = Utility.rootDir() + aTour.getTourId() + "/__local";
					    File f = new File(localPath);
					    if (!f.exists()) {
					        try {
								f.createNewFile();
							} catch (IOException e) {
							    e.printStackTrace();
							}
					    }

				    	pushMyTourView();
    			}
    			else
    			{
    				Utility.deleteATour(dba, aTour.getTourId());
    			}
	    }
	}
    
	@Override
	protected Dialog onCreateDialog(int id) {
	    // Builds the progress dialog for DIALOG_DOWNLOAD_PROGRESS; its Cancel button cancels the
	    // running DownloadFileAsync and removes the tour's data. Any exception during cancelling
	    // is swallowed.
	    switch (id) {
	        case DIALOG_DOWNLOAD_PROGRESS: //we set this to 0
	            mProgressDialog = new ProgressDialog(this);
	            mProgressDialog.setMessage("Downloading Tour...");
	            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	            mProgressDialog.setCancelable(true);
	            mProgressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface arg0, int arg1) {
	                	mProgressDialog.dismiss();
	                	if(downloadFileAsync != null){
		                	try{
		                		downloadFileAsync.cancel(true);		                		
		                		Utility.deleteATour(dba, aTour.getTourId());
		                	}catch(Exception e){}
	                	}
	                }
	            });
	
	            // The dialog is shown here and then returned, and showDialog displays the dialog
	            // it is given.
	            mProgressDialog.show();
	            return mProgressDialog;
	        default:
	            return null;
	    }
	}
    
}

/*
 * Plays the video named by the launching intent's "videoURL" extra in a full-screen, landscape
 * VideoView with a MediaController. onCreate registers the activity with ProximityMonitor, shows a
 * modal progress dialog and then calls playVideo. The dialog is dismissed once the player is
 * prepared. If the URL is missing or setup throws, the dialog is dismissed and an alert is shown
 * whose OK button closes the activity. When playback completes the activity finishes, with result
 * code 1 if it was launched with autoPlay set.
 */
package com.zenteto.donegal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zenteto.donegal.monitor.ProximityMonitor;

/**
 * WatchVideo activity
 * 
 */
public class WatchVideo extends Activity implements
    OnCompletionListener {

  /** Constants */
  private static final String TAG = "WatchVideo";

  /** User interface */
  private VideoView mVideoView;
  private Activity _activity;

  boolean autoPlay;
  /**
   * Static so that the prepared listener and onBackPressed reach the dialog shown in onCreate;
   * each onCreate replaces it with a new one.
   */
  private static ProgressDialog progressDialog;

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.watch_view);
    _activity = this;
    ProximityMonitor.getInstance().setCurrentActivity(_activity);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    mVideoView = (VideoView) findViewById(R.id.surface_view);
    progressDialog = ProgressDialog.show(WatchVideo.this, "", "Loading Video, Please wait...", true);
    
    Intent i = getIntent();
    // autoPlay only decides the result code at completion; playback starts on prepare whether or
    // not it is set.
    autoPlay = i.getBooleanExtra("autoPlay", false);
    
    playVideo();
  }	

  @Override
  public void onBackPressed() {
	  // The loading dialog may still be showing if the video never finished preparing, so it is
	  // dismissed before leaving.
	  progressDialog.dismiss();
	  super.onBackPressed();
  }
 
  /**
   * Set the videoview url so that it could stream the video, then start the
   * video for the view
   */
  private void playVideo() {

    try {
    	 // getExtras() returns null for an intent without extras, so the resulting exception
    	 // reaches the catch below and shows the same alert as a missing URL.
    	 final String videoURL = (String) this.getIntent().getExtras().get("videoURL");
    	
	    // The URL is trimmed and each whitespace character becomes %20, so " a b.mp4" turns into
	    // "a%20b.mp4".
	    if (videoURL != null) {
	  	    //Handles spaces in URL String
	    	String videoPath = videoURL.trim().replaceAll("\\s","%20");
	    	
	  	    Log.v(TAG, "path: " + videoPath);
	  	    mVideoView.setVideoPath(videoPath);
	        MediaController mediaController = new MediaController(this);
	        mediaController.setAnchorView(mVideoView);
	        mediaController.setBackgroundColor(0x000000);
	        mVideoView.setMediaController(mediaController);
	        mVideoView.setOnCompletionListener(this);
	        // Starting is deferred until preparing finishes, so the progress dialog covers the
	        // buffering time.
	        mVideoView.setOnPreparedListener(new OnPreparedListener() {
			
		    @Override
		    public void onPrepared(MediaPlayer arg0) {
		    	progressDialog.dismiss();
			    mVideoView.start();
			    mVideoView.requestFocus();
		    }
		    });
	    
	    } else {
	      progressDialog.dismiss();
	      new AlertDialog.Builder(this)
	          .setIcon(android.R.drawable.ic_dialog_alert)
	          .setTitle("Can't Play the Video")
	          .setMessage("Please Click OK to proceed")
	          .setPositiveButton("OK", new OnClickListener() {
	
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	              _activity.finish();
	              finish();
	            }
	
	          })
	          .show();
	    }
    } catch (Exception e) {
    	progressDialog.dismiss();
    	Log.e(TAG, "error: " + e.getMessage(), e);
    	// Stops whatever the view may already have set up before the error alert is shown.
    	if ((mVideoView!=null) )
    		mVideoView.stopPlayback();
    
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("Can't Play the Video")
		.setMessage("Please Click OK to proceed")
		.setPositiveButton("OK", new OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			_activity.finish();
			finish();
		}
		
		})
		.show();
		
    }
  }
  
  /**
   * Occurs when video is completed playing
   */
  public void onCompletion(MediaPlayer arg0) {
    // Without autoPlay the caller receives the activity's default result instead of 1.
    if(autoPlay){
    	setResult(1);
    }
    finish();
  }
}

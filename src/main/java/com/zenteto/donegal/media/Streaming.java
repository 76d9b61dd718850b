/*
 * Holds one app-wide MediaPlayer for audio, reached through getInstance. init prepares a player
 * synchronously for a URL: it keeps the current player when the URL matches ignoring case, and
 * otherwise stops and releases the old player first. A player that fails during setup is released
 * and cleared. playPause and playIfNotPlaying start playback and re-enable the stop button passed
 * to init, which the completion listener disables, greys and forgets. stop releases the player
 * only while it is playing.
 */
package com.zenteto.donegal.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.ImageButton;

public class Streaming {

	/**
	 * Created eagerly, so the same player state is shared by every caller for the life of the
	 * process.
	 */
	private static Streaming streaming = new Streaming();

	private String audioUrl;
	private MediaPlayer mediaPlayer;
	private ImageButton stopButton;
	
	private Streaming() {

	}

	public static Streaming getInstance() {
		return streaming;
	}

	public void init(String audioUrl, final ImageButton stopButton) {
		// The button is replaced even when the URL is unchanged, so the most recent caller's
		// button receives later updates.
		this.stopButton = stopButton;
		
		//Handle escape charaters on the URL
		if(audioUrl.startsWith("http") || audioUrl.startsWith("HTTP")){
			audioUrl = audioUrl.replaceAll(" ", "%20");
		}
		
		try {
			if (mediaPlayer == null) {
				this.audioUrl = audioUrl;
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(this.audioUrl);

				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								try {
									Streaming.this.stopButton.setEnabled(false);
									// The grey tint marks the button as disabled; playPause and
									// playIfNotPlaying remove it with a null filter.
									Streaming.this.stopButton.setColorFilter(0xA6A6A6A6);
									Streaming.this.stopButton = null;
								} catch (Exception e) {
								}
							}
						});

				// prepare() blocks until the source is ready, which for a stream includes network
				// buffering on the calling thread.
				mediaPlayer.prepare();
			} else if (!audioUrl.equalsIgnoreCase(this.audioUrl)) {
				// Handles a different URL; the same URL (ignoring case) leaves the current player
				// and its position untouched.
				this.audioUrl = audioUrl;
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								try {
									Streaming.this.stopButton.setEnabled(false);
									Streaming.this.stopButton.setColorFilter(0xA6A6A6A6);
									Streaming.this.stopButton = null;
								} catch (Exception e) {
								}
							}
						});
				mediaPlayer.setDataSource(this.audioUrl);
				mediaPlayer.prepare();

			}
		} catch (Exception e) {
			e.printStackTrace();
			// A player that failed to prepare is dropped, so the next init of this URL starts over.
			mediaPlayer.release();
			mediaPlayer = null;
			this.audioUrl = null;
		}
	}

	public boolean isPlaying() {
		boolean isPlaying = false;

		// Reports false when no player exists.
		if (mediaPlayer != null) {
			isPlaying = mediaPlayer.isPlaying();
		}

		return isPlaying;
	}

	public void playPause() {
		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			stopButton.setEnabled(true);
			stopButton.setColorFilter(null);
			mediaPlayer.start();
		} else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}
	
	public void playIfNotPlaying() {
		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			mediaPlayer.start();
			stopButton.setEnabled(true);
			stopButton.setColorFilter(null);
		}
	}

	public void stop() {
		// Only a playing player is stopped and released; a paused one is kept, together with its
		// URL, so it can be resumed later.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			audioUrl = null;
		}
		
	}

}

package com.zenteto.donegal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenteto.donegal.model.RunTimeMemory;
import com.zenteto.donegal.model.Waypoint;
import com.zenteto.donegal.monitor.ProximityMonitor;
import com.zenteto.service.BackgroundService;

/**
 * Prompt shown when a background proximity trigger fires. OK opens the triggered waypoint. Cancel
 * asks whether background services should keep running.
 */
public class ServiceTriggerDialog extends Activity implements View.OnClickListener {
	// variables for buttons
	Button cancel_button, ok_button;
	AlertDialog.Builder adb = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.background_trigger);
		// get instances of buttons
		ok_button = (Button) findViewById(R.id.trigger_ok_button);
		cancel_button = (Button) findViewById(R.id.trigger_cancel_button);
		// assign our onclick lisitner to the buttons
		cancel_button.setOnClickListener(this);
		ok_button.setOnClickListener(this);
		create();
	}

	// create the dialog in prompt only when user clicks cancel
	private void create() {
		adb = new AlertDialog.Builder(this);
		adb.setTitle(getResources().getString(R.string.app_name));
		adb.setMessage(getResources().getString(R.string.continueBackgroundServices));
		adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// getInstance() can be null when the service is not running, so stopping is
				// skipped then.
				if (BackgroundService.getInstance() != null) {
					BackgroundService.getInstance().stopService();
				}
				finish();
			}
		});
		adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// determine which button was clicked using its ID
		// when user presses ok button then directly view the waypoint for the
		// triggered waypoint
		// otherwise show the prompt if user clicks on cancel button
		switch (v.getId()) {
		case R.id.trigger_cancel_button:
			adb.show();
			break;

		case R.id.trigger_ok_button:
			Intent i2 = new Intent(getApplicationContext(), MapItemDetail.class);
			i2.putExtra("key", RunTimeMemory.triggeredWayPoint);
			i2.putExtra("playAudioNow", true);
			RunTimeMemory.tempImageData = null;
			i2.putExtra("sourceMap", true);
			// The previous screen is closed before the detail screen starts, so it does not stay
			// under it; any failure while closing is ignored.
			if (RunTimeMemory.currentActivity != null) {
				try {
					RunTimeMemory.currentActivity.finish();
				} catch (Exception e) {

				}
			}
			startActivity(i2);
			RunTimeMemory.triggeredWayPoint.setMediaPlayed(true);
			// Flags every monitored waypoint equal to the triggered one, so the monitor's copies
			// carry the same played state.
			if (!ProximityMonitor.getInstance().getLocations().isEmpty()) {
				for (Waypoint temp : ProximityMonitor.getInstance()
						.getLocations()) {
					if (temp.equals(RunTimeMemory.triggeredWayPoint)) {
						temp.setMediaPlayed(true);
					}
				}
			}
			finish();
			break;
		}
	}
}

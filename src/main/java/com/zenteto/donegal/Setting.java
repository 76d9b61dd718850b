/*
 * Shows the stored configuration in a form and collects edits in one in-memory Config, which
 * reaches the database and the shared RunTimeMemory values only when the OK button is pressed.
 * onCreate loads that Config once, creating and saving a default row if none exists. saveSetting
 * dispatches on the clicked view's id: the checkbox cases only flip fields on aSetting, and the OK
 * case parses the proximity, writes everything and closes the screen.
 */
package com.zenteto.donegal;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zenteto.donegal.database.DBAdapter;
import com.zenteto.donegal.model.Config;
import com.zenteto.donegal.model.RunTimeMemory;

public class Setting extends Activity {
	private DBAdapter dba;
	private Config aSetting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		// open the connection to database and get current settings
		dba = new DBAdapter(this);
		dba.open();
		CheckBox checkbox1 = (CheckBox) findViewById(R.id.mediaRepeat);
		CheckBox checkbox2 = (CheckBox) findViewById(R.id.downloadMedia);
		CheckBox checkbox3 = (CheckBox) findViewById(R.id.backgroundService);
		// A null result means no settings row exists yet; the else branch saves a default one, and
		// the form keeps its layout defaults.
		aSetting = dba.currentSetting();
		// initialise default settings values if it's first time run
		if (aSetting != null) {
			EditText aText = (EditText) findViewById(R.id.proximity);
			aText.setText(String.valueOf(aSetting.getProximity()));
			checkbox1.setChecked(aSetting.isMediaRepeat());
			checkbox2.setChecked(aSetting.isDownloadMedia());
			checkbox3.setChecked(aSetting.isBackGroundService());
		} else {
			// These are the same default values SplashScreen and ViewMap use when they create the
			// first settings row.
			aSetting = new Config(0, false, true, true, -1, -1, -1);
			dba.newSetting(aSetting);
		}
		// The connection is closed here and reopened around the update in saveSetting, so none
		// stays open while the form is shown.
		dba.close();
	}

	public void saveSetting(View view) {
		// determine which setting option is clicked and enabled/disabled them
		// update the database and the runtime settings values accordingly
		switch (view.getId()) {
		case R.id.Ok_button:
			EditText aText = (EditText) findViewById(R.id.proximity);
			// The proximity text is stored as entered, with no range check; an empty or
			// non-numeric field keeps the stored proximity.
			try {
				double proximity = Double.parseDouble(aText.getText().toString());
				aSetting.setProximity(proximity);
			} catch (NumberFormatException e) {
			}
			dba.open();
			dba.updateSetting(aSetting);
			dba.close();
			// The shared runtime copies are refreshed only after the database write, so other
			// screens see the saved values without reading the database again.
			RunTimeMemory.proximity = aSetting.getProximity();
			RunTimeMemory.mediaRepeat = aSetting.isMediaRepeat();
			RunTimeMemory.backGroundService = aSetting.isBackGroundService();
			RunTimeMemory.downloadMedia = aSetting.isDownloadMedia();
			finish();
			break;
		// Checkbox cases change only aSetting; leaving the screen without pressing OK discards
		// those changes.
		case R.id.mediaRepeat:
			if (((CheckBox) view).isChecked()) {
				aSetting.setMediaRepeat(true);
			} else {
				aSetting.setMediaRepeat(false);
			}
			break;
		case R.id.downloadMedia:
			if (((CheckBox) view).isChecked()) {
				aSetting.setDownloadMedia(true);
			} else {
				aSetting.setDownloadMedia(false);
			}
			break;
		case R.id.backgroundService:
			if (((CheckBox) view).isChecked()) {
				aSetting.setBackGroundService(true);
			} else {
				aSetting.setBackGroundService(false);
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MenuManager.handleMenu(item, this);
		return true;
	}
}

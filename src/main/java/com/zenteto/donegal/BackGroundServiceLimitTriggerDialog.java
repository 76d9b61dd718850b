package com.zenteto.donegal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenteto.service.BackgroundService;

/**
 * Shown once background monitoring has run past background_thread_limit_sec. Ok keeps the
 * service and restarts its time window; Cancel stops it.
 */
public class BackGroundServiceLimitTriggerDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(getResources().getString(R.string.app_name));
		adb.setMessage(getResources().getString(R.string.continueBackgroundServices));
		adb.setCancelable(false);
		adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// getInstance() is null once the service has stopped.
				if (BackgroundService.getInstance() != null) {
					BackgroundService.getInstance().stopService();
				}
				finish();
			}
		});
		adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (BackgroundService.getInstance() != null) {
					BackgroundService.getInstance().resetStartTime();
				}
				finish();
			}
		});
		adb.show();
	}
}

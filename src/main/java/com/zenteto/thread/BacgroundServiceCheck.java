/*
 * Timer task that, while BackgroundService.isMonitoring holds, measures whole seconds since the
 * service's start time and asks it to show the limit warning on every run once that reaches
 * background_thread_limit_sec. It cancels itself when monitoring stops or the start time is null.
 */
package com.zenteto.thread;

import android.util.Log;

import com.zenteto.donegal.R;
import com.zenteto.service.BackgroundService;

import java.util.Date;
import java.util.TimerTask;

public class BacgroundServiceCheck extends TimerTask {
	@Override
	public void run() {
		Log.v("Background Thread", "Running");
		if (BackgroundService.isMonitoring) {
			try {
				Date start = BackgroundService.getInstance().getStartTime();
				if (start != null) {
					long timeNow = System.currentTimeMillis(), timestart = start
							.getTime(), diff = (timeNow - timestart) / 1000;

					if (diff >= BackgroundService.getInstance().getResources()
							.getInteger(R.integer.background_thread_limit_sec))
						BackgroundService.getInstance()
								.showBackgroundTimeLimitWarning();
					Log.v("Background Thread", "Running from = " + diff
							+ " secs");
				} else {
					Log.v("Background Thread",
							"Cancelling due to invalid start time");
					cancel();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			cancel();
			Log.v("Background Thread", "Cancelling due to service not running");
		}
	}
}

/*
 * Map view that detects a double tap in onInterceptTouchEvent. Two ACTION_DOWN events less than
 * 250 ms apart zoom in at the second tap's point. The timer is then reset to -1, so a third quick
 * tap starts a new pair instead of zooming again. Every event still goes on to MapView's own
 * handling.
 */
package com.zenteto.donegal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

public class CustomMapView extends MapView {
	private long lastTouchTime = -1;
	
	public CustomMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(ev.getAction()==MotionEvent.ACTION_DOWN) {
			long thisTime = System.currentTimeMillis();
			if (thisTime - lastTouchTime < 250) {
				// Double tap
				this.getController().zoomInFixing((int) ev.getX(), (int) ev.getY());
				lastTouchTime = -1;
			} else {
				// Too slow
				lastTouchTime = thisTime;
			}
			}
		return super.onInterceptTouchEvent(ev);
	}
	}

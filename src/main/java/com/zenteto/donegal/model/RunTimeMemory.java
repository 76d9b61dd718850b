/*
 * Process-wide static state shared across screens. ProximityMonitor reads proximity, mediaRepeat
 * and tempImageData; a proximity of zero or less turns off its global radius.
 */
package com.zenteto.donegal.model;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class RunTimeMemory {
	public static boolean mediaRepeat;
	public static boolean downloadMedia;
	public static boolean backGroundService;
	public static Bitmap tempImageData = null;
	public static Waypoint triggeredWayPoint;

	// all the variable for long time should be here.
	public static ArrayList<Waypoint> listWaypoints = new ArrayList<Waypoint>();
	public static boolean backToMap = true;
	public static Activity currentActivity;
	public static double proximity = 0.0;
}

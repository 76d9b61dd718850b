/*
 * Central handler for the options menu shared by screens, so each activity passes its selected
 * item and itself here. Home, search and my tours reopen MainActivity with the action string
 * "start", "search" or "mytours", and settings opens Setting. Quit ends proximity monitoring and
 * reopens MainActivity with FLAG_ACTIVITY_CLEAR_TOP and an "EXIT" extra. Items with other ids are
 * ignored.
 */
package com.zenteto.donegal;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import com.zenteto.donegal.common.Utility;
import com.zenteto.donegal.monitor.ProximityMonitor;

public class MenuManager{
	
	public static void handleMenu(MenuItem item,Activity currentActivity){
		 
		 switch(item.getItemId())
		    {
		       case R.id.menu_home:
			   		Intent intent = new Intent(currentActivity, MainActivity.class);
			   		intent.setAction("start");
			   		currentActivity.startActivity(intent);
			   		
		               break;
		       case R.id.menu_search:
		    	    
		       		Intent myIntent = new Intent(currentActivity, MainActivity.class);
		       		myIntent.setAction("search");
		       		currentActivity.startActivity(myIntent);
		       		// Search is the only navigation item that also finishes the calling screen.
		       		currentActivity.finish();
		       		
		               break;
		       case R.id.menu_mytours:
		       	
		       		Intent myIntent3 = new Intent(currentActivity, MainActivity.class);
		       		myIntent3.setAction("mytours");
		       		currentActivity.startActivity(myIntent3);
		       		
			       	break;
		       case R.id.menu_setting:
		              	Intent  i = new Intent(currentActivity,Setting.class);
		              	currentActivity.startActivity(i);
			
		               break;
		       case R.id.menu_about:
		            
		    	   	Utility.showMessage(currentActivity.getResources().getString(R.string.aboutText), currentActivity);
		               break;
		       case R.id.menu_quit: 
		    	   
		          	   // Monitoring is ended before the exit intent so it does not keep running
		          	   // after the app is closed.
		          	   ProximityMonitor.getInstance().endMonitorTour();
		    	  	   
	    		   	   Intent myIntent1 = new Intent(currentActivity, MainActivity.class);
	               	   // CLEAR_TOP removes the activities above an existing MainActivity, so the
	               	   // "EXIT" extra reaches that instance.
	               	   myIntent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	           		   myIntent1.putExtra("EXIT", true);
	           		   currentActivity.startActivity(myIntent1);
			             break;
		    }
		
	}

}

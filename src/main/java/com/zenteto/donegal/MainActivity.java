package com.zenteto.donegal;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

import com.crittercism.app.Crittercism;
import com.zenteto.donegal.database.DBAdapter;
import com.zenteto.donegal.model.RunTimeMemory;

/**
 * Tab order is Home, then Search only when customAppSearchButton is true, then Tours, so the Tours
 * index is 1 or 2.
 */
public class MainActivity extends TabActivity {
	private final static String[] TABS = { "Home" ,"Search" , "Tours" };
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
		setContentView(R.layout.tab);

		Resources res = getResources(); // Resource object to get Drawables
		TabHost tabHost = getTabHost(); // The activity TabHost
		TabHost.TabSpec spec; // Resusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, GeoTourMain.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec(TABS[0])
				.setIndicator(TABS[0], res.getDrawable(R.drawable.ic_menu_home))
				.setContent(intent);
		tabHost.addTab(spec);
		
				
		// Without this flag Tours moves to index 1; onNewIntent relies on that shift.
		if (getResources().getBoolean(R.bool.customAppSearchButton)) {
		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, Search.class);

		spec = tabHost
				.newTabSpec(TABS[1])
				.setIndicator(TABS[1],
						res.getDrawable(R.drawable.ic_menu_search))
				.setContent(intent);
		tabHost.addTab(spec);
		
		}		
		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, MyTour.class);

		spec = tabHost
				.newTabSpec(TABS[2])
				.setIndicator(TABS[2],
						res.getDrawable(R.drawable.ic_menu_archive))
				.setContent(intent);
		tabHost.addTab(spec);

		//call Tab initialization function
		initTabs(tabHost);

		tabHost.setCurrentTab(0);
		loadSettings();
	}

	private void initTabs(final TabHost tabs) {

		tabs.setup();

		tabs.setBackgroundResource(R.drawable.bg);
		
	}


	/**
	 * Copies the stored settings into the RunTimeMemory statics. Any exception, including a null
	 * currentSetting result, is only printed and leaves the earlier values in place.
	 */
	private void loadSettings(){
		DBAdapter dba=null;
		try{
			dba=new DBAdapter(this);
			dba.open();

			RunTimeMemory.backGroundService=dba.currentSetting().isBackGroundService();	
			RunTimeMemory.mediaRepeat=dba.currentSetting().isMediaRepeat();
			RunTimeMemory.proximity=dba.currentSetting().getProximity();
			RunTimeMemory.downloadMedia=dba.currentSetting().isDownloadMedia();
		}
		catch(Exception exp){
			exp.printStackTrace();
		}
		finally{
			// dba stays null if the constructor threw, so close is only called on an adapter that
			// was created.
			if(dba!=null)
			dba.close();
		}

	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action=intent.getAction();
		if (action!=null){
			if( action.equalsIgnoreCase("search")){
				getTabHost().setCurrentTab(1);	
			}else if(action.equalsIgnoreCase("mytours")){
				// Pick the Tours tab by index, which depends on whether the Search tab was added.
				if (getResources().getBoolean(R.bool.customAppSearchButton)) {
					getTabHost().setCurrentTab(2);	
					
				}else
					getTabHost().setCurrentTab(1);
				
				
			}else if(action.equalsIgnoreCase("start")){
				getTabHost().setCurrentTab(0);	
			}
			
		}else
		getTabHost().setCurrentTab(0);
		
		// The tab is switched first; an EXIT extra then closes the activity anyway.
		if (intent != null && intent.getBooleanExtra("EXIT", false)) {
		
		finish(); }
	}

}

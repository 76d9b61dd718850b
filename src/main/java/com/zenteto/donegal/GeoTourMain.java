/*
 * Home screen of the tour app, shown as MainActivity's first tab. Two buttons ask MainActivity to
 * switch tabs by starting it again with only an action string set. The other two open the
 * favourites and news screens directly. The search and news buttons are shown or hidden from
 * boolean resources read once, at creation.
 */
package com.zenteto.donegal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

/**
 * Home tab. Find Tours and My Tours switch MainActivity's tab through the same actions the menu
 * sends; Favourites and News open their own screens. The search and news buttons follow the
 * customAppSearchButton and customAppRSSButton flags.
 */
public class GeoTourMain extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_new);

		Button search = (Button) findViewById(R.id.search_button);
		// GONE rather than INVISIBLE, so a hidden button leaves no gap in the layout; its listener
		// is still attached.
		search.setVisibility(getResources().getBoolean(R.bool.customAppSearchButton) ? View.VISIBLE : View.GONE);
		search.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showTab("search");
			}
		});

		findViewById(R.id.mytour_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showTab("mytours");
			}
		});

		findViewById(R.id.btnFav).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(GeoTourMain.this, MyFav.class));
			}
		});

		Button rss = (Button) findViewById(R.id.btnRssFeed);
		rss.setVisibility(getResources().getBoolean(R.bool.customAppRSSButton) ? View.VISIBLE : View.GONE);
		rss.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(GeoTourMain.this, RssFeedActivity.class));
			}
		});
	}

	/**
	 * The action text is the whole message, so it must match a string MainActivity checks for on a
	 * new intent; the tests expect "search" and "mytours" to land on the Search and MyTour tabs.
	 */
	private void showTab(String action) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setAction(action);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true whatever handleMenu does, so every item is reported as consumed.
		MenuManager.handleMenu(item, this);
		return true;
	}
}

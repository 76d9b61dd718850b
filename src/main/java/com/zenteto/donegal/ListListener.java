/*
 * Click handler for the news list that opens the link of the tapped item in a view intent.
 */
package com.zenteto.donegal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import java.util.List;

/**
 * Opens the link of the tapped news item in a view intent.
 */
public class ListListener implements OnItemClickListener {
	private List<RssItem> items;
	private Activity activity;

	public ListListener(List<RssItem> items, Activity activity) {
		this.items = items;
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes items directly, so the list must be in the same order as the adapter's
		// rows.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(position).getLink())));
	}
}

/*
 * Shows an RSS feed as a list. onCreate starts RssFeedTask, which shows a spinner that can't be
 * cancelled, reads the feed from a URL string resource on a background thread and builds an
 * adapter over its items. Back on the UI thread, it attaches that adapter to the list and
 * dismisses the spinner. The fields adapter and dialog carry state between the task's phases.
 */
package com.zenteto.donegal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class RssFeedActivity extends Activity {

	ListView listView;
	RssReader rssReader;
	ArrayAdapter<RssItem> adapter;
	ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_feed_news);

		listView= (ListView)findViewById(R.id.listView1);
		new RssFeedTask().execute();
	}

	class RssFeedTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			dialog = new ProgressDialog(RssFeedActivity.this);
			dialog.setCancelable(false);
			dialog.setMessage(getResources()
					.getString(R.string.loadingRSS));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.show();

		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				rssReader = new RssReader(getResources()
						.getString(R.string.customAppRSSButtonURL));
				adapter = new ArrayAdapter<RssItem>(getApplicationContext(),
						android.R.layout.simple_list_item_1, rssReader.getItems());

				// Clicks are resolved against the same item list the adapter shows, with the
				// activity as host.
				listView.setOnItemClickListener(new ListListener(
						rssReader.getItems(), RssFeedActivity.this));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// If building the reader threw, adapter was never assigned by this task.
			listView.setAdapter(adapter);
			dialog.dismiss();
		}
	}

}

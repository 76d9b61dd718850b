/*
 * Shows the user's favourite waypoints as a list with a thumbnail per row. onCreate reads a
 * comma-separated id string from the database and loads each waypoint. If there are any,
 * LocalImageLoader builds their thumbnails under a progress dialog and then calls display() to
 * attach the adapter; otherwise a toast is shown. Tapping a row re-reads that waypoint and, if it
 * has a remote image, ImageDownloader fetches it into the shared bitmap field before
 * viewDetailView hands it to the detail screen through RunTimeMemory.tempImageData. The dialog
 * field is shared by both tasks.
 */
package com.zenteto.donegal;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenteto.donegal.common.Utility;
import com.zenteto.donegal.database.DBAdapter;
import com.zenteto.donegal.model.RunTimeMemory;
import com.zenteto.donegal.model.Waypoint;
import com.zenteto.donegal.utils.Utils;
import com.zenteto.service.BackgroundService;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MyFav extends ListActivity {
	/**
	 * Opened and closed around each use rather than held open for the activity's lifetime.
	 */
	private DBAdapter dba;
	private List<Waypoint> listWaypoint = new ArrayList<Waypoint>();
	private ProgressDialog dialog;
	private SearchAdapter adapter;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Clears an image left over from an earlier detail view, so the detail screen cannot show
		// a stale one.
		RunTimeMemory.tempImageData = null;
		setContentView(R.layout.mytour_list);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		dba = new DBAdapter(this);
		dba.open();

		// An empty string means no favourites. Otherwise each comma-separated part is parsed with
		// Integer.valueOf, so "3,9" gives two lookups, for ids 3 and 9, in that order.
		final String waveIds = dba.getfavWavePointByIds();
		if (!waveIds.equalsIgnoreCase("")) {
			final String[] splitWaveIds = waveIds.split(",");
			for (int i = 0; i < splitWaveIds.length; i++) {
				listWaypoint.add(dba.getAllWavePointById(Integer
						.valueOf(splitWaveIds[i])));
			}
		}
		dba.close();
		// The adapter is only attached by display() after the loader finishes, so with no
		// favourites the list stays without an adapter and only the toast appears.
		if (listWaypoint.size() > 0) {
			new LocalImageLoader().execute(listWaypoint);
		} else {

			final Context context = getApplicationContext();
			final CharSequence text = getResources().getString(
					R.string.noFavoritesLoaded);
			final int duration = Toast.LENGTH_LONG;
			final Toast toast = Toast.makeText(context, text, duration);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}

		// Stops the background service if an instance is running.
		if (BackgroundService.getInstance() != null) {
			BackgroundService.getInstance().stopService();
		}
	}

	/**
	 * Runs on the UI thread from LocalImageLoader.onPostExecute, after thumbnails are cached on
	 * the waypoints. The adapter reads listWaypoint directly, so nothing is copied.
	 */
	public void display() {
		adapter = new SearchAdapter(this, this);
		if (listWaypoint.size() > 0) {
			setListAdapter(adapter);
			adapter.notifyDataSetInvalidated();
		}
	}

	/**
	 * The waypoint travels as the "key" extra. The bitmap is passed through the static
	 * RunTimeMemory.tempImageData instead, and a null bitmap leaves that field as it is.
	 */
	private void viewDetailView(final Waypoint w) {
		final Intent detail = new Intent(this, MapItemDetail.class);
		detail.putExtra("key", w);
		if (bitmap != null) {
			RunTimeMemory.tempImageData = bitmap;
		}
		startActivity(detail);
	}

	/**
	 * Method that creates the menu the first time.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		this.getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * Method that manages the selection of the menu.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		MenuManager.handleMenu(item, this);
		return true;
	}

	@Override
	protected void onListItemClick(final ListView l, final View v,
			final int position, final long id) {
		super.onListItemClick(l, v, position, id);

		// Re-reads the waypoint from the database by id, so the detail view gets current data
		// rather than the list's copy.
		Waypoint w = (Waypoint) getListAdapter().getItem(position);

		dba.open();
		w = dba.getWaypoint(w.getWaypointId());
		dba.close();

		// Reset so an image downloaded for an earlier tap is not handed to this one.
		bitmap = null;
		RunTimeMemory.tempImageData = null;
		// With no image URL, or a tour held locally, the detail opens at once. Otherwise it opens
		// only after the download finishes.
		if (w.getImageURL() == null || Utility.isLocal(w.getTour())) {
			viewDetailView(w);
		} else {
			dialog = new ProgressDialog(this);
			// Not cancelable, so the user cannot act until onPostExecute dismisses it.
			dialog.setCancelable(false);
			dialog.setMessage(getResources().getString(
					R.string.loadingLocationData));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.show();

			final ImageDownloader parser = new ImageDownloader();
			parser.execute(w);
		}
	}

	/**
	 * Downloads the tapped waypoint's image into the outer bitmap field. It returns 0 on success
	 * and -1 on failure, but onPostExecute ignores the result and opens the detail either way,
	 * with bitmap left null after a failure.
	 */
	private class ImageDownloader extends AsyncTask<Waypoint, Integer, Long> {
		Waypoint w;

		@Override
		protected Long doInBackground(Waypoint... args) {
			try {
				w = args[0];
				// Spaces are encoded before building the URL, so "a b.jpg" becomes "a%20b.jpg". No
				// other characters are escaped.
				final String imageUrl = args[0].getImageURL().replaceAll(" ",
						"%20");
				final URL url = new URL(imageUrl);

				final InputStream is = (InputStream) url.getContent();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
				return 0l;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1l;
		}

		@Override
		public void onProgressUpdate(Integer... args) {
		}

		@Override
		protected void onPostExecute(Long result) {
			dialog.dismiss();
			viewDetailView(w);
		}
	}

	/**
	 * Written by ImageDownloader on its worker thread and read by viewDetailView after
	 * onPostExecute.
	 */
	Bitmap bitmap;

	/**
	 * Builds thumbnails for every favourite off the UI thread before the list is shown.
	 */
	private class LocalImageLoader extends
			AsyncTask<List<Waypoint>, Integer, Long> {
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(MyFav.this);
			dialog.setCancelable(false);
			dialog.setMessage(getResources().getString(
					R.string.loadingFavorites));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Long doInBackground(List<Waypoint>... args) {

			try {
				// getImage catches its own failures, so one bad image does not stop the loop.
				for (Waypoint w : args[0]) {
					getImage(w);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return -1l;
		}

		@Override
		protected void onPostExecute(Long result) {
			// Runs on the UI thread, so the adapter can be attached here.
			dialog.dismiss();
			display();
		}
	}

	/**
	 * Caches a resized thumbnail on the waypoint via setTempIntro, and returns at once if one is
	 * already set. A null, "null" or blank URL gives no thumbnail. The file in local storage is
	 * tried first, then the web. Any exception is swallowed and leaves tempIntro null, so the next
	 * call tries again.
	 */
	public void getImage(Waypoint w) {
		BitmapDrawable bmd = null;
		try {
			if (w.getTempIntro() == null) {
				if ((w.getImageURL() == null) || w.getImageURL().equals("null")
						|| w.getImageURL().trim().equals("")) {

				} else {

					Bitmap bitmap = Utility.loadBitmapImageFromFile(Utility
							.localLocationImage(w));
					if (bitmap == null) {
						bitmap = Utility.loadBitmapImageFromWebOperations(w
								.getImageURL());
					}
					bmd = new BitmapDrawable(bitmap);
					float scaleWidth, scaleHeight;
					// The side not recalculated stays at 60. For 120x200, width < height, so
					// newWidth comes from Utils.calculateHeightS while newHeight stays 60, giving
					// scaleHeight = 60/200 = 0.3.
					int newWidth = 60;
					int newHeight = 60;
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					if (width < height) {
						newWidth = Utils.calculateHeightS(width, height);
					} else {
						newHeight = Utils.calculateWidthS(width, height);
					}

					scaleWidth = ((float) newWidth) / width;
					scaleHeight = ((float) newHeight) / height;
					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleHeight);
					Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
							width, height, matrix, true);
					bmd = new BitmapDrawable(resizedBitmap);

					w.setTempIntro(bmd);
				}
			}
		} catch (final Exception e) {

		}
	}

	/**
	 * Reads the outer listWaypoint directly, so it reflects whatever the activity holds at draw
	 * time.
	 */
	public class SearchAdapter extends BaseAdapter implements ListAdapter {
		Handler messageHandler = new Handler();
		Context context;
		MyFav search;
		LayoutInflater inflater;
		int progressInterval;

		public SearchAdapter(final MyFav aController, final Context c) {
			context = c;
			search = aController;
		}

		@Override
		public synchronized void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		public int getCount() {
			return listWaypoint.size();
		}

		public boolean areAllItemsSelectable() {
			return true;
		}

		public boolean isSelectable(final int index) {
			return true;
		}

		public boolean onKeyDown(final int keyCode, final KeyEvent event) {
			return false;
		}

		/**
		 * Returns null instead of throwing for a position outside the list.
		 */
		public Object getItem(final int position) {
			Object o = null;
			try {
				o = listWaypoint.get(position);
			} catch (final Exception e) {

			}
			return o;
		}

		public long getItemId(final int position) {
			return position;
		}

		/**
		 * A fresh row is inflated on every call, and convertView is not reused.
		 */
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			inflater = LayoutInflater.from(context);

			final LinearLayout cellLayout = (LinearLayout) inflater.inflate(
					R.layout.row_tour, null);
			cellLayout.setMinimumWidth(parent.getWidth());

			try {
				final Waypoint waypoint = listWaypoint
						.get(position);
				if (waypoint != null) {

					final TextView field = (TextView) cellLayout
							.findViewById(R.id.label);
					field.setText(waypoint.getTitle());
					field.setClickable(false);

					final TextView field2 = (TextView) cellLayout
							.findViewById(R.id.labelDesc);
					// The non-greedy pattern removes each tag separately, so "<b>Hi</b> there"
					// becomes "Hi there".
					field2.setText(waypoint.getDesc().replaceAll("<(.|\n)*?>",
							""));
					field2.setClickable(false);

					final ImageView localIcon = (ImageView) cellLayout
							.findViewById(R.id.icon1);
					// The local-tour marker is always hidden in this list.
					localIcon.setVisibility(View.GONE);

					final ImageView icon = ((ImageView) cellLayout
							.findViewById(R.id.icon));

					// Normally a cache hit filled by LocalImageLoader. If that failed, this
					// retries the load here before the row is drawn.
					getImage(waypoint);
					final BitmapDrawable bmd = waypoint.getTempIntro();
					if (bmd != null) {
						icon.setImageDrawable(bmd);
						icon.setVisibility(View.VISIBLE);
					} else {
						icon.setVisibility(View.GONE);
					}
					icon.setClickable(false);
				} else {
					cellLayout.removeAllViews();
				}
			} catch (final Exception e) {
				// Any failure while filling the row leaves it empty instead of breaking the list.
				cellLayout.removeAllViews();
			}

			return cellLayout;
		}
	}
}

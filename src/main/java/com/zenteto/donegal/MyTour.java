/*
 * Lists every stored tour and opens the tapped one in MyTourDetail. onResume reloads the tours
 * field that the adapter reads, refreshes the list, stops the background service and ends
 * proximity monitoring. A long press offers delete, which removes the tour from the list and then
 * through Utility.deleteATour. The adapter's getImage serves intro images from an on-disk cache.
 * When the file is missing it starts one background download per tour and redraws the rows after
 * the file is saved.
 */
package com.zenteto.donegal;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenteto.donegal.common.Utility;
import com.zenteto.donegal.database.DBAdapter;
import com.zenteto.donegal.model.Tour;
import com.zenteto.donegal.monitor.ProximityMonitor;
import com.zenteto.service.BackgroundService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MyTour extends ListActivity {
	private DBAdapter dba;
	/**
	 * Replaced as a whole by loadData. Adapter positions and context-menu positions index straight
	 * into it.
	 */
	private ArrayList<Tour> tours = new ArrayList<Tour>();
	protected SearchAdapter adapter;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mytour);

		dba = new DBAdapter(this);
		// The adapter starts on the empty list. Rows appear once onResume loads the tours and
		// notifies it.
		adapter = new SearchAdapter(this, this);
		setListAdapter(adapter);
		registerForContextMenu(this.getListView());
		// Ends any tour proximity monitoring when this screen opens, and again on each resume.
		ProximityMonitor.getInstance().endMonitorTour();
	}

	/**
	 * Method onResume(). Reloads the tours when the activity has resumed.
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// Replaces the list before super.onResume and tells the adapter, which reads the tours
		// field directly.
		loadData();
		adapter.notifyDataSetChanged();
		super.onResume();

		// Stops the background service on every return to this screen, if an instance exists.
		if (BackgroundService.getInstance() != null) {
			BackgroundService.getInstance().stopService();
		}
		ProximityMonitor.getInstance().endMonitorTour();
	}

	@Override
	protected void onListItemClick(final ListView l, final View v,
			final int position, final long id) {
		super.onListItemClick(l, v, position, id);

		final Tour tourTemp = (Tour) getListAdapter().getItem(position);

		dba.open();
		// Re-reads the full tour by id and resets the map settings before the detail screen opens.
		final Tour t = dba.getTour(tourTemp.getTourId());
		dba.resetMapSettings();
		dba.close();

		pushView(t);
	}

	private void pushView(final Tour aTour) {
		final Intent detail = new Intent(this, MyTourDetail.class);
		detail.putExtra("key", aTour);
		startActivity(detail);
	}

	/**
	 * Only swaps the reference, so the caller must notify the adapter afterwards, as onResume
	 * does.
	 */
	private void loadData() {
		dba.open();
		tours = dba.getAllTours();
		dba.close();
	}

	/**
	 * Method that creates the menu the first time.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		this.getMenuInflater().inflate(R.menu.submenu, menu);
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
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// info.position equals the index in tours, because getItem maps each position straight to
		// tours.get(position).
		final Tour t = tours.get(info.position);
		menu.setHeaderTitle(t.getName());
		// Delete is the only item, so onContextItemSelected acts without checking the item id.
		menu.add(0, 0, 0, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		final Tour t = tours.get(info.position);
		// Removed from the in-memory list first, then from storage, so the row disappears without
		// reloading from the database.
		tours.remove(info.position);
		Utility.deleteATour(dba, t.getTourId());
		adapter.notifyDataSetInvalidated();
		return true;
	}

	public class SearchAdapter extends BaseAdapter implements ListAdapter {
		Handler messageHandler = new Handler();
		// Tours whose intro image is being fetched, so redrawn rows start no second download.
		// Touched on the UI thread only.
		Set<Integer> fetching = new HashSet<Integer>();
		Context context;
		MyTour search;
		LayoutInflater inflater;
		int progressInterval;

		public SearchAdapter(final MyTour aController, final Context c) {
			context = c;
			search = aController;
		}

		@Override
		public synchronized void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		public int getCount() {
			return tours.size();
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
		 * Out-of-range positions return null. getView's instanceof check then turns that into an
		 * empty row.
		 */
		public Object getItem(final int position) {
			Object o = null;
			try {
				o = tours.get(position);
			} catch (final Exception e) {

			}
			return o;
		}

		public long getItemId(final int position) {
			return position;
		}

		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			// A fresh row is inflated on every call, and convertView is not reused.
			inflater = LayoutInflater.from(context);

			final LinearLayout cellLayout = (LinearLayout) inflater.inflate(
					R.layout.row_tour, null);
			cellLayout.setMinimumWidth(parent.getWidth());

			try {
				if (getItem(position) instanceof Tour) {
					final Tour t = (Tour) getItem(position);

					final TextView label = (TextView) cellLayout
							.findViewById(R.id.label);

					label.setText(t.getName());

					final TextView desc = (TextView) cellLayout
							.findViewById(R.id.labelDesc);

					// A null description shows as empty. Otherwise each HTML tag is removed, so
					// "<p>Walk</p>" shows "Walk".
					desc.setText(t.getDesc() == null ? "" : t.getDesc().replaceAll("<(.|\n)*?>", ""));

					final ImageView localIcon = (ImageView) cellLayout
							.findViewById(R.id.icon1);
					// The second icon marks tours that Utility.isLocal reports as held locally.
					if (Utility.isLocal(t)) {
						localIcon.setVisibility(View.VISIBLE);
					} else {
						localIcon.setVisibility(View.GONE);
					}

					final ImageView icon = ((ImageView) cellLayout
							.findViewById(R.id.icon));

					// Null while the image is still downloading. The row is redrawn by
					// notifyDataSetChanged once the file is saved.
					final BitmapDrawable bmd = getImage(t);
					if (bmd != null) {
						icon.setImageDrawable(bmd);
						icon.setVisibility(View.VISIBLE);
					} else {
						icon.setVisibility(View.GONE);
					}
				} else {
					cellLayout.removeAllViews();
				}
			} catch (final Exception e) {
				cellLayout.removeAllViews();
			}

			return cellLayout;
		}

		/**
		 * Builds the cache path from rootDir(), the tour id and the file name after the last
		 * slash. For id 7 and "img/a.jpg" this gives rootDir() + "7/a.jpg". A missing file is
		 * downloaded in the background and saved there, so later calls read from disk. A null or literal "null"
		 * intro image returns null.
		 */
		public BitmapDrawable getImage(final Tour aTour) {
			File f;
			Bitmap bitmap;
			BitmapDrawable bmd = null;

			final StringBuilder sb = new StringBuilder();
			if ((aTour.getIntroImage() == null)
					|| aTour.getIntroImage().equals("null")) {
			} else {
				sb.append(Utility.rootDir());
				sb.append(aTour.getTourId());
				sb.append("/");
				sb.append(aTour.getIntroImage().substring(
						aTour.getIntroImage().lastIndexOf("/") + 1));

				f = new File(sb.toString());
				if (f.exists()) {
					bitmap = Utility.loadBitmapImageFromFile(f);
					bmd = new BitmapDrawable(bitmap);
				} else if (fetching.add(aTour.getTourId())) {
					// Fetched off the UI thread; once it is saved the rows are drawn again from disk.
					new Thread(new Runnable() { public void run() {
					// The same cache path built in sb is passed as the save target, so the next
					// getView finds the file with f.exists().
					final Bitmap bitmap = Utility.loadBitmapImageFromWebOperationsSave(
							aTour.getIntroImage(), sb.toString(), ""
									+ aTour.getTourId());
					messageHandler.post(new Runnable() { public void run() {
						// Cleared on the UI thread whether or not the download worked, so a failed
						// fetch is retried on the next draw. Only a successful one redraws the
						// list.
						fetching.remove(aTour.getTourId());
						if (bitmap != null)
							notifyDataSetChanged();
					}});
					}}).start();
				}
			}
			return bmd;
		}
	}
}

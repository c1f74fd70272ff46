/*
 * Reads the bookmarks and then the history once, in onCreate, into a flat list of Entry rows; two
 * of these rows are headers, marked by a null url. The adapter disables the header rows, and the
 * tap and long-press handlers skip them too, so only real rows reach returnUrl. returnUrl hands
 * the url and a new-tab flag back to the caller and closes the screen. Example: 2 bookmarks and 3
 * history rows give 7 positions, with headers at 0 and 3.
 */
package com.np.comvigo.ui.activities;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.np.comvigo.R;
import com.np.comvigo.model.DbAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One list: a "Bookmarks" header row, the bookmarks, a "History" header row, then the history.
 * A tap returns the url; the long-press menu can return it for a new tab.
 */
public class BookmarksHistoryActivity extends ListActivity {

	private static final String EXTRA_ID_URL = "EXTRA_ID_URL";
	private static final String EXTRA_ID_NEW_TAB = "EXTRA_ID_NEW_TAB";

	private static final int CONTEXT_MENU_OPEN_IN_NEW_TAB = 1;

	/**
	 * A row of the list. A header has no url.
	 */
	private static class Entry {
		final String title;
		final String url;

		Entry(String title, String url) {
			this.title = title;
			this.url = url;
		}

		/**
		 * A null url is reserved for headers; addRows drops database rows without a url so they
		 * cannot pass as headers.
		 */
		boolean isHeader() {
			return url == null;
		}

		/** The title, or the url when there is no title. */
		String label() {
			return title != null && title.length() > 0 ? title : url;
		}
	}

	private EntryAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarks_history_activity);
		setTitle(R.string.BookmarksHistoryActivity_Title);

		mAdapter = new EntryAdapter(this, loadEntries());
		setListAdapter(mAdapter);
		registerForContextMenu(getListView());
	}

	/**
	 * Opens and closes its own DbAdapter. On a database error the rows read so far are kept and
	 * the error is logged, so the screen may show only part of the list.
	 */
	private List<Entry> loadEntries() {
		List<Entry> entries = new ArrayList<Entry>();
		DbAdapter dbAdapter = new DbAdapter(this);
		try {
			dbAdapter.open();

			entries.add(new Entry(getString(R.string.BookmarksHistoryActivity_BookmarksHeader), null));
			addRows(entries, dbAdapter.getBookmarks());

			entries.add(new Entry(getString(R.string.BookmarksHistoryActivity_HistoryHeader), null));
			addRows(entries, dbAdapter.getHistory());
		} catch (Exception e) {
			Log.e("BookmarksHistoryActivity", "Unable to read bookmarks and history", e);
		} finally {
			dbAdapter.close();
		}
		return entries;
	}

	private static void addRows(List<Entry> entries, Cursor c) {
		try {
			// The columns are looked up by name, so this works for both cursors even though their
			// column sets differ.
			int titleIndex = c.getColumnIndex(DbAdapter.KEY_TITLE);
			int urlIndex = c.getColumnIndex(DbAdapter.KEY_URL);
			while (c.moveToNext()) {
				String url = c.getString(urlIndex);
				if (url != null) {
					entries.add(new Entry(c.getString(titleIndex), url));
				}
			}
		} finally {
			c.close();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Entry entry = mAdapter.getItem(position);
		if (entry != null && !entry.isHeader()) {
			returnUrl(entry.url, false);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Menu positions map straight to the adapter because no header views are added to the
		// list.
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		Entry entry = mAdapter.getItem(position);
		if (entry != null && !entry.isHeader()) {
			menu.setHeaderTitle(entry.label());
			menu.add(0, CONTEXT_MENU_OPEN_IN_NEW_TAB, 0, R.string.BookmarksHistoryActivity_MenuOpenInNewTab);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == CONTEXT_MENU_OPEN_IN_NEW_TAB) {
			int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
			Entry entry = mAdapter.getItem(position);
			if (entry != null && !entry.isHeader()) {
				returnUrl(entry.url, true);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private void returnUrl(String url, boolean newTab) {
		Intent result = new Intent();
		result.putExtra(EXTRA_ID_URL, url);
		result.putExtra(EXTRA_ID_NEW_TAB, newTab);
		// Finishing right after setResult delivers the result to the activity that started this
		// one.
		setResult(RESULT_OK, result);
		finish();
	}

	private static class EntryAdapter extends ArrayAdapter<Entry> {
		private final LayoutInflater mInflater;

		EntryAdapter(Context context, List<Entry> entries) {
			super(context, R.layout.bookmarks_history_row, entries);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false tells ListView to ask isEnabled for each row, which is how the
			// headers become unclickable.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return !getItem(position).isHeader();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled between headers and entries, so both branches below set the
			// typeface and the url visibility. Leaving either out would let a bold title or a
			// hidden url carry over to the next row.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.bookmarks_history_row, parent, false);
			}
			TextView titleView = (TextView) convertView.findViewById(R.id.BookmarksHistoryRowTitle);
			TextView urlView = (TextView) convertView.findViewById(R.id.BookmarksHistoryRowUrl);

			Entry entry = getItem(position);
			if (entry.isHeader()) {
				titleView.setText(entry.title);
				titleView.setTypeface(null, Typeface.BOLD);
				urlView.setVisibility(View.GONE);
			} else {
				// label falls back to the url when the title is empty, so an entry row never shows
				// a blank title.
				titleView.setText(entry.label());
				titleView.setTypeface(null, Typeface.NORMAL);
				urlView.setText(entry.url);
				urlView.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}
}

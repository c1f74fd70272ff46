/*
 * Writes one page visit, title and URL, into history through a DbAdapter that it opens for this
 * single update and closes again in every case. A failure is logged rather than thrown, so the
 * thread running it is not ended by an error.
 */
package com.np.comvigo.ui.runnables;

import android.content.Context;
import android.util.Log;

import com.np.comvigo.model.DbAdapter;

/**
 * Records one visit in the history. Meant to run on a background thread.
 */
public class HistoryUpdater implements Runnable {

	private Context mContext;
	private String mTitle;
	private String mUrl;

	public HistoryUpdater(Context context, String title, String url) {
		mContext = context;
		mTitle = title;
		mUrl = url;
	}

	@Override
	public void run() {
		DbAdapter dbAdapter = new DbAdapter(mContext);
		try {
			dbAdapter.open();
			dbAdapter.updateHistory(mTitle, mUrl);
		} catch (Exception e) {
			Log.e("HistoryUpdater", "Unable to update history: " + e.getMessage(), e);
		} finally {
			dbAdapter.close();
		}
	}
}

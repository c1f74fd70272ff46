/*
 * Shows Controller's download list through an adapter that wraps the shared list itself. The
 * screen registers for download events while it is alive and refreshes on every finished download.
 * Each row shows the file name with Running, Finished, or a failure message that includes the
 * error text.
 */
package com.np.comvigo.ui.activities;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.np.comvigo.R;
import com.np.comvigo.controllers.Controller;
import com.np.comvigo.events.EventController;
import com.np.comvigo.events.IDownloadEventsListener;
import com.np.comvigo.model.DownloadItem;

import java.util.List;

/**
 * Lists the downloads of this session with their state.
 */
public class DownloadsListActivity extends ListActivity implements IDownloadEventsListener {

	private DownloadsAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloads_list_activity);
		setTitle(R.string.DownloadsListActivity_Title);

		// The adapter uses the shared list directly, so downloads added later show up at the next
		// refresh.
		mAdapter = new DownloadsAdapter(this, Controller.getInstance().getDownloadList());
		setListAdapter(mAdapter);

		EventController.getInstance().addDownloadListener(this);
	}

	@Override
	protected void onDestroy() {
		// Unregistering here stops EventController from keeping and calling this destroyed screen.
		EventController.getInstance().removeDownloadListener(this);
		super.onDestroy();
	}

	@Override
	public void onDownloadEvent(String event, Object data) {
		if (event.equals("EVT_DOWNLOAD_ON_FINISHED")) {
			// Events arrive on the main thread, so the adapter can be refreshed directly here.
			mAdapter.notifyDataSetChanged();
		}
	}

	private static class DownloadsAdapter extends ArrayAdapter<DownloadItem> {
		private final LayoutInflater mInflater;

		DownloadsAdapter(Context context, List<DownloadItem> items) {
			super(context, R.layout.downloads_list_row, items);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.downloads_list_row, parent, false);
			}
			TextView fileNameView = (TextView) convertView.findViewById(R.id.DownloadRowFileName);
			TextView statusView = (TextView) convertView.findViewById(R.id.DownloadRowStatus);

			DownloadItem item = getItem(position);
			fileNameView.setText(item.getFileName());
			// The order matters: the error is checked only after isFinished, because the error is
			// also null while the download is running.
			if (!item.isFinished()) {
				statusView.setText(R.string.DownloadsListActivity_Running);
			} else if (item.getErrorMessage() == null) {
				statusView.setText(R.string.DownloadsListActivity_Finished);
			} else {
				statusView.setText(getContext().getString(R.string.DownloadsListActivity_Failed, item.getErrorMessage()));
			}
			return convertView;
		}
	}
}

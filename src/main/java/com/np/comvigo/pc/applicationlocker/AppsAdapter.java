/*
 * Feeds the shared AppsCollection list to a ListView, reading its size and items from
 * AppsCollection.get() on every call, so a list swapped in by refreshAppsList appears after
 * notifyDataSetChanged. Each row shows the app's label, its icon and a Locked or Unlocked text,
 * taking the state from the app's AppsDatabase row when there is one and from SpUtils otherwise.
 */
package com.np.comvigo.pc.applicationlocker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.np.comvigo.R;

public class AppsAdapter extends BaseAdapter {  

	private Context mContext;

	public AppsAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return AppsCollection.get().getApplications().size();
	}

	@Override
	public Application getItem(int pos) {
		return AppsCollection.get().getApplications().get(pos);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// A recycled row is reused and a new one is inflated only when none is passed in; fillView
		// sets all three views, so no value from a previous row stays on screen.
		if(convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_app, null);

		fillView(pos, convertView);  
		return convertView;
	}

	/**
	 * Column order matters: fillView reads the status as result[1].
	 */
	private String[] mSelection = new String[] {
	        "package_name",
	        "status"
		};

	private void fillView(int pos, View viewContainer) {
		Application app = AppsCollection.get().getApplications().get(pos);

		TextView textView = (TextView) viewContainer.findViewById(R.id.name);
		ImageView imageView = (ImageView) viewContainer.findViewById(R.id.icon);
		TextView lockText = (TextView) viewContainer.findViewById(R.id.text_lock);

		textView.setText(app.label);
		imageView.setImageDrawable(app.icon);

		String[] args = { app.packageName };

		String [] result = AppsDatabase.getAppInfo(mContext, mSelection, args);

		if (result != null) {
			// Status "1" means unlocked, matching refreshAppsList, which stores 1 for an unlocked
			// app and 0 for a locked one.
			if (result[1].equalsIgnoreCase("1")) {
				lockText.setText("Unlocked");	
			} else {
				lockText.setText("Locked");
			}
		} else {
			// With no database row for the package, the lock state comes from SpUtils instead.
			boolean locked = SpUtils.from(mContext).isEntityLocked(app.packageName);
			
			if (locked) {
				lockText.setText("Locked");
			} else {
				lockText.setText("Unlocked");
			}
		}

	}

}

/*
 * Shows the shared AppsCollection list of launcher apps and flips an app's locked state when its
 * row is tapped, storing the change through SpUtils. If the app has time slots set, a yes/no
 * dialog asks first; otherwise the flip happens at once, and either way the adapter is told to
 * redraw. When the screen stops, a background thread refreshes the app list and sends locally
 * modified app states to the server through RemoteAppsControl. The setDobro flag is set false in
 * onCreate and true again in onDestroy.
 */
package com.np.comvigo.pc.applicationlocker;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.np.comvigo.R;
import com.np.comvigo.pc.remoteappscontrol.RACUtils;
import com.np.comvigo.pc.remoteappscontrol.RemoteAppsControl;
import com.np.comvigo.utils.ApplicationUtils;

public class ApplicationListActivity extends ListActivity {
	
	private static final String TAG = ApplicationListActivity.class.getSimpleName();
    
    private AppsAdapter mAppsAdapter;
    private ListView mAppsListView;
    
    public boolean StatusChangeFlag = false;
    /**
     * Holds the last tapped app, and the dialog's listener reads it only when the user confirms,
     * so a second tap before confirming changes which app gets flipped.
     */
    public Application App = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SpUtils.from(this).setDobro(false);
		mAppsListView = this.getListView();
        mAppsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				try
				{
					SpUtils spUtils = SpUtils.from(getApplicationContext());
					// The position indexes AppsCollection's current list directly, because the
					// adapter serves rows from that same list by index.
					App = mAppsAdapter.getItem(pos);
					
					// Apps with time slots need confirmation; the dialog's positive listener does
					// the same flip as the branch below.
					if (spUtils.isTimeSetForApp(App.packageName)) {
						ApplicationUtils.showYesNoDialog(ApplicationListActivity.this, android.R.drawable.ic_dialog_alert, R.string.Commons_AppStatusChange, R.string.Commons_AppStatusChangeMessage,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										SpUtils spUtils = SpUtils.from(getApplicationContext());
										
										// A locked app is unlocked and an unlocked one locked; the
										// other two arguments are the same in both directions.
										if (spUtils.isEntityLocked(App.packageName)) {
											spUtils.lockUnlockEntity(App.packageName, false, "0", true);
										} else {
											spUtils.lockUnlockEntity(App.packageName, true, "0", true);
										}
										// This redraw makes AppsAdapter run fillView again, which
										// reads the new lock state for each row.
										mAppsAdapter.notifyDataSetChanged();
									}
								});
					} else {
						if (spUtils.isEntityLocked(App.packageName)) {
							spUtils.lockUnlockEntity(App.packageName, false, "0", true);
						} else {
							spUtils.lockUnlockEntity(App.packageName, true, "0", true);
						}
						mAppsAdapter.notifyDataSetChanged();
					}
				}
				catch(Exception e)
				{
					// Any failure is only logged, so the tap leaves the list and stored state as
					// they were.
					Log.i("ApplicationListActivity - onItemClick","Exception: " + e.getMessage(),e);
				}
			}
		});
		
        // Until initView runs, mAppsAdapter is null; the click listener only touches it on a tap,
        // after the adapter is set.
        initView();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Retries until the send succeeds or there is nothing to send. While offline, or after a
		// failed try, it waits 1000*60 = 60000 ms between checks.
		new Thread() {
			public void run() {
				boolean success = false;
				while(!success) {
					
					try {
						if(RACUtils.isOnline(getApplicationContext())) {
							RemoteAppsControl RAC = new RemoteAppsControl(getApplicationContext());
							
							//refresh the list of apps to include apps that were installed now as well
							AppsCollection.get().refreshAppsList(getApplicationContext());
							// The list shown reads the refreshed list: tell it on the UI thread.
							runOnUiThread(new Runnable() {
								public void run() {
									mAppsAdapter.notifyDataSetChanged();
								}
							});
							// Reads the list just refreshed above, so newly installed apps are
							// included in the request.
							String requestXML = RAC.getApplicationsSOAPXML(AppsCollection.get().getApplications(), false, false, false);
							
							//if locally modified apps are found then send them to the server
							if(requestXML != null) {
								success = RAC.updateAppsStatusToServer(requestXML);
								if(success) {
									//if success reset the locally modified state of apps
									AppsDatabase.resetLocallyModifiedStateofApps(getApplicationContext(), 0);
								} else {
									Thread.sleep(1000*60);
								}
							} else {
								success = true;
							}
						} else {
							Thread.sleep(1000*60);
						}
					} catch (Exception e) {
						// An exception, including one thrown during a sleep, also leads to a 60000
						// ms wait before the loop tries again.
						Log.i(TAG+ " onStop()", "Exeption in thread spawned by ApplicationListActivity to save apps status: " + e.getMessage());
						success = false;
						SystemClock.sleep(1000*60);
					}
				}
			}
		}.start();
	}
	
	@Override
	protected void onDestroy() {
		// Puts back the value that onCreate cleared.
		SpUtils.from(this).setDobro(true);
		super.onDestroy();
	}
    
    public void initView() {
        // The adapter keeps no copy of the list and reads AppsCollection on every call, so
        // notifyDataSetChanged is enough after a refresh.
        mAppsAdapter = new AppsAdapter(this);
        mAppsListView.setAdapter(mAppsAdapter);
    }

    @Override
	protected void onPause() {
		// commit writes the preference synchronously, before the pause continues.
		SharedPreferences settings = getSharedPreferences("launch_from_settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("launch_login", false);
		editor.commit();
		
		super.onPause();
	}
    
}

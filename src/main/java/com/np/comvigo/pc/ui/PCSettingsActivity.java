/*
 * Lets a user who has already logged in switch the parental filter and device-admin protection on
 * or off from a preferences screen. The password from the launching intent is reused for server
 * requests. Turning the filter on sends an authorize request, locks the "manage_apps" entry,
 * starts the blocking and remote-control services, then asks for device admin. Turning it off
 * sends a leave request; its reply, delivered to mHandler, either removes device admin or restores
 * the checkbox. Both checkbox states are read from SpUtils and DevicePolicyManager at create and
 * start, and the filter state is written back to SpUtils on every pause.
 */
package com.np.comvigo.pc.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.np.comvigo.R;
import com.np.comvigo.pc.applicationlocker.AppBlockHelper;
import com.np.comvigo.pc.applicationlocker.MGDeviceAdmin;
import com.np.comvigo.pc.applicationlocker.SpUtils;
import com.np.comvigo.pc.clientserver.LoginStateHelper;
import com.np.comvigo.pc.clientserver.RequestHelper;
import com.np.comvigo.pc.remoteappscontrol.RACWakefulReceiver;

public class PCSettingsActivity extends PreferenceActivity {

	/**
	 * Intent extra key under which PCValidateActivity passes the password typed at login.
	 */
	public static final String EXTRA_PASS = "pass";

	private ComponentName mComponentName;
	private DevicePolicyManager mDPM;
	CheckBoxPreference enableFilterCheckboxPref;
	CheckBoxPreference enableDACheckboxPref;
	private RequestHelper mRequestHelper;
	/**
	 * Request code for the device-admin prompt; onActivityResult ignores both code and result, so
	 * any returning activity starts the block service and finishes this screen.
	 */
	private int REQUEST_RE_ENABLE = 222;
	/**
	 * Password from the launching intent, null when the extra is absent; it is sent unchanged with
	 * both the authorize and the leave request.
	 */
	private String mPass;

	private static final int ERROR_DIALOG = 0;

	/**
	 * Replies: REQUEST_OK for success, REQUEST_FAIL for failure.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RequestHelper.REQUEST_OK:
				setExtendedSecurityOff();
				break;
			case RequestHelper.REQUEST_FAIL:

				// The server refused to turn the filter off, so the box is checked again to match
				// the state that still holds; the dialog is skipped once the activity is
				// finishing.
				enableFilterCheckboxPref.setChecked(true);
				if (!isFinishing()) {
					showDialog(ERROR_DIALOG);
				}
				break;
			}

		}
	};

	/**
	 * Handles only REQUEST_FAIL, showing an alert with the port failure text; other message codes
	 * are dropped.
	 */
	private Handler mPortHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case RequestHelper.REQUEST_FAIL:
				// Any exception from building or showing the alert is logged and swallowed so the
				// handler itself never throws.
				try {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							PCSettingsActivity.this);

					alertDialogBuilder.setTitle(android.R.string.dialog_alert_title);
					alertDialogBuilder.setMessage(getString(R.string.rac_port_failure_msg));
					
					alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
					alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				} catch (Exception ex) {

					Log.e("", "", ex);
				}

				break;
			}

		}

	};

	private DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			dialogInterface.dismiss();

		}
	};

	/**
	 * Starts turning the filter off by sending the leave request, then stops the remote-control
	 * service without waiting for the reply. Returns false only when sending the request throws,
	 * and in that case the service is left running.
	 */
	private boolean setFilterOff() {
		boolean bReturn = true;
		try {

			// The server reply arrives on mHandler: REQUEST_OK removes device admin, REQUEST_FAIL re-checks the
			// filter box and shows the error dialog.
			mRequestHelper.makeLeaveRequest(mPass, mHandler);

		} catch (Exception ex) {
			Log.e(getClass().getSimpleName(), "Exception in switch off filter",
					ex);
			return false;
		}

		// Stopping the service is best effort; a failure here does not change the result.
		try {
			new RACWakefulReceiver().stopRACService(getApplicationContext());
		} catch (Exception exc) {
		}
		return bReturn;
	}

	/**
	 * Turns the filter on locally right away. The authorize request is sent with a null handler,
	 * so its reply is not observed here, and the lock and login state are set regardless. Returns
	 * false if any of these three steps throws, which stops the caller from asking for device
	 * admin.
	 */
	private boolean setFilterOn() {
		boolean bReturn = true;
		try {
			RequestHelper mHelper = new RequestHelper(this);

			mHelper.makeAutorizeRequest(
					SpUtils.from(getApplicationContext()).getLoginIDFromDB(),
					mPass,
					SpUtils.from(this).getUserNameFromDB(),
					null);

			SpUtils.from(getApplicationContext()).lockUnlockEntity(
					"manage_apps", true, "0", false);

			new LoginStateHelper(getApplicationContext()).setLoginState(true);					

		} catch (Exception ex) {
			Log.d("Exception while switching on the filter: ", ex.getMessage());
			return false;
		}

		// Each service is started best effort; a failure in one does not skip the other or change
		// the result.
		try {
			new AppBlockHelper().startAppBlockService(getApplicationContext());
		} catch (Exception ex) {
		}
		try {
			new RACWakefulReceiver().startRACService(getApplicationContext());
		} catch (Exception ex) {
		}

		return bReturn;
	}

	/**
	 * Removes this app's device admin and unchecks its box; if removal throws, it returns false
	 * and leaves the box unchanged.
	 */
	private boolean setExtendedSecurityOff() {
		boolean bReturn = false;
		try {

			mDPM.removeActiveAdmin(new ComponentName(getApplicationContext(),
					MGDeviceAdmin.class));
			enableDACheckboxPref.setChecked(false);
			bReturn = true;
		} catch (Exception ex) {
			Log.e(getClass().getSimpleName(),
					"Exception in if ExtendedSecurity off ", ex);
		}
		return bReturn;
	}

	/**
	 * Asks the system to grant device admin when it is not active yet, then checks the box.
	 * Returns true when the prompt was launched or admin was already active. Returns false when no
	 * activity handles the prompt or another step throws.
	 */
	private boolean setExtendedSecurityOn() {

		boolean bReturn = false;
		try {

			if (!mDPM.isAdminActive(mComponentName)) {
				// Records that the admin prompt was opened from settings; onBackPressed and
				// onDestroy set the flag back to false while the admin box is checked.
				SharedPreferences settings = getSharedPreferences(
						"launch_from_settings",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("launch_login",
						true);
				editor.commit();

				Intent intent = new Intent(
						DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
						mComponentName);
				intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
						getResources().getString(R.string.DA_Description));

				try {
					startActivityForResult(intent, REQUEST_RE_ENABLE);
				} catch (ActivityNotFoundException ex) {
					Log.d("Exception while enabling the device admin::",
							ex.getMessage());
					return bReturn;
				}
			}
			// The box is checked as soon as the prompt opens, before the user answers; onStart
			// reads the real admin state again when this screen returns.
			enableDACheckboxPref.setChecked(true);
			bReturn = true;
		} catch (Exception ex) {
			Log.d("Exception while switching on ExtendedSecurity: ",
					ex.getMessage());
		}
		return bReturn;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Both boxes are synced again on every start, so admin granted or revoked in system
		// settings shows up on return.
		if (SpUtils.from(this).isEntityLocked(
				"manage_apps"))
			enableFilterCheckboxPref.setChecked(true);
		else
			enableFilterCheckboxPref.setChecked(false);
		if (mDPM.isAdminActive(mComponentName))
			enableDACheckboxPref.setChecked(true);
		else
			enableDACheckboxPref.setChecked(false);
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		mComponentName = new ComponentName(this, MGDeviceAdmin.class);
		mRequestHelper = new RequestHelper(this);

		Intent intent = getIntent();
		mPass = loadPassFromIntent(intent);

		addPreferencesFromResource(R.layout.pc_settings_activity);
		enableFilterCheckboxPref = (CheckBoxPreference) getPreferenceManager()
				.findPreference("EnableFilter");
		enableDACheckboxPref = (CheckBoxPreference) getPreferenceManager()
				.findPreference("EnableDA");
		// The admin box is greyed out, so it is only changed by code such as the filter flow, even
		// though a click listener is attached below.
		enableDACheckboxPref.setEnabled(false);

		// Maintain UI element according to filter
		if (SpUtils.from(this).isEntityLocked(
				"manage_apps"))
			enableFilterCheckboxPref.setChecked(true);
		else
			enableFilterCheckboxPref.setChecked(false);
		if (mDPM.isAdminActive(mComponentName))
			enableDACheckboxPref.setChecked(true);
		else
			enableDACheckboxPref.setChecked(false);
		// On click listener for filter
		enableFilterCheckboxPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						try {
							// CheckBoxPreference toggles its checked state before this listener
							// runs, so isChecked gives the value the user just chose.
							if (enableFilterCheckboxPref.isChecked()) {
								if (setFilterOn()) {
									// Device admin is requested only after the local filter steps
									// succeeded.
									setExtendedSecurityOn();
								}
							} else {
								// Device admin is removed when the server accepts the leave
								// request (mHandler, REQUEST_OK).
								setFilterOff();
							}
						} catch (Exception e) {
							Log.e("enableFilterCheckboxPref",
									"Exception enableFilterCheckboxPref: "
											+ e.getLocalizedMessage(), e);
						}
						// False marks the click as not consumed, so the preference's default click
						// handling still runs.
						return false;
					}
				});

		// On click listener for device admin
		enableDACheckboxPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						try {
							if (enableDACheckboxPref.isChecked()) {
								setExtendedSecurityOn();
							} else {
								setExtendedSecurityOff();
							}
						} catch (Exception e) {
							Log.e("enableFilterCheckboxPref",
									"Exception enableFilterCheckboxPref: "
											+ e.getLocalizedMessage(), e);
						}
						return true;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Whatever the admin prompt returned, including a refusal, the block service is started
		// and this screen closes.
		startMyService();

	}

	private void startMyService() {
		new AppBlockHelper().startAppBlockService(getApplicationContext());
		finish();
	}

	private String loadPassFromIntent(Intent intent) {
		if (intent != null && intent.hasExtra(EXTRA_PASS)) {
			return intent.getStringExtra(EXTRA_PASS);
		}
		return null;
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Writes the filter box back into the "manage_apps" lock on every pause, so unchecking the
		// box unlocks locally even before the leave request is answered.
		SpUtils.from(getApplicationContext()).lockUnlockEntity(
				"manage_apps",
				enableFilterCheckboxPref.isChecked(), "0", false);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case ERROR_DIALOG:
			AlertDialog.Builder builer = new AlertDialog.Builder(this);
			// The message set here is replaced in onPrepareDialog before each display.
			dialog = builer.setTitle(android.R.string.dialog_alert_title)
					.setMessage("Some message")

					.setPositiveButton(android.R.string.ok,
							positiveButtonClickListener).create();
			break;
		}

		return dialog;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case ERROR_DIALOG:
			if (dialog instanceof AlertDialog) {
				AlertDialog alertDialog = (AlertDialog) dialog;

				alertDialog
						.setMessage("Filter switch off failed. Try again later.");
				alertDialog.show();
			}
			break;
		}
	}
	
	@Override
	public void onBackPressed() {		
		super.onBackPressed();
		// Leaving with the admin box checked clears the launch_login flag that
		// setExtendedSecurityOn set.
		if (enableDACheckboxPref.isChecked()) {
			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences(
							"launch_from_settings",
							Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("launch_login",
					false);
			editor.commit();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Same reset as in onBackPressed, covering exits that do not go through the back key.
		if (enableDACheckboxPref.isChecked()) {
			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences(
							"launch_from_settings",
							Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("launch_login",
					false);
			editor.commit();
		}
	}

}

/*
 * Runs the login screen that sits in front of protected actions, chosen by the "Action" extra.
 * Button clicks go to RequestHelper calls whose replies arrive on mHandler. mHandler shows an
 * error dialog or passes the action to startReleventActivity. That method starts device-admin
 * setup, the settings screen, uninstall, or one of the app-list AsyncTasks. CallingAction is the
 * state these paths share. onCreate may rewrite it ("Register" becomes "StartUp") before any
 * server reply is handled.
 */
package com.np.comvigo.pc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.np.comvigo.R;
import com.np.comvigo.pc.applicationlocker.AppBlockHelper;
import com.np.comvigo.pc.applicationlocker.ApplicationListActivity;
import com.np.comvigo.pc.applicationlocker.AppsCollection;
import com.np.comvigo.pc.applicationlocker.AppsDatabase;
import com.np.comvigo.pc.applicationlocker.MGDeviceAdmin;
import com.np.comvigo.pc.applicationlocker.SpUtils;
import com.np.comvigo.pc.clientserver.CredentialsHelper;
import com.np.comvigo.pc.clientserver.LoginStateHelper;
import com.np.comvigo.pc.clientserver.RequestHelper;
import com.np.comvigo.pc.clientserver.TokenHelper;
import com.np.comvigo.pc.remoteappscontrol.RACUtils;
import com.np.comvigo.pc.remoteappscontrol.RACWakefulReceiver;
import com.np.comvigo.pc.remoteappscontrol.RemoteAppsControl;
import com.np.comvigo.ui.activities.MPCBrowserMain;
import com.np.comvigo.utils.MGLog;
import com.np.comvigo.utils.SoapClientToCustomerWS;

/**
 * Each AsyncTask inner class captures the activity and its fields, so every task must be created
 * and executed from the UI thread.
 */
public class PCLoginActivity extends Activity {

	private RequestHelper mHelper;
	private CredentialsHelper mCredentialsHelper;
	private LoginStateHelper mLoginStateHelper;
	private EditText mEtLogin, mEtPassword, mEtUserName;
	/**
	 * The default is overwritten in onCreate from the intent extra, so the field holds whatever
	 * the launching intent sent.
	 */
	private String CallingAction = "ParentalControlOnOff";
	private TextView tvFilter_status;
	private TokenHelper mTokenHelper;

	/**
	 * Relies on onCreate having assigned tvFilter_status. onStart always runs after onCreate, so
	 * the label shows the current login state each time the screen becomes visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (new LoginStateHelper(this).isLogin())
			tvFilter_status.setText(getString(R.string.filter_Active));
		else
			tvFilter_status.setText(getString(R.string.filter_InActive));
	}

	/**
	 * Receives RequestHelper results for validate, authorize and leave requests. On failure,
	 * msg.arg1 selects the dialog; on success, the pending CallingAction is carried out.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case RequestHelper.REQUEST_FAIL:
				// The server codes 1 to 4 equal the dialog ids declared further down. Any other
				// code, including 0, falls to the connection error dialog. For example, arg1 = 4
				// leads to showDialog(TRIAL_EXPIRED_DIALOG).
				switch (msg.arg1) {
				case 1:
					showDialog(INACTIVE_ERROR_DIALOG);
					break;
				case 2:
					showDialog(MAXLIMIT_ERROR_DIALOG);
					break;
				case 3:
					showDialog(ERROR_DIALOG);
					break;

				case 4:
					showDialog(TRIAL_EXPIRED_DIALOG);
					break;
				default:
					showDialog(CONNECTION_ERROR_DIALOG);
				}
				break;

			case RequestHelper.REQUEST_OK:
				startReleventActivity(CallingAction);
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Used only for the port check started at the end of onCreate. A failure is only reported and
	 * does not stop the login flow, because both buttons have null listeners and just close the
	 * alert.
	 */
	private Handler mPortHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			AlertDialog.Builder alertDialogBuilder;
			AlertDialog alertDialog;

			switch (msg.what) {

			case RequestHelper.REQUEST_FAIL:
				try {

					alertDialogBuilder = new AlertDialog.Builder(
							PCLoginActivity.this);
					alertDialogBuilder.setTitle(android.R.string.dialog_alert_title);
					alertDialogBuilder
							.setMessage(getString(R.string.rac_port_failure_msg));
					alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
					alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
					alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				} catch (Exception ex) {
					Log.e("", "", ex);
				}

				break;

			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The rest of onCreate calls equals on CallingAction, so the launching intent must carry
		// an "Action" string extra.
		CallingAction = getIntent().getStringExtra("Action");
		mHelper = new RequestHelper(this);
		mLoginStateHelper = new LoginStateHelper(this);
		mCredentialsHelper = new CredentialsHelper(this);
		mTokenHelper = new TokenHelper(this);
	
		Window w = getWindow();
		// requestFeature has to come before setContentView, which is why the window is configured
		// before the layout is inflated.
		w.requestFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.pcloginactivity);
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
		tvFilter_status = (TextView) findViewById(R.id.filter_status);
		mEtLogin = (EditText) findViewById(R.id.PCLoginActivity_etLogin);
		mEtPassword = (EditText) findViewById(R.id.PCLoginActivity_etPassword);
		mEtUserName = (EditText) findViewById(R.id.PCLoginActivity_etUserName);

		
		mTvForgotPwd =(TextView)findViewById(R.id.forgotpassword);
	final	SpannableString content = new SpannableString(getText(R.string.forgotpassword));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

		mTvForgotPwd.setText(content);
		mTvForgotPwd.setTextColor(Color.CYAN);
		
		// When there is no saved login, the toggle action sends the user to the main browser
		// screen instead. finish() does not return from onCreate, so the rest of the setup still
		// runs on this finishing activity.
		if (CallingAction.equals("ParentalControlOnOff") && mCredentialsHelper
						.getUserLoginID() == null) {
			Intent intentMain = new Intent(PCLoginActivity.this,
					MPCBrowserMain.class);
			startActivity(intentMain);
			finish();
		}

		// Prefills the stored login and user name so only the password needs typing, and puts the
		// cursor there.
		if (mCredentialsHelper.getUserLoginID() != null) {
			mEtLogin.setText(mCredentialsHelper.getUserLoginID());
			mEtUserName.setText(mCredentialsHelper.getUserName());
			mEtPassword.requestFocus();
		}

		Button loginBtn = (Button) findViewById(R.id.PCLoginActivity_LoginBtn);

		// This alert only informs the user. Login stays possible, and the click handler checks
		// connectivity again through RACUtils.isOnline.
		if (!isNetworkAvailable()) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					PCLoginActivity.this);
			alertDialogBuilder.setTitle(android.R.string.dialog_alert_title);
			alertDialogBuilder.setMessage(getString(R.string.No_Internet_Msg));
			alertDialogBuilder.setPositiveButton(android.R.string.ok,null);			
			alertDialogBuilder.setNegativeButton(android.R.string.cancel,null);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}

		
		mTvForgotPwd.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				// The login is trimmed here, so whitespace-only input counts as blank. A non-blank
				// login starts the server lookup.
				if (mEtLogin.getText().toString().trim().equals("")){
					Toast toast = Toast.makeText(PCLoginActivity.this,"Please enter a valid user name.",Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 10, 10);
					toast.show();
				}else{
					RetrievePassword rp = new RetrievePassword();
					rp.execute();
				}

			}
		});
		loginBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				String password = mEtPassword.getText().toString();
// The registration token is read on every click. Both request paths send it with validate
// requests, and the logged-in path also uses it to derive the master password.
String regkey = mTokenHelper.loadToken();
				// All three fields must be non-empty; these checks do not trim. A failed check
				// returns silently without any message.
				if (mEtLogin.getText().toString().equals("")
						|| mEtPassword.getText().toString().equals("") 
						|| mEtUserName.getText().toString().equals("")
						
						) {

					return;
				}	
				
				
				
				// If a login is already stored, the entered login must equal it. A different
				// account gets the wrong-password alert and no request is made.
				if (mLoginStateHelper.isLogin()) {
					if (!mEtLogin.getText().toString().equals(
							mCredentialsHelper.getLogin())) {

						try {

							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
									view.getContext());
							alertDialogBuilder
									.setTitle(android.R.string.dialog_alert_title);
							alertDialogBuilder
									.setMessage(getString(R.string.Wrong_password));
							alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
							alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
							AlertDialog alertDialog = alertDialogBuilder
									.create();
							alertDialog.show();

						} catch (Exception ex) {
							Log.e("", "", ex);
						}
						return;

					}
				// Get Key length
				int key_len = regkey.length();
				// Master password derived from the registration key; allows uninstall without the server
				String masterPwd = Integer.toString(((regkey.charAt(key_len-1)+1)*100000)+((regkey.charAt(key_len-2)+2)*10000)+((regkey.charAt(key_len-3)+3)*1000)+((regkey.charAt(key_len-4)+4)*100)+((regkey.charAt(key_len-6)+5)*10)+(regkey.charAt(key_len-8)+6));
					// The derived master password reads characters up to eight from the end of the
					// token, so the token must have at least eight characters. It is accepted only
					// for the uninstall action and skips the server entirely; for every other
					// action the entered password goes to the server.
					if (password.equals(masterPwd) && CallingAction.equals("UninstallParentalControl")) {
						startReleventActivity(CallingAction);
					} else if (RACUtils.isOnline(getApplicationContext())) {
						// These four actions are validated with the registration key. Any other
						// action, such as "StartUp", uses the authorize request instead. Either
						// reply comes back on mHandler.
						if (CallingAction.equals("UpdateAppstoServerRAC") || CallingAction
								.equals("ManageAppsRAC") || CallingAction
								.equals("UninstallParentalControl") || CallingAction
								.equals("ParentalControlOnOff")) {
							mHelper.makeValidateUserRequest(regkey,mEtLogin.getText().toString(), mEtPassword.getText()
									.toString(), mEtUserName.getText().toString(), mHandler);
						} else {
							mHelper.makeAutorizeRequest(mEtLogin.getText().toString(),
									mEtPassword.getText().toString(), mEtUserName.getText().toString(),
									mHandler);
						}
					} else {
						Toast toast = Toast.makeText(PCLoginActivity.this,
								R.string.InternetConnectionCheck,
								Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 10, 10);
						toast.show();
						return;
					}
				} else {
					// No login is stored yet, so there is no master password check and no
					// stored-login comparison. Only the online check and the same request routing
					// apply.
					if (RACUtils.isOnline(getApplicationContext())) {
						if (CallingAction.equals("UpdateAppstoServerRAC") || CallingAction
								.equals("ManageAppsRAC") || CallingAction
								.equals("UninstallParentalControl") || CallingAction
								.equals("ParentalControlOnOff")) {
							mHelper.makeValidateUserRequest(regkey,mEtLogin.getText().toString(), mEtPassword.getText()
									.toString(), mEtUserName.getText().toString(), mHandler);
						} else {
							mHelper.makeAutorizeRequest(mEtLogin.getText().toString(),
									mEtPassword.getText().toString(), mEtUserName.getText().toString(),
									mHandler);
						}
					} else {
						Toast toast = Toast.makeText(PCLoginActivity.this, R.string.InternetConnectionCheck,
								Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 10, 10);
						toast.show();
					}
				}

			}
		});

		Button closeBtn = (Button) findViewById(R.id.PCLoginActivity_CloseBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				finish();
			}
		});

		// Right after registration the password field is filled with the login text and
		// authorization starts with no click. CallingAction becomes "StartUp" first, so a success
		// reply leads to device-admin setup.
		if (CallingAction.equals("Register")) {
			CallingAction = "StartUp";

			mEtPassword.setText(mEtLogin.getText().toString());

			mHelper.makeAutorizeRequest(mEtLogin.getText().toString(),
					mEtPassword.getText().toString(), mEtUserName.getText().toString(),
					mHandler);
		}

		// Because "Register" was just rewritten to "StartUp", the port check also runs for fresh
		// registrations.
		if (CallingAction.equals("ParentalControlOnOff") || CallingAction
				.equals("StartUp")) {

			mHelper.makePortCheck(mPortHandler);
		}

	}

	/**
	 * Returns true only when an active network exists and reports itself connected. A null
	 * NetworkInfo, meaning no default network, gives false.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
		    return true;
		}
		return false;
	}
	
	/**
	 * Called from mHandler after a successful request, or directly after a master password match.
	 * An action not listed here does nothing, and the screen stays open.
	 */
	private void startReleventActivity(String Action) {
		if (Action.equals("StartUp")) {
			/* Enable the launch from settings */
			SharedPreferences settings = this.getSharedPreferences("launch_from_settings", Context.MODE_PRIVATE);
			Editor editor = settings.edit();
			editor.putBoolean("launch_login", true);
			editor.commit();
			int REQUEST_ENABLE = 111;
			// Code enables the device administrator
			DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName mComponentName = new ComponentName(getApplicationContext(), MGDeviceAdmin.class);
			// If admin is not yet active, the system consent screen is opened and initialization
			// continues in onActivityResult. If admin is already active, initialization starts
			// straight away.
			if (!mDPM.isAdminActive(mComponentName)) {
				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName);
				intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.DA_Description));

				try {
					startActivityForResult(intent, REQUEST_ENABLE);
				} catch (Exception ex) {
					Log.e("Exception while enabling the device admin::", this.getClass().getSimpleName(), ex);
				}
			} else {
				startMyService();
			}
		} else if (Action.equals("ParentalControlOnOff")) {
			Intent mIntent = new Intent(PCLoginActivity.this,
					PCSettingsActivity.class);
			// The entered password is forwarded so the settings screen receives it without asking
			// again.
			mIntent.putExtra("pass",mEtPassword.getText().toString());
			mIntent.putExtra("Action", Action);
			startActivity(mIntent);
			finish();

		} else if (Action.equals("UninstallParentalControl")) {

			uninstallPC();
		} else if (Action.equals("ManageAppsRAC")) {
			AppsLoader appsLoader = new AppsLoader();
			appsLoader.execute();
		} else if (Action.equals("UpdateAppstoServerRAC")) {
			AppsUpdater appsUpdater = new AppsUpdater();
			appsUpdater.execute();
		}
	}

	/**
	 * requestCode and resultCode are ignored. The initializer therefore runs whether the
	 * device-admin prompt was accepted, declined or failed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		startMyService();
	}

	/**
	 * Completes the first setup after login. It marks the user as logged in, refreshes the
	 * installed app list, stores a "manage_apps" entry, and starts the app blocking and remote
	 * control services. The activity closes once setup is done.
	 */
	class Initializer extends AsyncTask<Void, Void, Void> {
		
		ProgressDialog progress = new ProgressDialog(PCLoginActivity.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progress.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					cancel(false);
				}
			});

			progress.setMessage(getString(R.string.initializing));
			progress.show();
			// Because of these calls the dialog cannot be dismissed by touch or back, so the
			// cancel listener above does not fire from user input and the setup runs to the end.
			progress.setCanceledOnTouchOutside(false);
			progress.setCancelable(false);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// The notification flag is reset before the app list is rebuilt, so the newly gathered
			// list is treated as not yet shown to the user.
			AppsDatabase.setRVAppsNotifiedToUserFlag(getApplicationContext(), false);
			AppsCollection.get().refreshAppsList(getApplicationContext());
			mLoginStateHelper.setLoginState(true);
			SpUtils.from(getApplicationContext()).insertAppEntity("manage_apps", true, "0", false);
			new AppBlockHelper().startAppBlockService(getApplicationContext());
			new RACWakefulReceiver().startRACService(getApplicationContext());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progress.dismiss();

			finish();
		}

	}

	private void startMyService() {

		Initializer initializer = new Initializer();
		initializer.execute();
	}

	private void closeWindow() {
		finish();
	}
	private TextView mTvForgotPwd;
	/**
	 * Asks the customer web service to recover the password for the typed login. Whatever string
	 * the service returns is shown unchanged in a toast, and the activity then closes.
	 */
	class RetrievePassword extends
	AsyncTask<Void, Void, Void> {

		ProgressDialog progress = new ProgressDialog(PCLoginActivity.this);
		String response ;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setOnCancelListener( new OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					// cancel(true) interrupts the background call. A cancelled AsyncTask skips
					// onPostExecute, so no toast appears and the activity stays open.
					cancel(true);
				}}	);
			progress.setMessage(getString(R.string.loading));
			progress.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The login is read from the EditText on the worker thread. It was already checked as
			// non-blank in the click handler.
			response = new SoapClientToCustomerWS().forgotPassword(mEtLogin.getText().toString().trim(), 
					getApplicationContext());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progress.dismiss();
			Toast toast = Toast.makeText(PCLoginActivity.this, 
					response,
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 10, 10);
			toast.show();
			finish();
		}
	}

	/*------------ Start of the Uninstallation code -------------*/
	private void uninstallPC() {
		try {
			// Nothing is removed until the user confirms. Cancel leaves everything as it was.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PCLoginActivity.this);
			alertDialogBuilder.setTitle(android.R.string.dialog_alert_title);
			alertDialogBuilder.setMessage(getString(R.string.un_install_confirmation));
			alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {

					// The server-side steps run first. An exception from any of them shows a
					// failure toast and returns before the device admin is removed, so protection
					// stays in place.
					try {
						RequestHelper mRequestHelper = new RequestHelper(getApplicationContext());
						// The leave request answers asynchronously on mHandler, while the steps
						// below go on without waiting for that reply.
						mRequestHelper.makeLeaveRequest(mEtPassword.getText().toString(), mHandler);
						
						RemoteAppsControl rac = new RemoteAppsControl(getApplicationContext());
						rac.deleteAllAppsOfMobileOnServer();
						MGLog.removeLogFiles();
					} catch (Exception e) {
						Toast toast = Toast.makeText(PCLoginActivity.this, getString(R.string.DecrimentInstallCountFail), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 10, 10);
						toast.show();
						return;
					}

					// Disable the device admin
					DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
					ComponentName mComponentName = new ComponentName(getApplicationContext(), MGDeviceAdmin.class);
					if (mDPM.isAdminActive(mComponentName)) {
						mDPM.removeActiveAdmin(mComponentName);

					}
					// Targets the fixed package name, so the system uninstall prompt is for this
					// app even when it is started from another context.
					Uri packageUri = Uri.parse("package:com.np.comvigo");
					Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
					startActivity(uninstallIntent);
					closeWindow();
					finish();
				}

			});
			alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} catch (Exception ex) {
			Log.e(this.getClass().getSimpleName(), "::Exception while uninstalling MG Browser::", ex);
		}
	}

	/* ------------ End of uninstall code --------------------- */

	class AppsLoader extends AsyncTask<Void, Void, Void> {
		ProgressDialog progress = new ProgressDialog(PCLoginActivity.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progress.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					cancel(true);
				}
			});

			progress.setMessage(getString(R.string.loading));
			progress.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			AppsCollection.get().refreshAppsList(getApplicationContext());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progress.dismiss();
			Intent intent = new Intent(PCLoginActivity.this, ApplicationListActivity.class);
			startActivity(intent);
			finish();

		}
	}

	class AppsUpdater extends AsyncTask<Void, Void, Void> {
		/**
		 * Stays false unless the server update returns true. Any exception while building or
		 * sending the apps XML also leaves it false, which shows the failure toast.
		 */
		Boolean status = false;
		ProgressDialog progress = new ProgressDialog(PCLoginActivity.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progress.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					cancel(false);
				}
			});

			progress.setMessage(getString(R.string.loading));
			progress.show();
			progress.setCanceledOnTouchOutside(false);
			progress.setCancelable(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				RemoteAppsControl RAC = new RemoteAppsControl(getApplicationContext());
				AppsCollection.get().refreshAppsList(getApplicationContext());
				// The list is refreshed first, so the XML sent to the server reflects the apps
				// installed right now.
				status = RAC.updateAppsStatusToServer(RAC.
						getApplicationsSOAPXML(AppsCollection.get().
								getApplications(), false, true, true));
			} catch (Exception e) {
				Log.e("AppsUpdater - doInBackground Exception",
						e.getMessage()+" - "+e.getStackTrace().toString());
				status = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progress.dismiss();
			if (status) {
				Toast toast = Toast.makeText(PCLoginActivity.this, getString(R.string.UpdateSuccess), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 10, 10);
				toast.show();
			} else {
				Toast toast = Toast.makeText(PCLoginActivity.this, getString(R.string.UpdateFail), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 10, 10);
				toast.show();
			}
			finish();
		}
	}

	/**
	 * These ids match the failure codes that mHandler reads from msg.arg1. 0 is the connection
	 * error, which is also the fallback.
	 */
	private static final int CONNECTION_ERROR_DIALOG = 0;
	private static final int INACTIVE_ERROR_DIALOG = 1;
	private static final int MAXLIMIT_ERROR_DIALOG = 2;
	private static final int ERROR_DIALOG = 3;
	private static final int TRIAL_EXPIRED_DIALOG = 4;

	/**
	 * Shared by most error dialogs. OK leaves the login screen, while Cancel (null listener) only
	 * closes the dialog.
	 */
	private DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialogInterface, int i) {
			dialogInterface.dismiss();
			finish();
		}
	};

	/**
	 * Used for the licence-limit dialog. finish() is called before startMainActivity, but the
	 * activity keeps running until the call returns, so the licences screen still opens.
	 */
	private DialogInterface.OnClickListener goToLicensesURLClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialogInterface, int i) {
			dialogInterface.dismiss();
			finish();
			startMainActivity();
		}
	};

	/**
	 * showDialog builds each id only once. The "Some message" text is a placeholder that
	 * onPrepareDialog replaces with the real string on every showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		AlertDialog.Builder alertDialogBuilder;
		switch (id) {

		case INACTIVE_ERROR_DIALOG:
			dialog = (new AlertDialog.Builder(this))
					.setTitle(android.R.string.dialog_alert_title)
					.setMessage("Some message")
					.setPositiveButton(android.R.string.ok, positiveButtonClickListener)
					.setNegativeButton(android.R.string.cancel, null)
					.create();

			break;

		case MAXLIMIT_ERROR_DIALOG:
			dialog = (new AlertDialog.Builder(this))
					.setTitle(android.R.string.dialog_alert_title)
					.setMessage("Some message")
					.setPositiveButton(android.R.string.ok, goToLicensesURLClickListener)
					.setNegativeButton(android.R.string.cancel, null)
					.create();

			break;

		case ERROR_DIALOG:
			dialog = (new AlertDialog.Builder(this))
					.setTitle(android.R.string.dialog_alert_title)
					.setMessage("Some message")
					.setPositiveButton(android.R.string.ok, positiveButtonClickListener)
					.setNegativeButton(android.R.string.cancel, null)
					.create();

			break;

		case TRIAL_EXPIRED_DIALOG:  // Trial expired dialog


			// Unlike the other cases, show() already displays this dialog while it is being
			// created. Its only button is the negative slot labelled OK, and it closes the
			// activity.
			alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(getString(android.R.string.dialog_alert_title));
			alertDialogBuilder.setMessage(getString(R.string.Trial_Expired_Message));
			alertDialogBuilder.setNegativeButton(getString(R.string.ok),positiveButtonClickListener);

			dialog = alertDialogBuilder.show();

			break;

		case CONNECTION_ERROR_DIALOG:
		default:
			dialog = (new AlertDialog.Builder(this))
					.setTitle(android.R.string.dialog_alert_title)
					.setMessage("Some message")
					.setPositiveButton(android.R.string.ok, positiveButtonClickListener)
					.setNegativeButton(android.R.string.cancel, null)
					.create();
		}


		return dialog;
	}

	/**
	 * Runs before every showing, including repeats. It sets the message for the id, so a dialog
	 * built once with placeholder text shows the current string each time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {

		case INACTIVE_ERROR_DIALOG:
			if (dialog instanceof AlertDialog) {
				AlertDialog alertDialog = (AlertDialog)dialog;
				alertDialog.setMessage(getString(R.string.Not_activated));
				alertDialog.show();
			}
			break;

		case MAXLIMIT_ERROR_DIALOG:
			if (dialog instanceof AlertDialog) {
				AlertDialog alertDialog = (AlertDialog)dialog;
				alertDialog.setMessage(getString(R.string.Max_limit_reached));
				alertDialog.show();
			}
			break;

		case ERROR_DIALOG:
			if (dialog instanceof AlertDialog) {
				AlertDialog alertDialog = (AlertDialog)dialog;
				alertDialog.setMessage(getString(R.string.Wrong_password));
				alertDialog.show();
			}
			break;

		case CONNECTION_ERROR_DIALOG:
			if (dialog instanceof AlertDialog) {
				AlertDialog alertDialog = (AlertDialog)dialog;
				alertDialog.setMessage(getString(R.string.Connection_Error));
				alertDialog.show();
			}
			break;

		case TRIAL_EXPIRED_DIALOG:
			if (dialog instanceof AlertDialog){
				AlertDialog alertDialog = (AlertDialog)dialog;
				alertDialog.setMessage(getString(R.string.Trial_Expired_Message));
				alertDialog.show();
			}
			break;
		default:
			if (dialog instanceof AlertDialog) {
				AlertDialog alertDialog = (AlertDialog)dialog;
				alertDialog.setMessage(getString(R.string.Connection_Error));
				alertDialog.show();
			}
			break;
		}
	}

	/**
	 * Opens the main browser activity with the extra-licences URL as its data. REORDER_TO_FRONT
	 * brings an existing instance forward, and any failure is only logged.
	 */
	private void startMainActivity() {

		try {

			Intent intent = new Intent(PCLoginActivity.this, MPCBrowserMain.class);
			Uri uri =  Uri.parse(getString(R.string.ExtraLicensesURL));
			intent.setData(uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			finish();
		}
		catch (Exception ex) {
			Log.e(this.getClass().getSimpleName(),"Exception while opening extra licenses URL:", ex);
		}
	}
	
	/**
	 * The back press is recorded after the superclass call, which finishes the activity. The flag
	 * is stored through CredentialsHelper for another screen to read.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		CredentialsHelper pcPreference = new CredentialsHelper(this);
		pcPreference.setPCSettingsBackPressedStatus(true);
		
	}
	
	
}

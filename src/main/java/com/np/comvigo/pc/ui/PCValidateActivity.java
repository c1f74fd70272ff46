/*
 * Collects a login name and password and sends them to the server as an authorize request. On
 * success it opens PCSettingsActivity with the password in the intent and closes itself. A failure
 * with code 0 or 3 shows an error dialog, and its OK button, like Close and Back, sends the user
 * to the home screen.
 */
package com.np.comvigo.pc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.np.comvigo.R;
import com.np.comvigo.pc.clientserver.RequestHelper;

public class PCValidateActivity extends Activity {

	private RequestHelper mHelper;

	private static final int ERROR_DIALOG = 0;
	private EditText mEtLogin;
	private EditText mEtPassword;

	/**
	 * Reply to the authorize request: REQUEST_OK opens settings and closes this screen; REQUEST_FAIL with arg1 0 or 3
	 * means bad credentials, and other arg1 values are ignored.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case RequestHelper.REQUEST_OK:

				startSettingsActivity();
				finish();

				break;
			case RequestHelper.REQUEST_FAIL:
				switch (msg.arg1) {
				case 3:
				case 0:
					showDialog(ERROR_DIALOG);
					break;
				default:
					break;
				}

			}

		}

	};

	private DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			dialogInterface.dismiss();
			goToHomeScreen();
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHelper = new RequestHelper(this);

		Window w = getWindow();
		// requestFeature must run before setContentView or it throws; the icon is set after the
		// content exists.
		w.requestFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.pcvalidateactivity);
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				android.R.drawable.ic_dialog_info);

		mEtLogin = (EditText) findViewById(R.id.PCValidateActivity_etLogin);
		mEtPassword = (EditText) findViewById(R.id.PCValidateActivity_etPassword);

		Button loginBtn = (Button) findViewById(R.id.PCValidateActivity_LoginBtn);
		loginBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Nothing is sent if either field is empty, and the user name argument goes out as
				// an empty string.
				if (!(mEtLogin.getText().toString().equals(""))
						&& !(mEtPassword.getText().toString().equals(""))) {
					mHelper.makeAutorizeRequest(mEtLogin.getText().toString(),
							mEtPassword.getText().toString(), "", mHandler);
				}

			}
		});

		Button closeBtn = (Button) findViewById(R.id.PCValidateActivity_CloseBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				goToHomeScreen();
				finish();
			}
		});
	}

	private void startSettingsActivity() {
		Intent intent = new Intent(PCValidateActivity.this,
				PCSettingsActivity.class);
		// The typed password is handed on so the settings screen can reuse it for its own
		// authorize and leave requests.
		intent.putExtra(PCSettingsActivity.EXTRA_PASS, mEtPassword.getText()
				.toString());
		startActivity(intent);

		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;

		switch (id) {
		case ERROR_DIALOG:
			AlertDialog.Builder builer = new AlertDialog.Builder(this);
			// OK leaves for the home screen, while Cancel only dismisses the dialog so the user
			// can try again.
			dialog = builer
					.setTitle(android.R.string.dialog_alert_title)
					.setMessage("Some message")
					.setPositiveButton(android.R.string.ok,
							positiveButtonClickListener)
					.setNegativeButton(android.R.string.cancel, null).create();
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case ERROR_DIALOG:
			if (dialog instanceof AlertDialog) {
				AlertDialog alertDialog = (AlertDialog) dialog;

				alertDialog
						.setMessage("Username or Password is incorrect");
				alertDialog.show();
			}
			break;
		}
	}

	private void goToHomeScreen() {
		Intent intent = new Intent();
		// Opens the home launcher as a new task, moving the user out of the app.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Home is launched first, then the default back handling finishes this activity.
		goToHomeScreen();
		super.onBackPressed();
	}

}

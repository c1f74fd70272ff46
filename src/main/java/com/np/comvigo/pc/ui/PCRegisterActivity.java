/*
 * Screen with an e-mail field and two buttons. Register trims the address and, if it is not empty,
 * runs Registration off the main thread behind a modal progress dialog. The result decides what
 * happens next: store the credentials and open PCLoginActivity with the Register action, open it
 * with StartUp, or stay on this screen.
 */
package com.np.comvigo.pc.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.np.comvigo.R;
import com.np.comvigo.pc.clientserver.CredentialsHelper;
import com.np.comvigo.utils.SoapClientToCustomerWS;

/**
 * Registers a new parental control account for an e-mail address, which the server also takes as
 * user name and first password, then hands over to PCLoginActivity to sign in.
 */
public class PCRegisterActivity extends Activity {

	private EditText mEtEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.PCRegister_Title);
		setContentView(R.layout.pcregisteractivity);
		mEtEmail = (EditText) findViewById(R.id.PCRegisterActivity_etEmail);

		Button registerBtn = (Button) findViewById(R.id.PCRegisterActivity_RegisterBtn);
		registerBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				String email = mEtEmail.getText().toString().trim();
				// An empty or all-space field sends nothing.
				if (email.equals("")) {
					return;
				}
				new Registration(email).execute();
			}
		});

		Button closeBtn = (Button) findViewById(R.id.PCRegisterActivity_CloseBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * Finishing this screen means Back from the login screen does not return here.
	 */
	private void startLoginActivity(String action) {

		Intent intent = new Intent(PCRegisterActivity.this, PCLoginActivity.class);
		intent.putExtra("Action", action);
		startActivity(intent);
		finish();
	}

	/**
	 * Result of registerUser: 1 registered, 2 already registered, 0 failed.
	 */
	class Registration extends AsyncTask<Void, Void, Integer> {

		ProgressDialog progress = new ProgressDialog(PCRegisterActivity.this);
		String mEmail;

		Registration(String email) {
			mEmail = email;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progress.setMessage(getString(R.string.PCRegister_Registering));
			// The dialog cannot be cancelled, so a second registration cannot start while one is
			// running.
			progress.setCancelable(false);
			progress.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {

			// registerUser makes its own Toasts on this thread, and a Toast needs a Looper on the
			// thread that makes it.
			if (Looper.myLooper() == null) {
				// AsyncTask reuses pool threads, and preparing a thread that already has a Looper
				// throws, hence the check.
				Looper.prepare();
			}
			return new SoapClientToCustomerWS().registerUser(mEmail, mEmail, mEmail,
					getApplicationContext());
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// Runs on the main thread. The dialog closes for every result, and a result of 0
			// leaves the user here to retry.
			progress.dismiss();
			if (result == 1) {
				// PCLoginActivity fills its login from here and, for "Register", signs in with the
				// login as password.
				new CredentialsHelper(getApplicationContext()).setCredentials(mEmail, mEmail, "", "0");
				startLoginActivity("Register");
			} else if (result == 2) {
				// An address that is already registered goes to the login screen without storing
				// credentials.
				startLoginActivity("StartUp");
			}
		}
	}
}

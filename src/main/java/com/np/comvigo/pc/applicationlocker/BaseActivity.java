/*
 * Base activity that builds a password-setup dialog through the legacy managed-dialog callbacks
 * and reports its cancellation to a registered IDialogState. Saving a valid password also calls
 * cancel(), so the listener fires on success as well as when the user backs out.
 */
package com.np.comvigo.pc.applicationlocker;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.np.comvigo.R;

public class BaseActivity extends Activity {
	
	public interface IDialogState
	{
		void onDialogCanceled(int dialog);

	}
	
	IDialogState mIDialogState;
	
	public static final int DIALOG_SET_PASSWORD = 1;
	/**
	 * Only stores the listener; the argument is ignored and nothing is shown, so the dialog still
	 * has to be opened through Activity.showDialog(DIALOG_SET_PASSWORD).
	 */
	public void showDialog(int dialog_set_password, IDialogState dialogState) {
		mIDialogState = dialogState;
		
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(mIDialogState != null)
		{
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface arg0) {
					// Reports DIALOG_SET_PASSWORD whatever dialog id was prepared.
					mIDialogState.onDialogCanceled(DIALOG_SET_PASSWORD);
					
				}
			});
		}
		else{
			mIDialogState=null;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_SET_PASSWORD:
			{
			Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_set_password);
			dialog.setTitle(R.string.setup_pass);

			View btn = dialog.findViewById(R.id.btn_set_pass);
			btn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					String pass1 = ((EditText) dialog.findViewById(R.id.pass)).getText().toString();
					String pass2 = ((EditText) dialog.findViewById(R.id.confirm_pass)).getText().toString();

					// Both entries need at least 6 characters and must match; only then is the
					// password saved through SpUtils.
					if (pass1.length() < 6 || pass2.length() < 6) {
						Toast.makeText(BaseActivity.this, R.string.pass_min_6, Toast.LENGTH_LONG).show();
					} else if (!pass1.equals(pass2)) {
						Toast.makeText(BaseActivity.this, R.string.pass_no_matched, Toast.LENGTH_LONG).show();
					} else {
						SpUtils.from(getApplicationContext()).setPassword(pass1);
						dialog.cancel();
					}
				}

			});
			return dialog;
			}
			
		default:
			break;
		}
		
		return super.onCreateDialog(id);
	}
	
	
	
}

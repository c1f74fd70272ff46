/*
 * Stateless static helpers that the browser screens share for package info, storage state, display
 * density, the clipboard and dialogs. Each works only from the Context passed in and keeps nothing
 * between calls. Dialogs and toasts are shown at once, so callers must pass a Context that can
 * show UI, such as an Activity for the AlertDialogs.
 */
package com.np.comvigo.utils;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.Toast;

import com.np.comvigo.R;

/**
 * Small helpers shared by the browser screens.
 */
public class ApplicationUtils {

	private static final int FAVICON_SIZE_DP = 16;

	/**
	 * @return the versionCode of this application, or -1 if it can't be read.
	 */
	public static int getApplicationVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// -1 is the only value returned when the package manager cannot find this package.
			return -1;
		}
	}

	/**
	 * @return true when external storage is mounted. Otherwise shows a dialog if showMessage is
	 *         set, and returns false.
	 */
	public static boolean checkCardState(Context context, boolean showMessage) {
		// Any state other than MEDIA_MOUNTED, read-only mounting included, counts as unavailable.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		if (showMessage) {
			new AlertDialog.Builder(context)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.ApplicationUtils_StorageErrorTitle)
					.setMessage(R.string.ApplicationUtils_StorageErrorMessage)
					.setPositiveButton(android.R.string.ok, null)
					.setCancelable(true)
					.create()
					.show();
		}
		return false;
	}

	/**
	 * @return the favicon size in pixels for this display.
	 */
	public static int getFaviconSize(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel; at density 1.3, 16 * 1.3 =
		// 20.8, plus 0.5 gives 21.3, which is cast to 21.
		return (int) (FAVICON_SIZE_DP * density + 0.5f);
	}

	public static void copyTextToClipboard(Context context, String text, String toastMessage) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text is used both as the clip's label and as its content.
		clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
		Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
	}

	/**
	 * @return the clipboard's text, or "" when there is none.
	 */
	public static String pasteTextfromClipboard(Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// A missing clip, an empty clip or an item that cannot be coerced to text all end in "",
		// so callers never get null.
		if (clipboard.hasPrimaryClip()) {
			ClipData clip = clipboard.getPrimaryClip();
			if (clip != null && clip.getItemCount() > 0) {
				// coerceToText also turns a URI or intent item into text, so more than plain-text
				// clips can be pasted.
				CharSequence text = clip.getItemAt(0).coerceToText(context);
				if (text != null) {
					return text.toString();
				}
			}
		}
		return "";
	}

	/**
	 * Shows a Yes/No dialog. onYes is called for Yes; No only closes the dialog.
	 */
	public static void showYesNoDialog(Context context, int icon, int title, int message,
			DialogInterface.OnClickListener onYes) {
		// The dialog is cancelable, so Back closes it without calling onYes.
		new AlertDialog.Builder(context)
				.setCancelable(true)
				.setIcon(icon)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.ApplicationUtils_Yes, onYes)
				.setNegativeButton(R.string.ApplicationUtils_No, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create()
				.show();
	}
}

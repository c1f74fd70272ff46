/*
 * Brings up the app the way a device launch would and reports the resulting screen state on
 * standard output. The URL system property decides the starting intent. After setup, the main
 * looper is drained before anything is read, so posted work has finished.
 */
package com.np.comvigo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.np.comvigo.ui.activities.MPCBrowserMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServers;

/**
 * The start: does the host's part only. Robolectric creates TopApplication as Android does, then
 * MPCBrowserMain from a launcher intent (or, with -Durl=..., a VIEW intent), and this prints what
 * the screen shows. Not a test: the test command does not run it (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		StandInServers.start();
		// An unset url property and an empty one both fall back to the launcher intent; any other
		// value is parsed as a URI for ACTION_VIEW.
		String url = System.getProperty("url");
		Intent intent = url == null || url.isEmpty()
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The explicit component lets Robolectric build MPCBrowserMain from either intent,
		// whatever its action.
		intent.setClass(RuntimeEnvironment.getApplication(), MPCBrowserMain.class);
		MPCBrowserMain main = Robolectric.buildActivity(MPCBrowserMain.class, intent).setup().get();
		// Running the main looper finishes work posted during setup, such as the first page load
		// and the start dialog, before the views are read.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Address bar: " + ((TextView) main.findViewById(R.id.UrlText)).getText());
		System.out.println("Title:       " + main.getTitle());
		System.out.println("Tabs:        " + ((ViewFlipper) main.findViewById(R.id.ViewFlipper)).getChildCount());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// getLatestAlertDialog can return a dialog that was already dismissed, so isShowing limits
		// the printout to one still on screen.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:      " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
		}
	}
}

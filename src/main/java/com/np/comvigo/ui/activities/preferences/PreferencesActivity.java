/*
 * Shows the browser settings from the preferences XML resource and, each time the screen pauses,
 * asks the running MPCBrowserMain to apply them, if one exists, so the open tabs pick up changes
 * without a restart.
 */
package com.np.comvigo.ui.activities.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.np.comvigo.R;
import com.np.comvigo.ui.activities.MPCBrowserMain;

/**
 * Browser settings. The parental control entries open the login screen with their action.
 */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Changed settings take effect on the open tabs as soon as this screen is left.
		if (MPCBrowserMain.INSTANCE != null) {
			MPCBrowserMain.INSTANCE.applyPreferences();
		}
	}
}

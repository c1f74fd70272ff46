/*
 * Receiver for package broadcasts that records a freshly installed app through SpUtils.
 */
package com.np.comvigo.pc.applicationlocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stores a newly installed app, locked or not as the server's setting for new apps says, and marks
 * it to be sent to the server. Updates of installed apps are ignored.
 */
public class InstallationBlocker extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// EXTRA_REPLACING is true when the add is part of an update, so only first installs go
		// further.
		if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
				|| intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
			return;
		}

		// The intent data is a package: URI, and its scheme-specific part is the package name.
		String packageName = intent.getData().getSchemeSpecificPart();
		SpUtils spUtils = SpUtils.from(context);
		// An app that is already stored is left unchanged.
		if (!spUtils.isAppInstalled(packageName)) {
			spUtils.insertAppEntity(packageName,
					spUtils.areNewlyInstalledAppsSetToBlock(), "0", true);
			spUtils.setNewAppUpdateStatus(true);
		}
	}
}

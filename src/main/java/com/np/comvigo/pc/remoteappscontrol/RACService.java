/*
 * IntentService that handles each alarm wake-up on its worker thread, one intent at a time.
 */
package com.np.comvigo.pc.remoteappscontrol;

import android.app.IntentService;
import android.content.Intent;

import com.np.comvigo.pc.applicationlocker.AppsDatabase;
import com.np.comvigo.pc.applicationlocker.SpUtils;

/**
 * While the filter is on, fetches the apps status from the server and, once a day, reports the
 * remote-view apps running on the device.
 */
public class RACService extends IntentService {

	public RACService() {
		super(RACService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		try {
			// While the entity is unlocked nothing is fetched, but the wake lock is still released
			// below.
			if (SpUtils.from(this).isEntityLocked(SpUtils.ENTITY_MANAGE_APPS)) {
				RemoteAppsControl rac = new RemoteAppsControl(this);
				rac.updateAppsStatusFromServer();
				if (!AppsDatabase.isRVAppsNotifiedToUser(this)) {
					rac.getAvailableRemoteViewApps(this);
				}
			}
		} finally {
			// Releases the wake lock taken by startWakefulService, even when a call above throws.
			RACWakefulReceiver.completeWakefulIntent(intent);
		}
	}
}

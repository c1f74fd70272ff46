/*
 * Entry point that starts TopControlService, passing the context through unchanged.
 */
package com.np.comvigo.pc.applicationlocker;

import android.content.Context;

/**
 * Starts the service that blocks locked apps.
 */
public class AppBlockHelper {

	public void startAppBlockService(Context context) {

		TopControlService.start(context);
	}
}

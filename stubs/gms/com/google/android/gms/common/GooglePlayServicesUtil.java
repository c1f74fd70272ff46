// Stand-in for the Google Play services availability check: this stand-in is always present.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		// Always returns SUCCESS and ignores context; the Play services check reports missing or
		// outdated services instead.
		return ConnectionResult.SUCCESS;
	}
}

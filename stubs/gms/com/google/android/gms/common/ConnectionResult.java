// Stand-in for the Google Play services class of the same name (not served by any registry):
// only the result code that GCMClass compares against.
package com.google.android.gms.common;

/**
 * Declares only SUCCESS; the Play services class also has failure codes like SERVICE_MISSING.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
}

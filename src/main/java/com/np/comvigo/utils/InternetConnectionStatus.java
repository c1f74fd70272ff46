/*
 * Reports whether the device has a usable network connection by asking the system connectivity
 * service for the active network. One shared instance is created eagerly. getInstance stores the
 * caller's context in a static field and returns that instance, while isOnline works only from the
 * context passed to it.
 */
package com.np.comvigo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Class responsible for checking Internet connection status Singleton
 * getInstance();
 */
public class InternetConnectionStatus {
    static Context context;
    boolean connected = false;
    ConnectivityManager connectivityManager;
    NetworkInfo mobileInfo;
    NetworkInfo wifiInfo;
    private static InternetConnectionStatus instance = new InternetConnectionStatus();

    /*
     * Static method, which returns an instance of this class
     */
    public static InternetConnectionStatus getInstance(Context ctx) {
	context = ctx;
	return instance;
    }

    /**
     * Method which checks Internet connected or not
     * 
     * @param con
     *            Application context
     * @return boolean True if connected to Internet. Otherwise false.
     */
    public boolean isOnline(Context con) {
	// Reset first so that an exception before the assignment below returns false rather than the
	// result of an earlier call.
	connected = false;
	try {

	    connectivityManager = (ConnectivityManager) con
		    .getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo nInfo = connectivityManager.getActiveNetworkInfo();

	    // A null active network counts as offline; otherwise the network must be both available
	    // and connected.
	    connected = nInfo != null && nInfo.isAvailable()
		    && nInfo.isConnected();
	    return connected;
	} catch (Exception e) {
	    Log.i("InternetConnectionStatus - isOnline", e.toString());

	}
	return connected;

    }
}

package com.np.comvigo.pc.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.np.comvigo.R;
import com.np.comvigo.pc.remoteappscontrol.RemoteAppsControl;
import com.np.comvigo.pc.ui.PCLoginActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles GCM registration, keeping the registration ID, the app version it was obtained under and
 * the last error in the preferences from getGcmPreferences.
 */
public class GCMClass {
	
	Activity referenceActivity          = null;
	Context referenceContext            = null;
	
	//GCM Related
	public static final String EXTRA_MESSAGE     = "message";
	public static final String PROPERTY_REG_ID   = "registration_id";
	public static final String PROPERTY_REG_ID_ERROR = "registration_id_error";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	static final String TAG ="GCMClass";
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	String SENDER_ID                     = "YOUR_GCM_SENDER_ID";
			
	GoogleCloudMessaging gcm;
	AtomicInteger msgId    = new AtomicInteger();
	Context context;
	
	String regid;
	
	public GCMClass(Activity referenceActivity,Context referenceContext) {
		this.referenceActivity = referenceActivity;
		this.referenceContext = referenceContext;
		// The sender ID always comes from the string resource, replacing the field's initial
		// value.
		SENDER_ID = referenceContext.getString(R.string.GCM_Project_Sender_ID);
	}
	
	
	public void onCreate(){
		
		try{
			
			if (checkPlayServices(referenceActivity)) {
				gcm = GoogleCloudMessaging.getInstance(referenceContext);
				regid = getRegistrationId(referenceContext);
	
				// An empty ID means either no registration yet or one made under a different app
				// version, and both cases start a new registration.
				if (regid.equals("")) {
					registerInBackground();
				}
	
			} else {
				Log.i(TAG, "No valid Google Play Services APK found.");
			}
		}
		catch(Exception ex){
			storeRegistrationIdError(referenceContext,"onCreate-Exception: " + ex.getMessage() );
			Log.i(TAG, "Exception: " + ex.getMessage());
		}
	}
	
	
	protected void onResume() {
		// The result is ignored, so this call only records an error when Play Services is
		// unavailable.
		checkPlayServices(referenceActivity);
	}
	

   /**
    * Check the device to make sure it has the Google Play Services APK. If
    * it doesn't, the result code is stored as a registration error.
    */
	
	private boolean checkPlayServices(Activity act) {
		boolean result = false;
		
		try{
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(referenceContext);
			// A non-success code is saved as the registration error, as
			// "0-checkPlayServices-resultCode: <code>".
			if (resultCode != ConnectionResult.SUCCESS) {
				storeRegistrationIdError(referenceContext,"checkPlayServices-resultCode: " + resultCode );
				Log.i(TAG, "This device is not supported. resultCode: " + resultCode);
			} else {result = true;}
		}
		catch(Exception ex){
			storeRegistrationIdError(referenceContext,"checkPlayServices-Exception: " + ex.getMessage() );
		}
		return result;
	}

	
	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regid registration ID
	 */
	
	private void storeRegistrationId(Context context, String regid) {
		SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regid);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	/**
	 * Stores the registration ID error message in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param msg error message
	 */
	
	public void storeRegistrationIdError(Context context, String msg) {
		SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Only the latest error is kept, since every message goes under the same key with a "0-"
		// prefix.
		editor.putString(PROPERTY_REG_ID_ERROR, "0-" + msg);
		editor.commit();
	}

	/**
	 * Gets the registration ID error message stored in the application's {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @return registration ID error message, or empty string if there is no stored
	 *         error message.
	 */
	
	public String getRegistrationIdError(Context context) {
		
	    final SharedPreferences prefs = getGcmPreferences(context);
	    String registrationError = prefs.getString(PROPERTY_REG_ID_ERROR, "");
	    
	    // Returns "" when no error has been stored.
	    if (registrationError != null && "".equals(registrationError)) {
	      Log.i(TAG, "Registration Error not found.");
	    }
	    return registrationError;
	
	}
	

	/**
	 * Gets the registration ID stored in the application's {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	
	public  String getRegistrationId(Context context) {
		
		String registrationId = "";
		
		try{
		    final SharedPreferences prefs = getGcmPreferences(context);
		    registrationId = prefs.getString(PROPERTY_REG_ID, "");
		    
		    if (registrationId != null && "".equals(registrationId)) {
		      Log.i(TAG, "Registration not found.");
		    }else {
		      // Check if app was updated; if so, it must clear the registration ID
		      // since the existing regID is not guaranteed to work with the new
		      // app version.
		      int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		      int currentVersion = getAppVersion(context);
		      // registeredVersion defaults to Integer.MIN_VALUE, which never equals a real version
		      // code, so an ID stored without a version is treated as missing.
		      if (registeredVersion != currentVersion) {
		        registrationId = "";
		      }
		    }	
		}
		catch(Exception ex){
			// Any failure, including a RuntimeException from getAppVersion, yields "" plus a
			// stored error, so onCreate registers again.
			storeRegistrationIdError(referenceContext,"getRegistrationId-Exception: " + ex.getMessage() );
			Log.i(TAG, "Exception getRegistrationId: " + ex.getMessage());
			registrationId = "";
		}
		
	    return registrationId;

	}
	
	
	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					// register() does network work, so it has to stay inside doInBackground. The
					// ID is stored before sendRegistrationIdToBackend runs, so a failure there
					// does not lose it.
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;
					storeRegistrationId(referenceContext,regid);
					sendRegistrationIdToBackend(regid);
				} catch (IOException ex) {
					// Only IOException is caught here. The error is stored and this task does not
					// retry, but the next onCreate tries again because getRegistrationId still
					// returns "".
					msg = "registerInBackground-Exception :" + ex.getMessage();
					// If there is an error, don't just keep trying to register.
					storeRegistrationIdError(referenceContext,msg);
				}

				return msg;
			}
		}.execute(null, null, null);
	}
	

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	
	private static int getAppVersion(Context context) {
		// Throws RuntimeException if this app's own package cannot be found.
		try {
			PackageInfo packageInfo = context.getPackageManager()
			  .getPackageInfo(context.getPackageName(), 0);
			
         return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Always uses referenceContext, whatever context is passed. The file is named with
	 * PCLoginActivity's simple name, so any code opening preferences by that name sees these keys.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
	  return referenceContext.getSharedPreferences(
	      PCLoginActivity.class.getSimpleName(),
	      Context.MODE_PRIVATE);
	}
	
	
	/**
	 * Sends the current applications status to the server after registration.
	 * The registration ID itself is not sent here.
	 */
	
	private void sendRegistrationIdToBackend(String regid) {
		
		// Runs on the AsyncTask worker thread and sends the current apps status, built from an
		// empty list and three false flags, without the regid.
		RemoteAppsControl remoteAppsControlObj = new RemoteAppsControl(referenceContext);
		
		String applicationStrXML = remoteAppsControlObj.getApplicationsSOAPXML(new ArrayList<>(),false,false,false);
		
		remoteAppsControlObj.updateAppsStatusToServer(applicationStrXML);
		
		
	}
	
	
}

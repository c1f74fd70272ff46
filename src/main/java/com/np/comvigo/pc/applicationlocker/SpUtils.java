package com.np.comvigo.pc.applicationlocker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.np.comvigo.R;
import com.np.comvigo.pc.clientserver.CredentialsHelper;
import com.np.comvigo.pc.clientserver.TokenHelper;
import com.np.comvigo.pc.remoteappscontrol.RACUtils;
import com.np.comvigo.provider.AppDBHelper;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

/**
 * Wraps two preference files and the apps database. "LockedPackages" holds lock flags, per-app
 * time slots, password entries and global switches; "AllPackages" mirrors entries written by
 * insertAppEntity.
 */
public class SpUtils {

	public static final String ENTITY_MANAGE_APPS = "manage_apps";

	private static final String mName = "LockedPackages";

	private static final String mAppName = "AllPackages";

	private static final String PASSWORD_WAS_SET = "password_set";

	private static final String PASSWORD_SALT = "password_salt";

	private SharedPreferences mSp;
	// Package Variables
	private SharedPreferences mAppList;
	public String[] mSelection = { "package_name",
			"status", "time_slots",
			"is_modified", "time_limit",
			"time_spent" };
	private String[] mRACMiscSelection = { "browse_time",
			"initial_apps_uploaded_to_server",
			"is_first_time", "server_time",
			"server_time_string",
			"user_subscription",
			"login_id",
			"user_name",
			"reg_key",
			"device_id"};
	

	private static SpUtils mSpUtils = null;

	private static String AppBlockResponse = "This app is blocked by admin";

	private static Context callingContext;

	private static final String TAG = SpUtils.class.getSimpleName();

	private SpUtils(Context context) {
		mSp = context.getSharedPreferences(mName, Context.MODE_PRIVATE);
		mAppList = context.getSharedPreferences(mAppName, Context.MODE_PRIVATE);
	}

	/**
	 * Every call builds a new instance and overwrites the static context, so all database calls on
	 * any instance use the context of the latest caller.
	 */
	public static SpUtils from(Context context) {

		callingContext = context;
		mSpUtils = new SpUtils(context);

		return mSpUtils;
	}

	/**
	 * Is time set for app
	 * 
	 * @param entity
	 * @return true->Time limit is set | false->Time limit is not set
	 */

	public boolean isTimeSetForApp(String entity) {
		
		String[] whereClauseArgs = { entity };

		// Get the current status of the given package name
		Application App = AppsDatabase.getAppStatusDetails(callingContext,
				mSelection, whereClauseArgs);

		// The package is known, has timeslots set and a time limit below a
		// full day.
		if ((App != null) && (((!App.timeslots.equals("0")) && (App.timeLimit < 86400000L)))) {
			return true;
		}

		return false;
	}

	/**
	 * Get complete set of details of apps
	 * 
	 * @return an Map object containing all the details of apps
	 */
	public Map<String, ?> getAllDetials() {

		return mAppList.getAll();
	}
	
	/**
	 * Check for installed application details of the given package
	 * 
	 * @param entity
	 *            package name
	 * @return <code>true</code> if installed, <code>false</code> otherwise
	 */
	public boolean isAppInstalled(String entity) {

		String[] whereClauseArgs = { entity };
		// Get the current status of the given package name
		Application App = AppsDatabase.getAppStatusDetails(callingContext,
				mSelection, whereClauseArgs);

		// If the package is found, it means the app is still installed.
		if (App != null) {
			return true;
		}

		return false;
	}

	/**
	 * Insert the Package into the App's DataBase
	 * 
	 * @param entity
	 *            package nane
	 * @param status
	 *            locked or not
	 * @param timeslots
	 *            timeslots
	 * @param is_modified
	 *            is modified or not
	 */
	public void insertAppEntity(String entity, boolean status,
			String timeslots, boolean is_modified) {

		// Put the details in "AllPackages" first
		SharedPreferences.Editor editor = mAppList.edit();
		// The preference keeps status as given, but the database gets it inverted: true is stored
		// as 0 and false as 1.
		editor.putBoolean(entity, status);
		editor.putString(entity + "-TimeLine", timeslots);
		editor.commit();

		// Insert the app details into the App DataBase
		AppsDatabase.insertAppEntry(callingContext, entity, status ? 0 : 1,
				timeslots, is_modified ? 1 : 0);

	}

	/**
	 * Delete the package from the Database
	 * 
	 * @param entity
	 *            package name to be deleted
	 */
	public void deleteAppEntity(String entity) {

		// delete the details in "AllPackages" first
		SharedPreferences.Editor editorLock = mAppList.edit();
		editorLock.remove(entity);
		editorLock.remove(entity + "-TimeLine");
		editorLock.commit();

		// Delete the app details from the App DataBase
		AppDBHelper.deleteRow(callingContext, "apps",
				"package_name", entity);
	}

	/**
	 * Lock or unlock the given package
	 * 
	 * @param entity
	 *            package name to be locked or unlocked
	 */
	public boolean lockUnlockEntity(String entity, boolean status,
			String timeslots, boolean is_modified) {

		// First change in SharedPrefrences \"LockedPackages\"
		SharedPreferences.Editor editor = mSp.edit();

		editor.putBoolean(entity, status);
		editor.putString(entity + "-TimeLine", timeslots);
		editor.commit();
		// Also perform operation on the existing database
		String[] mWhereClauseArgs = { entity };

		// Status is inverted for the database as in insertAppEntity.
		return AppsDatabase.updateAppStatus(callingContext, entity,
				status ? 0 : 1, timeslots, is_modified ? 1 : 0,
				mWhereClauseArgs);

	}

	/**
	 * Set if the Newly installed apps are to be blocked or not
	 * 
	 * @param status
	 *            block or not
	 */
	public void setNewlyInstalledAppsToBlock(boolean status) {

		SharedPreferences.Editor editor = mSp.edit();
		editor.putBoolean("Block-Newly-Installed-Apps", status);
		editor.commit();
	}

	/**
	 * 
	 * @return true if newly installed apps are to be set as blocked else false
	 */
	public boolean areNewlyInstalledAppsSetToBlock() {

		// Defaults to true, so new apps are blocked until this is set to false.
		return mSp.getBoolean("Block-Newly-Installed-Apps", true);
	}

	/**
	 * Save a reference time to Shared Preferences
	 * 
	 * @param timeInMilli
	 *            the time to save
	 */

	public void saveCurrentTimeForReference(long timeInMilli) {

		SharedPreferences.Editor editor = mSp.edit();
		editor.putLong("Saved-Time-Milli", timeInMilli);
		editor.commit();
	}

	/**
	 * 
	 * @return the saved reference time, or the elapsed realtime if none is saved
	 */

	public Long getSavedCurrentTimeForReference() {

		// The fallback is time since boot, not wall-clock time, so callers get a different clock
		// base when nothing is saved.
		return mSp.getLong("Saved-Time-Milli",
				SystemClock.elapsedRealtime());
	}
	/**
	 * Set ShutDown Time
	 */
	public void setShutDownTime() {

		SharedPreferences.Editor editor = mSp.edit();
		editor.putLong("ShutDown-Time-Milli", System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * Get ShutDown Time
	 * 
	 * @return the ShutDown Time or current time if it doesn't exists
	 */
	public Long getShutDownTime() {

		return mSp.getLong("ShutDown-Time-Milli", System.currentTimeMillis());
	}

	/**
	 * 
	 * @return true if Paid Version of App else false
	 */
	public boolean isPaidAccount() {

		return mSp.getBoolean("Paid-Account", false);
	}

	/**
	 * Set the status of IsPaidAccount parameter to true
	 */
	public void setToPaidAccount() {

		SharedPreferences.Editor editor = mSp.edit();
		editor.putBoolean("Paid-Account", true);
		editor.commit();
	}

	/**
	 * Set the update status of any new application installed
	 * 
	 * @param newUpDateStatus
	 *            is there any update or not
	 */
	public void setNewAppUpdateStatus(boolean newUpDateStatus) {

		SharedPreferences.Editor editor = mSp.edit();
		editor.putBoolean("New-App-Update", newUpDateStatus);
		editor.commit();
	}

	/**
	 * Set the update status of any app deleted from phone
	 * 
	 * @param newDeletionStatus
	 *            is there any update or not
	 */
	public void setDeleteAppUpdateStatus(boolean newDeletionStatus) {

		SharedPreferences.Editor editor = mSp.edit();
		editor.putBoolean("Delete-App-Update", newDeletionStatus);
		editor.commit();
	}

	/**
	 * 
	 * @return true if there is a new app updated that is to be uploaded to
	 *         server else false
	 */
	public boolean isNewAppUpdatetoServer() {

		return mSp.getBoolean("New-App-Update", false);
	}

	/**
	 * 
	 * @return true if there is a app deleted from the phone that is to be
	 *         updated to server
	 */
	public boolean isDeletedAppUpdatedtoServer() {

		return mSp.getBoolean("Delete-App-Update", false);
	}

	/**
	 * Is entity modified or not
	 * 
	 * @param entity
	 * @return if entity is modified or not
	 */
	public boolean isEntityModified(String entity) {

		String[] whereClauseArgs = { entity };
		// Get the current status of the given package name
		Application App = AppsDatabase.getAppStatusDetails(callingContext,
				mSelection, whereClauseArgs);
		if (App != null) {
			return App.isModified;
		}

		// An app missing from the database counts as modified.
		return true;
	}

	/**
	 * Get the response to be displayed as to why, when and for what time period
	 * is the app blocked
	 * 
	 * @return reponse String
	 */
	public String getAppBlockMessage() {

		return AppBlockResponse;
	}

	/**
	 * This method converts the timeSlots to response
	 * 
	 * @param TimeLine
	 *            the timeslots string
	 * @param CurrentTime
	 *            the timeslot in which the app execution time is detected
	 */
	private void makeAppBlockMessage(String TimeLine, int CurrentTime) {

		try {

			String[] WeekDaysArray = callingContext.getResources()
					.getStringArray(R.array.WeekDayArray);
			String TimeLineArray[] = TimeLine.split(",");
			boolean GreaterTimeSlotFound = false;
			int i;
			for (i = 1; i < TimeLineArray.length; i++) {
				if (Integer.parseInt(TimeLineArray[i]) > CurrentTime) {
					GreaterTimeSlotFound = true;
					break;
				}
			}
			int NextAllowTime;
			if (GreaterTimeSlotFound) {
				NextAllowTime = Integer.parseInt(TimeLineArray[i]);
			} else {
				NextAllowTime = Integer.parseInt(TimeLineArray[1]);
			}

			float day = NextAllowTime / 48f;
			int dayNumber;
			if ((day - (int) day) > 0) {
				dayNumber = (int) day + 1;
			} else {
				dayNumber = (int) day;
			}

			int CurrentDayStartHour = (dayNumber * 48) - 47;
			float Time = (NextAllowTime - CurrentDayStartHour) / 2f;
			if ((Time - (int) Time) > 0) {
				// Turns a .5 fraction into .3, so appending "0" below gives "30" minutes.
				Time -= 0.2f;
			}
			String[] StringSubTime = (Time + "").split("\\.");

			if (StringSubTime[0].length() == 1) {
				StringSubTime[0] = "0" + StringSubTime[0];
			}
			// The text after the point is one digit here, either "0" or "3", so this gives "00" or
			// "30".
			StringSubTime[1] = StringSubTime[1] + "0";
			// WeekDayArray must list seven days with the first day of slot numbering at index 0.
			AppBlockResponse = callingContext.getString(R.string.APP_Block_Time_Message) + " " + WeekDaysArray[dayNumber - 1] + " - " + StringSubTime[0] + ":" + StringSubTime[1] + " " + callingContext.getString(R.string.APP_Block_Time_Message_Suffix);

		} catch (Exception e) {
			Log.e(TAG,"makeAppBlockMessage: "+e.getMessage(),e);
		}
	}

	/**
	 * Is Entity Locked
	 * 
	 * @param entity
	 * @return if entity is locked or not
	 */
	public boolean isEntityLocked(String entity) {

		boolean isEntityLocked = false;

		try {

			String[] whereClauseArgs = { entity };
			// Get the current status of the given package name
			Application App = AppsDatabase.getAppStatusDetails(callingContext,
					mSelection, whereClauseArgs);

			if (App == null) {

				// The app is not in the database, so the lock state comes from "LockedPackages"
				// instead.
				String TimeSlots = getTimeSlotsOfApp(entity);
				if (TimeSlots.equalsIgnoreCase("0")) {
					isEntityLocked = mSp.getBoolean(entity, false);
				} else {

					// The stored value has the form "<millis>_sep_<time zone id>".
					String[] CurrentTime_Zone = (AppsDatabase
							.getCurrentTime(callingContext)).split("_sep_");
					long NPTimerTime = Long.parseLong(CurrentTime_Zone[0]);
					long DeviceTime = System.currentTimeMillis();

					// If the stored time is within 5 minutes of the device clock, the device clock
					// is used instead.
					if (Math.abs(DeviceTime - NPTimerTime) <= 5 * 60 * 1000) {
						NPTimerTime = System.currentTimeMillis();
					}

					int CurrentTime = RACUtils.getCurrentTime(NPTimerTime,
							CurrentTime_Zone[1]);

					// The slot list holds the allowed slots, each enclosed by commas; the current
					// slot being absent means blocked.
					if (TimeSlots.contains("," + CurrentTime + ",")) {
						isEntityLocked = false;
					} else {
						makeAppBlockMessage(TimeSlots, CurrentTime);
						isEntityLocked = true;
					}
				}
			}

			else {

				if (App.timeslots.equals("0")) {
					if (App.locked) {
						// A limit under 24 hours blocks only once the time spent reaches it. A
						// larger limit means blocked outright.
						if (App.timeLimit < 86400000L) {
							if (App.timeSpent >= App.timeLimit) {
								// Example: a limit of 5400000 ms gives 1 hour and 90 % 60 = 30
								// minutes, shown as "01:30".
								String Hrs = ((int) (App.timeLimit / 3600000L % 24)) + "";
								String Min = ((int) ((App.timeLimit / 60000L) % 60)) + "";
								AppBlockResponse = String.format(callingContext.getString(R.string.APP_Block_TimeLimit_Message), ((Hrs.length() < 2) ? "0" + Hrs : Hrs) + ":" + ((Min.length() < 2) ? "0" + Min : Min));

								isEntityLocked = true;
							}
						} else {
							AppBlockResponse = callingContext	.getString(R.string.APP_Block_Message);

							isEntityLocked = true;
						}
					}
				} else {
					String[] CurrentTime_Zone = (AppsDatabase.getCurrentTime(callingContext)).split("_sep_");

					// check for timeslots, is not there return true
					long NPTimerTime = Long.parseLong(CurrentTime_Zone[0]);
					long DeviceTime = System.currentTimeMillis();

					if (Math.abs(DeviceTime - NPTimerTime) <= 5 * 60 * 1000) {
						NPTimerTime = System.currentTimeMillis();
					}
					int CurrentTime = RACUtils.getCurrentTime(NPTimerTime, CurrentTime_Zone[1]);

					if (App.timeslots.contains("," + CurrentTime + ",")) {
						// Check for time limit
						if ((App.timeLimit < 86400000L) && (App.timeSpent >= App.timeLimit)) {
							String Hrs = ((int) (App.timeLimit / 3600000L % 24)) + "";
							String Min = ((int) ((App.timeLimit / 60000L) % 60)) + "";
							AppBlockResponse = String.format(callingContext.getString(R.string.APP_Block_TimeLimit_Message), ((Hrs.length() < 2) ? "0" + Hrs : Hrs) + ":" + ((Min.length() < 2) ? "0" + Min : Min));

							isEntityLocked = true;
						}
					} else {
						makeAppBlockMessage(App.timeslots, CurrentTime);
						isEntityLocked = true;
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			Log.i(TAG, "Exception in isEntityLocked()", ex);
		}
		return isEntityLocked;
	}

	public boolean isContains(String entity) {

		return mSp.contains(entity);
	}

	public boolean isLockedPrefsEmpty() {

		// Checks whether the initial configuration with the server is done,
		// not whether locked apps are stored.
		return areInitialAppsUploadedToServer();
	}

	/**
	 * With a salt stored, a password matches only if its salted hash exists as a key set to true.
	 */
	public boolean checkPassword(String password) {

		String salt = mSp.getString(PASSWORD_SALT, null);
		if (salt != null) {
			return mSp.getBoolean(hashPassword(password, salt), false);
		}

		// Password stored by an earlier version: move it to the hashed form. Only where a password
		// was set, as other keys of this file hold lock flags and settings.
		if (isPasswordSet() && mSp.getBoolean(password, false)) {
			setPassword(password);
			SharedPreferences.Editor editor = mSp.edit();
			editor.remove(password);
			editor.commit();
			return true;
		}
		return false;
	}

	public void setPassword(String password) {

		// A new 16-byte random salt each time, so that only the password set last matches in
		// checkPassword.
		SharedPreferences.Editor editor = mSp.edit();
		byte[] saltBytes = new byte[16];
		new SecureRandom().nextBytes(saltBytes);
		String salt = Base64.encodeToString(saltBytes, Base64.NO_WRAP);
		editor.putString(PASSWORD_SALT, salt);
		editor.putBoolean(hashPassword(password, salt), true);
		editor.putBoolean(PASSWORD_WAS_SET, true);
		editor.commit();
	}

	/**
	 * SHA-256 over the decoded salt bytes followed by the UTF-8 password, returned as unwrapped
	 * Base64. Any failure is rethrown unchecked.
	 */
	private static String hashPassword(String password, String salt) {

		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(Base64.decode(salt, Base64.NO_WRAP));
			byte[] hash = digest.digest(password.getBytes("UTF-8"));
			return Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean isPasswordSet() {

		return mSp.getBoolean(PASSWORD_WAS_SET, false);
	}

	public void setUsingDatabaseTrue() {

		SharedPreferences.Editor editor = mSp.edit();
		editor.putBoolean("USING_DATABASE", true);
		editor.commit();
	}

	public void setUsingDatabaseFalse() {

		SharedPreferences.Editor editor = mSp.edit();
		editor.putBoolean("USING_DATABASE", false);
		editor.commit();
	}

	public boolean isDatabaseUsing() {

		return mSp.getBoolean("USING_DATABASE", false);
	}

	public void setDobro(boolean d) {

		SharedPreferences.Editor editor = mSp.edit();
		editor.putBoolean("DOBRO", d);
		editor.commit();
	}

	public boolean isDobro() {

		return mSp.getBoolean("DOBRO", false);
	}

	public void setUpdateStatus(boolean s) {

		SharedPreferences.Editor editor = mSp.edit();
		editor.putBoolean("APP_UPDATE", s);
		editor.commit();
	}

	public boolean isAppUpdate() {

		return mSp.getBoolean("APP_UPDATE", false);
	}


	public void setInitAppsUploaded(boolean value) {

		if (value) {
			// Only the third value is given; 1 marks the initial apps as uploaded and 0 clears it.
			AppsDatabase.updateRACMiscEntry(callingContext, null, null, 1, null, null, null,null,null,null);
		} else {
			AppsDatabase.updateRACMiscEntry(callingContext, null, null, 0, null, null, null,null,null,null);
		}
	}

	public boolean areInitialAppsUploadedToServer() {

		RACMiscTable RMT = AppsDatabase.getRACMiscDetails(callingContext,
				mRACMiscSelection, null);
		return RMT != null && RMT.MISC_INITIAL_APPS_UPDATED_TO_SERVER == 1;
	}

	public void storeLoginId_UserName_Regkey_InDB(String loginId,
			String userName, String regKey, String DeviceId) {

		AppsDatabase.updateRACMiscEntry(callingContext, null, null, null,
				null, null, loginId, userName, regKey, DeviceId);
	}

	public String getLoginIDFromDB() {

		RACMiscTable RMT = AppsDatabase.getRACMiscDetails(callingContext,
				mRACMiscSelection, null);

		// if login id has not been stored in the Database yet, take it from
		// the credentials in shared preferences
		if ((RMT == null)
				|| ((RMT.MISC_LOGIN_ID == null) || (RMT.MISC_LOGIN_ID.equals("")))) {
			CredentialsHelper credHelper = new CredentialsHelper(
					callingContext);
			return credHelper.getUserLoginID();
		}

		return RMT.MISC_LOGIN_ID;
	}

	public String getUserNameFromDB() {

		RACMiscTable RMT = AppsDatabase.getRACMiscDetails(callingContext,
				mRACMiscSelection, null);

		// if user name has not been stored in the Database yet, take it from
		// the credentials in shared preferences
		if ((RMT == null)
				|| ((RMT.MISC_USER_NAME == null) || (RMT.MISC_USER_NAME
						.equals("")))) {
			CredentialsHelper credHelper = new CredentialsHelper(
					callingContext);
			return credHelper.getUserName();
		}

		return RMT.MISC_USER_NAME;
	}

	public String getRegkeyFromDB() {

		RACMiscTable RMT = AppsDatabase.getRACMiscDetails(callingContext,
				mRACMiscSelection, null);

		// if the registration key has not been stored in the Database yet,
		// take the saved token instead
		if ((RMT == null)
				|| ((RMT.MISC_REG_KEY == null) || (RMT.MISC_REG_KEY.equals("")))) {
			TokenHelper tokenHelper = new TokenHelper(callingContext);
			return tokenHelper.loadToken();
		}

		return RMT.MISC_REG_KEY;
	}

	public boolean isFirstTime() {

		RACMiscTable RMT = AppsDatabase.getRACMiscDetails(callingContext,
				mRACMiscSelection, null);
		// A missing misc row counts as first time.
		return (RMT == null)
				|| (RMT.MISC_IS_FIRST_TIME == 1);
	}

	public void setFirstTimeToFalse() {

		AppsDatabase.updateRACMiscEntry(callingContext, null, null, null,
				0, null, null,null,null,null);
	}

	public void setFirstTimeToTrue() {

		AppsDatabase.updateRACMiscEntry(callingContext, null, null, null,
				1, null, null,null,null,null);

	}

	public void setBrowsingStartTime(long time) {

		AppsDatabase.updateRACMiscEntry(callingContext, null, time, null,
				null, null, null,null,null,null);
	}

	public Long getBrowsingStartTime() {

		RACMiscTable RMT = AppsDatabase.getRACMiscDetails(callingContext,
				mRACMiscSelection, null);

		// Returns -1 when no row or no start time is stored.
		return ((RMT != null) && (RMT.MISC_BROWSING_START_TIME != null) ? RMT.MISC_BROWSING_START_TIME: -1L);
	}

	public String getTimeSlotsOfApp(String entity) {

		String[] whereClauseArgs = { entity };

		// Get the current status of the given package name
		Application App = AppsDatabase.getAppStatusDetails(callingContext,
				mSelection, whereClauseArgs);

		if (App == null) {

			// Apps not in the database fall back to "LockedPackages", and "0" means no time slots.
			return mSp.getString((entity + "-TimeLine"), "0");

		}

		return App.timeslots;
	}
}

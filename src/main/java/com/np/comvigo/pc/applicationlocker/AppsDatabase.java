/*
 * Reads and writes two content-provider tables through the context's ContentResolver. The first is
 * a per-app table at AppColumns.CONTENT_URI, matched by "package_name", holding status, time
 * slots, a modified flag, a time limit and the time spent. The second is a misc table at
 * CONTENT_URI_MISC whose first row is read and whose rows are all updated. Server time is kept
 * there as "<millis>_sep_<zone>". When setCurrentTime sees the stored day and the new day differ,
 * it zeroes every app's time spent and clears a notification flag kept in SharedPreferences named
 * after this class. Many methods catch and log exceptions and return false or null instead of
 * throwing.
 */
package com.np.comvigo.pc.applicationlocker;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.np.comvigo.pc.remoteappscontrol.RACUtils;
import com.np.comvigo.provider.AppColumns;
import com.np.comvigo.utils.MGLog;

/**
 *  Primary Application Database Operations performed here ( Add / Get / Update / Delete )
 * */
public class AppsDatabase {
	private static final String TAG = AppsDatabase.class.getSimpleName();
	/**
	 * Shared array that getAppInfo fills and returns on every call, so a caller that needs the
	 * values after a later call must copy them first.
	 */
	private static String[] result = new String[2];
	/**
	 * Matches the title column, which insertAppEntry and updateAppStatus fill with the same
	 * package name as package_name.
	 */
	private static final String BASE_NAME_SELECTION = "title = ?";
	public static final String REMOTE_VIEW_APPS_NOTIFIED = "remote_view_apps_notified" ;
	/**
	 * With a name, counts rows whose title equals it. With null, no selection is applied, so the
	 * result is true whenever the table has any row. A null cursor gives false.
	 */
	public static boolean isAppInTheList(Context context, String basePackageName) {
		boolean isThere = false;
		Cursor cursor = context.getContentResolver().query(
				AppColumns.CONTENT_URI,
				null,
				basePackageName != null ? BASE_NAME_SELECTION : null,
				basePackageName != null ? new String[] { basePackageName }
						: null, null);
		if (cursor != null) {
			isThere = cursor.getCount() > 0;
			cursor.close();
		}
		return isThere;
	}

	/**
	 * True only when the app table has no rows at all.
	 */
	public static boolean isFirstTime(Context context) {
		return !isAppInTheList(context, null);
	}

	/**
	 * Returns true once insert returns without throwing; the returned Uri is not checked.
	 */
	public static boolean insertAppEntry(Context context, String basePackageName, int status, String timeSlots, int isModified) {

		boolean success = false;
		try {
			ContentValues entry = new ContentValues();
			entry.put("title", basePackageName);
			entry.put("package_name", basePackageName);
			entry.put("status", status);
			entry.put("time_slots", timeSlots);
			entry.put("is_modified", isModified);

			context.getContentResolver().insert(AppColumns.CONTENT_URI, entry);

			success = true;

		} catch (Exception e) {
			Log.e(TAG+" - Exception occurred in AppsDatabase::insertAppEntry()::", e.getMessage(), e);
		}
		return success;
	}

	/**
	 * A null selection sets is_modified on every row of the app table.
	 */
	public static void resetLocallyModifiedStateofApps(Context context, int isModified)	{
		try {
			ContentValues entry = new ContentValues();
			entry.put("is_modified", isModified);

			context.getContentResolver().update(AppColumns.CONTENT_URI, entry, null, null);

		} catch (Exception e) {
			Log.e(TAG+" - Exception occurred in AppsDatabase::resetLocallyModifiedStateofApps()::", e.getMessage(), e);
		}
	}

	/**
	 * Returns false and writes nothing when getAppStatusDetails finds no row or fails.
	 * pac_names[0] is taken as the package name, and the whole array is passed as the arguments of
	 * the one-placeholder selection.
	 */
	public static boolean setAppUsageTimeLimits4Day(Context context,Long packageTimeLimit,Long packageTimeSpent, String[] pac_names) {
		boolean success = false;
		try {
			Application App = getAppStatusDetails(context, SpUtils.from(context).mSelection, pac_names);

			if(App !=null) {
				ContentValues entry = new ContentValues();
				entry.put("title", pac_names[0]);
				entry.put("package_name", pac_names[0]);
				if (packageTimeLimit != null)
					entry.put("time_limit", packageTimeLimit.toString());

				// Time spent is only accumulated while the limit is below one day
				if (packageTimeSpent != null && App.timeLimit < 86400000L) {
					// The increment is added to the stored total. For example, a stored 600000 ms
					// plus a passed 60000 ms writes "660000". The one-day test uses the stored
					// limit, not the packageTimeLimit passed in this call.
					packageTimeSpent+=App.timeSpent;
					entry.put("time_spent", packageTimeSpent.toString());
				}
				if (packageTimeLimit != null || packageTimeSpent != null)
					context.getContentResolver().update(AppColumns.CONTENT_URI, entry, "package_name = ?", pac_names);
				// Reports true whenever the row exists, even when both arguments are null and no
				// update is made.
				success = true;
			}

		} catch (Exception e) {
			MGLog.i(TAG + " - Exception occurred in AppsDatabase::setAppUsageTimeLimits4Day()::",
					e.getMessage());
			Log.e(TAG+" - Exception occurred in AppsDatabase::setAppUsageTimeLimits4Day()::", "Exception in AppsDatabase::setAppUsageTimeLimits4Day()::", e);
		}
		return success;
	}

	/**
	 * Values are stored as strings, because getAppStatusDetails reads time_spent back with
	 * Long.parseLong.
	 */
	public static void resetAppTimeSpent(Context context) {
		try {
			ContentValues entry = new ContentValues();
			entry.put("time_spent", "0");
			context.getContentResolver().update(AppColumns.CONTENT_URI, entry, null, null);
		} catch (Exception e) {
			Log.e(TAG+" - Exception occurred in AppsDatabase::resetAppTimeSpent()::", e.getMessage(), e);
		}
	}

	/**
	 * The projection must contain status and package_name; otherwise getColumnIndexOrThrow throws,
	 * the error is logged and null is returned. On a match it returns {package name, status as
	 * text} from the first row.
	 */
	public static String[] getAppInfo(Context context, String[] projection, String[] pac_name) {
		Cursor mCursor = null;
		int statusIndex;
		int appPacNmIndex;

		try {

			mCursor = context.getContentResolver().query(
					AppColumns.CONTENT_URI, projection,
					"package_name = ?", pac_name, null);
			if (mCursor != null && mCursor.getCount() > 0) {
				statusIndex = mCursor	.getColumnIndexOrThrow("status");
				appPacNmIndex = mCursor
						.getColumnIndexOrThrow("package_name");
				// The count check above guarantees a row, so the moveToFirst result is not
				// checked.
				mCursor.moveToFirst();
				result[0] = mCursor.getString(appPacNmIndex);
				result[1] = mCursor.getString(statusIndex);

				return result;
			} else {
				return null;
			}
		} catch (Exception e) {
			Log.e(TAG+" - Exception occurred in AppsDatabase::getAppInfo()", "Exception occurred in AppsDatabase::getAppInfo()", e);
		} finally {
			if (mCursor != null)
				mCursor.close();
		}
		return null;
	}

	/**
	 * Rewrites title and package_name with basePackageName on the rows matched by
	 * basePackageNamesArray. Returns true even when no row matched.
	 */
	public static boolean updateAppStatus(Context context,String basePackageName, int status, String timeSlots, int isModified, String[] basePackageNamesArray) {

		boolean success = false;
		try {
			ContentValues entry = new ContentValues();
			entry.put("title", basePackageName);
			entry.put("package_name", basePackageName);
			entry.put("status", status);
			entry.put("time_slots", timeSlots);
			entry.put("is_modified", isModified);

			context.getContentResolver().update(AppColumns.CONTENT_URI, entry, "package_name = ?", basePackageNamesArray);

			success = true;
		} catch (Exception e) {
			MGLog.i(TAG + " - Exception occurred in AppsDatabase::updateAppStatus()::",
					e.getMessage());
			Log.e(TAG+" - Exception occurred in AppsDatabase::updateAppStatus()::", "Exception in AppsDatabase::updateAppStatus()::", e);
		}
		return success;
	}

	/**
	 * Returns the raw server_time_string of the first misc row. That is "0" until a real time is
	 * stored (see insertRACMiscEntry). Returns null when there is no row or the query fails.
	 */
	public static String getCurrentTime(Context context){
		String[] projection = { "server_time_string" };

		Cursor mCursor = null;
		int mstIndex;

		try {
			mCursor = context.getContentResolver().query(AppColumns.CONTENT_URI_MISC, projection, null, null, null);

			if (mCursor != null && mCursor.getCount() > 0) {
				mstIndex = mCursor.getColumnIndexOrThrow("server_time_string");

				if(!mCursor.moveToFirst())
					return null;

				return mCursor.getString(mstIndex);
			}
		} catch (Exception e) {
			Log.e(TAG+" - Exception occurred in AppsDatabase::getCurrentTime()", "Exception occurred in AppsDatabase::getCurrentTime()", e);
		}
		finally {
			if (mCursor != null)
				mCursor.close();
		}

		return null;
	}

	public static boolean isRVAppsNotifiedToUser(Context context){
		SharedPreferences mPreferences = context.getSharedPreferences(AppsDatabase.class.getSimpleName(),Context.MODE_PRIVATE);
		// Defaults to true when never written, so the flag reads false only after a day change or
		// an explicit set.
		return mPreferences.getBoolean(REMOTE_VIEW_APPS_NOTIFIED,true);
	}
	
	public static void setRVAppsNotifiedToUserFlag(Context context,boolean isNotified){
		SharedPreferences mPreferences = context.getSharedPreferences(AppsDatabase.class.getSimpleName(),Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = mPreferences.edit();
		prefsEditor.putBoolean(REMOTE_VIEW_APPS_NOTIFIED, isNotified);
		// commit writes synchronously; its boolean result is ignored.
		prefsEditor.commit();
	}

	public static void setCurrentTime(Context context, String serverTime){

		// The stored value has to be read before the update below, since afterwards it would equal
		// serverTime and no day change could be seen.
		String currentTime = getCurrentTime(context);
		// The initial stored "0" splits into one element, so the length check below skips the day
		// comparison until a full value has been stored. The new value's second element is read
		// unchecked, and the parsing runs outside the try, so a stored two-part value requires
		// serverTime to hold "_sep_" and numeric millis.
		String[] CurrentTime_Zone	= currentTime != null ? currentTime.split("_sep_") : null;
		String[] NewServerTime_Zone = serverTime != null ? serverTime.split("_sep_") : null;

		// A new day started: reset the daily usage counters
		if(CurrentTime_Zone != null
			&& NewServerTime_Zone != null
			&& CurrentTime_Zone.length==2
			&& RACUtils.getDayofWeek(Long.parseLong(CurrentTime_Zone[0]),CurrentTime_Zone[1])
				!= RACUtils.getDayofWeek(Long.parseLong(NewServerTime_Zone[0]),NewServerTime_Zone[1])){
			AppsDatabase.resetAppTimeSpent(context);
			AppsDatabase.setRVAppsNotifiedToUserFlag(context,false);
		}

		try {
			ContentValues entry = new ContentValues();
			// A null serverTime stores nothing, though a non-null stored value still went through
			// the split above.
			if(serverTime!=null)
			{
				entry.put("server_time_string", serverTime);
				context.getContentResolver().update(AppColumns.CONTENT_URI_MISC, entry, null, null);
			}
		} catch (Exception e) {
			Log.e(TAG+" - Exception occurred in AppsDatabase::setCurrentTime()::", e.getMessage(), e);
		}
	}

	/**
	 * The projection must include all six read columns, or be null. A null or non-numeric
	 * time_limit or time_spent makes Long.parseLong throw; the error is logged and null is
	 * returned.
	 */
	public static Application getAppStatusDetails(Context context, String[] projection,String [] pac_name) {
		Cursor mCursor = null;
		int statusIndex, appPacNmIndex, timeSlotsIndex, isModified, AppTimeLimitIndex, AppTimeSpentIndex;
		Application application;
		try {
			mCursor = context.getContentResolver().query(AppColumns.CONTENT_URI, projection, "package_name = ?", pac_name, null);
			if (mCursor != null && mCursor.getCount() > 0) {
				appPacNmIndex	= mCursor.getColumnIndexOrThrow("package_name");
				statusIndex 	= mCursor.getColumnIndexOrThrow("status");
				timeSlotsIndex 	= mCursor.getColumnIndexOrThrow("time_slots");
				isModified 		= mCursor.getColumnIndexOrThrow("is_modified");
				AppTimeLimitIndex   = mCursor.getColumnIndexOrThrow("time_limit");
				AppTimeSpentIndex   = mCursor.getColumnIndexOrThrow("time_spent");

				if(!mCursor.moveToFirst())
					return null;

				application = new Application();
				application.packageName = mCursor.getString(appPacNmIndex);
				// A status of 0 means locked, and is_modified counts as true only when it equals
				// 1.
				application.locked = mCursor.getInt(statusIndex)==0;
				application.timeslots = mCursor.getString(timeSlotsIndex);
				application.isModified = mCursor.getShort(isModified) == 1;
				application.timeLimit = Long.parseLong(mCursor.getString(AppTimeLimitIndex));
				application.timeSpent = Long.parseLong(mCursor.getString(AppTimeSpentIndex));
				return application;
			}
		} catch (Exception e) {
			MGLog.i(TAG+" - Exception occurred in AppsDatabase::getAppStatusDetails()",e.getMessage());
			Log.e(TAG+" - Exception occurred in AppsDatabase::getAppStatusDetails()", "Exception occurred in AppsDatabase::getAppStatusDetails()", e);
			e.printStackTrace();
		} finally {
			if (mCursor != null)
				mCursor.close();
		}
		return null;
	}

	/**
	 * Seeds the misc row. "0" as server_time_string is the value that setCurrentTime and
	 * BootReceiver treat as having no zone part. browse_time starts at -1 and is_first_time at 1.
	 */
	public static boolean insertRACMiscEntry(Context context) {
		boolean success = true;
		try {
			ContentValues entry = new ContentValues();
			entry.put("server_time",0);
			entry.put("server_time_string","0");
			entry.put("browse_time",-1);
			entry.put("initial_apps_uploaded_to_server",0);
			entry.put("is_first_time",1);
			entry.put("user_subscription",0);
			entry.put("login_id","");
			entry.put("user_name","");
			entry.put("reg_key","");
			entry.put("device_id","");

			context.getContentResolver().insert(AppColumns.CONTENT_URI_MISC, entry);
		} catch (Exception e) {
			Log.e(TAG, "Exception occurred in AppsDatabase::insertRACMiscEntry()::", e);
			success = false;
		}
		return success;
	}

	/**
	 * Only non-null arguments are written, so passing null leaves that column as it is. Writing
	 * serverTime here bypasses the day-change reset in setCurrentTime.
	 */
	public static boolean updateRACMiscEntry(Context context, String serverTime,Long browsingStartTime,
			Integer initialAppsUpdatedToServer, Integer isFirstTime, Integer subscriptionType, String login_id, String user_name, String reg_key, String device_id) {
		boolean success = false;
		try {
			ContentValues entry = new ContentValues();
			if(serverTime!=null)
				entry.put("server_time_string", serverTime);
			if(browsingStartTime!=null)
				entry.put("browse_time", browsingStartTime);
			if(initialAppsUpdatedToServer!=null)
				entry.put("initial_apps_uploaded_to_server", initialAppsUpdatedToServer);
			if(isFirstTime!=null)
				entry.put("is_first_time", isFirstTime);
			if(subscriptionType!= null)
				entry.put("user_subscription",subscriptionType);
			if(login_id != null)
				entry.put("login_id", login_id);
			if(user_name != null)
				entry.put("user_name", user_name);
			if(reg_key != null)
				entry.put("reg_key", reg_key);
			if(device_id != null)
				entry.put("device_id", device_id);

			context.getContentResolver().update(AppColumns.CONTENT_URI_MISC, entry, null, null);
			success = true;
		} catch (Exception e) {
			Log.e(TAG+" - Exception occurred in AppsDatabase::updateRACMiscEntry()::", "Exception in AppsDatabase::updateRACMiscEntry()::", e);
		}
		return success;
	}

	/**
	 * Reads the first misc row with getColumnIndex, so a column left out of the projection gives
	 * -1 and its field keeps the RACMiscTable default. Returns null when there is no row or the
	 * query fails.
	 */
	public static RACMiscTable getRACMiscDetails(Context context, String[] projection, String[] SEL) {
		Cursor mCursor = null;
		int mstIndex, mbtIndex,	miftIndex, miauIndex, musIndex, mliIndex, munIndex, mrkIndex, mdiIndex;
		RACMiscTable table;
		try {
			mCursor = context.getContentResolver().query(AppColumns.CONTENT_URI_MISC, projection, null, null, null);

			if (mCursor != null && mCursor.getCount() > 0) {
				mstIndex = mCursor.getColumnIndex("server_time_string"			);
				mbtIndex = mCursor.getColumnIndex("browse_time"			);
				miftIndex = mCursor.getColumnIndex("is_first_time"				);
				miauIndex = mCursor.getColumnIndex("initial_apps_uploaded_to_server");
				musIndex = mCursor.getColumnIndex("user_subscription"			);
				mliIndex = mCursor.getColumnIndex("login_id"        			);
				munIndex = mCursor.getColumnIndex("user_name"					);
				mrkIndex = mCursor.getColumnIndex("reg_key"        				);
				mdiIndex = mCursor.getColumnIndex("device_id"        			);

				if(!mCursor.moveToFirst())
					return null;

				table = new RACMiscTable();

				if(mstIndex != -1)
					table.MISC_SERVER_TIME = mCursor.getString(mstIndex);
				if(mbtIndex != -1)
					table.MISC_BROWSING_START_TIME = mCursor.getLong(mbtIndex);
				if(miftIndex != -1)
					table.MISC_IS_FIRST_TIME = mCursor.getInt(miftIndex);
				if(miauIndex != -1)
					table.MISC_INITIAL_APPS_UPDATED_TO_SERVER = mCursor.getInt(miauIndex);
				if(musIndex != -1)
					table.MISC_USER_SUBSCRIPTION = mCursor.getInt(musIndex);
				if(mliIndex != -1)
					table.MISC_LOGIN_ID = mCursor.getString(mliIndex);
				if(munIndex != -1)
					table.MISC_USER_NAME = mCursor.getString(munIndex);
				if(mrkIndex != -1)
					table.MISC_REG_KEY = mCursor.getString(mrkIndex);
				if(mdiIndex != -1)
					table.MISC_DEVICE_ID = mCursor.getString(mdiIndex);

				return table;
			}
		} catch (Exception e) {
			Log.e(TAG+" - Exception occurred in AppsDatabase::getRACMiscDetails()", "Exception occurred in AppsDatabase::getRACMiscDetails()", e);
		}
		finally {
			if (mCursor != null)
				mCursor.close();
		}
		return null;
	}

	public static void clearAppTable(Context context) {
		// Deletes every app row; exceptions are not caught here.
		context.getContentResolver().delete(AppColumns.CONTENT_URI, null, null);
	}
}

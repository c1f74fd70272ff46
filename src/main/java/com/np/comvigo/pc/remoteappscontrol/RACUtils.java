/*
 * Time and network helpers used by the remote apps control.
 */
package com.np.comvigo.pc.remoteappscontrol;

import android.content.Context;

import com.np.comvigo.utils.InternetConnectionStatus;

import java.util.Calendar;
import java.util.TimeZone;

public class RACUtils {

	public static boolean isOnline(Context context) {

		return InternetConnectionStatus.getInstance(context).isOnline(context);
	}

	/**
	 * Calendar.DAY_OF_WEEK of the given time in the given zone (the default zone when null).
	 */
	public static int getDayofWeek(long timeInMilli, String timezoneId) {

		Calendar cal = Calendar.getInstance();
		if (timezoneId != null) {
			// An unknown zone id makes TimeZone fall back to GMT rather than fail.
			cal.setTimeZone(TimeZone.getTimeZone(timezoneId));
		}
		cal.setTimeInMillis(timeInMilli);
		// Returns 1 for Sunday through 7 for Saturday.
		return cal.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * The half-hour slot of the week that the app time slots hold: 1 for Sunday 00:00-00:29 up to
	 * 336 for Saturday 23:30-23:59.
	 */
	public static int getCurrentTime(long timeInMilli, String timezoneId) {

		Calendar cal = Calendar.getInstance();
		if (timezoneId != null) {
			cal.setTimeZone(TimeZone.getTimeZone(timezoneId));
		}
		cal.setTimeInMillis(timeInMilli);
		int day = cal.get(Calendar.DAY_OF_WEEK);
		int time = cal.get(Calendar.HOUR_OF_DAY);
		int returnTime;
		// Minutes 30 to 59 fall in the second slot of the hour. Example: Tuesday (day 3) at 14:45
		// gives 2 * 48 + 14 * 2 + 2 = 126, and Sunday at 00:10 gives 1.
		if (cal.get(Calendar.MINUTE) > 29) {
			returnTime = ((day - 1) * 48) + (time * 2) + 2;
		} else {
			returnTime = ((day - 1) * 48) + (time * 2) + 1;
		}
		return returnTime;
	}
}

/*
 * Alarm-driven receiver. startRACService schedules it, each alarm starts RACService under a wake
 * lock, and stopRACService cancels the schedule.
 */
package com.np.comvigo.pc.remoteappscontrol;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Woken by a repeating alarm; runs RACService while holding a wake lock.
 */
public class RACWakefulReceiver extends WakefulBroadcastReceiver {

	// How often the apps status is fetched from the server
	private static final long RAC_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

	@Override
	public void onReceive(Context context, Intent intent) {

		// The wake lock taken here is released by RACService when it calls completeWakefulIntent.
		startWakefulService(context, new Intent(context, RACService.class));
	}

	/**
	 * Sets the repeating alarm; the first run is right away.
	 */
	public void startRACService(Context context) {

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The system may batch inexact repeating alarms. ELAPSED_REALTIME_WAKEUP wakes the device
		// when the alarm is due.
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime(), RAC_INTERVAL, getAlarmIntent(context));
	}

	public void stopRACService(Context context) {

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(getAlarmIntent(context));
	}

	private PendingIntent getAlarmIntent(Context context) {

		// Request code 0 and the same target class give an equal PendingIntent every time. A
		// second start therefore replaces the alarm, and cancel finds it.
		return PendingIntent.getBroadcast(context, 0, new Intent(context, RACWakefulReceiver.class), 0);
	}
}

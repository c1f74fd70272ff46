/*
 * Holds the application context in a static field so code without a Context can reach it, routes
 * uncaught exceptions from every thread to MGLog, and shows a toast when a bound service connects.
 */
package com.np.comvigo.pc.applicationlocker;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.np.comvigo.utils.MGLog;

public class TopApplication extends android.app.Application implements ServiceConnection {

	/**
	 * Set in onCreate, so getContext returns null until the application has been created.
	 */
	private static Context context;
	public Handler mHandler = new Handler();
	private static final float TARGET_HEAP_UTILIZATION = 0.75f;
	private String VMRuntime = "dalvik.system.VMRuntime";
	private String getRuntime = "getRuntime";
	private String getTargetHeapUtilization = "getTargetHeapUtilization";

	@Override
	public void onCreate() {

		super.onCreate();
		context = getApplicationContext();
		Thread.setDefaultUncaughtExceptionHandler(new MGLog());

	}

	public static Context getContext() {

		return context;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Toasts need a looper thread, so the toast goes through mHandler, which is bound to the
		// thread that constructed this object.
		mHandler.post(new Runnable() {
			@Override
			public void run() {

				Toast.makeText(TopApplication.this, "Service connected",
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onLowMemory() {

		System.gc();
		super.onLowMemory();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {

	}

}

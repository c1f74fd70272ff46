package com.np.comvigo.pc.applicationlocker;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.np.comvigo.R;
import com.np.comvigo.pc.ui.PCLoginActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Background service that polls the foreground activity every DELAY_CHECK_APP_STATE ms, sends the
 * user home when a locked app is on top, and starts itself again when destroyed.
 */
public class TopControlService extends Service {
        // Message shown when a blocked app is stopped
        private static String AppBlockMessage;
        // Delay time in ms
        private static final int DELAY_CHECK_APP_STATE = 300;
        // What values for handler
        private static final int WHAT_CHECK_APP_STATE = 0;
        /**
         * The message's obj carries the ComponentName to kill.
         */
        private static final int WHAT_KILL_APP = 1;
        // Home activty intent
    private static final String HOME_ACTION = Intent.ACTION_MAIN;
    private static final String HOME_CATEGORY = Intent.CATEGORY_HOME;
    private static final String TAG = TopControlService.class.getSimpleName();

    /**
     * Parameter types used to look up startForeground(int, Notification), stopForeground(boolean)
     * and setForeground(boolean) by reflection.
     */
    private static final Class<?>[] mSetForegroundSignature = new Class[] {
        boolean.class};
private static final Class<?>[] mStartForegroundSignature = new Class[] {
        int.class, Notification.class};
private static final Class<?>[] mStopForegroundSignature = new Class[] {
        boolean.class};
    
    /**
     * The "package" data scheme is required because package broadcasts carry a package: URI.
     * Without it the filter matches none of them.
     */
    private static final IntentFilter PACKAGE_ADD_FILTER = getIntentFilter();
    
	private static final InstallationBlocker INSTALLATION_BLOCKER = new InstallationBlocker();
    private static final Intent HOME_SCREEN_INTENT = getHomeScreenIntent();
    private NotificationManager mNM;
private Method mSetForeground;
private Method mStartForeground;
private Method mStopForeground;
private Object[] mSetForegroundArgs = new Object[1];
private Object[] mStartForegroundArgs = new Object[2];
private Object[] mStopForegroundArgs = new Object[1];

/**
 * Invokes the method on this service. Access and invocation failures are logged, not rethrown.
 */
void invokeMethod(Method method, Object[] args) {
    try {
        method.invoke(this, args);
    } catch (InvocationTargetException e) {
        // Should not happen.
        Log.w("Comvigo browser", "Caramba! Unable to invoke method", e);
    } catch (IllegalAccessException e) {
        // Should not happen.
        Log.w("Comvigo browser", "Caramba! Unable to invoke method", e);
    }
    }


/**
 * Uses startForeground when found. Otherwise it marks the service foreground with
 * setForeground(true) and posts the notification itself.
 */
void startForegroundCompat(int id, Notification notification) {
    // If we have the new startForeground API, then use it.
    if (mStartForeground != null) {
        // The argument arrays are reused between calls instead of being allocated each time.
        mStartForegroundArgs[0] = Integer.valueOf(id);
        mStartForegroundArgs[1] = notification;
        invokeMethod(mStartForeground, mStartForegroundArgs);
        return;
    }

    // Fall back on the old API.
    mSetForegroundArgs[0] = Boolean.TRUE;
    invokeMethod(mSetForeground, mSetForegroundArgs);
    mNM.notify(id, notification);
}

/**
* This is a wrapper around the new stopForeground method, if present. If it is available,
* it calls it. Otherwise it calls setForeground(false). Also dismisses the
* notification so that you will no longer be deemed a foreground service.
*/
void stopForegroundCompat(int id) {
    // If we have the new stopForeground API, then use it.
    if (mStopForeground != null) {
        // true also removes the foreground notification.
        mStopForegroundArgs[0] = Boolean.TRUE;
        invokeMethod(mStopForeground, mStopForegroundArgs);
    }
    else {

        // Fall back on the old API. Note to cancel BEFORE changing the foreground state, since we
        // could be killed at that point.
        mNM.cancel(id);
        mSetForegroundArgs[0] = Boolean.FALSE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
        }

}
    
    
    
    private static IntentFilter getIntentFilter() {
    	IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        intentFilter.addDataScheme("package");
        return intentFilter;
    }
	
    private static Intent getHomeScreenIntent() {
        final Intent ret = new Intent();
        // NEW_TASK is required to start an activity from a service context.
        ret.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ret.setAction(HOME_ACTION);
        ret.addCategory(HOME_CATEGORY);
        return ret;
    }

    // Blocked package list
    private String[] mBlockList = null;

    private ActivityManager AM = null;
    // The service instance
        public static TopControlService currentService = null;
        public static Intent serviceIntent = null;
        public static Context createdContext = null;
        public static boolean isServiceStarted = false;

    DevicePolicyManager mDPM = null;
    ComponentName mComponentName = null;

    /** Handles messages for service status */
    private Handler mHandler = new Handler() {
                /** @see android.os.Handler#handleMessage(android.os.Message) */
                @Override
                public void handleMessage(Message msg) {
                        switch (msg.what) {
                        case WHAT_CHECK_APP_STATE:
                                ComponentName current = getTopActivity();

                                boolean filterOn = checkFilterStatus();

                                // The login screen is forced only while app management is locked,
                                // the system device-admin screen is on top, and the launch_login
                                // flag is not set.
                                if (filterOn && current != null
                                                && current.getClassName()
                                                                .equals("com.android.settings.DeviceAdminAdd")
                                                && !getAdminFlag()) {
                                        launchLogin();
                                }
                                if (checkComponentName(current)) {
                                    launchHomescreen();
                                    // A delay of 0 still queues the kill behind this message, so
                                    // the home screen is requested before the blocked app's
                                    // processes are killed.
                                    sendMessageDelayed(buildKillAppMsg(current), 0);
                                } else if (filterOn && current != null) {
                                    // Time in front counts toward the app's daily limit.
                                    AppsDatabase.setAppUsageTimeLimits4Day(TopControlService.this, null,
                                                    Long.valueOf(DELAY_CHECK_APP_STATE), new String[] { current.getPackageName() });
                                }
                                // Each check schedules the next one, so the polling runs as a
                                // single self-renewing chain of messages on this handler.
                                sendEmptyMessageDelayed(WHAT_CHECK_APP_STATE,
                                                DELAY_CHECK_APP_STATE);
                                break;
                        case WHAT_KILL_APP:
                                killProcess(msg);
                                Log.d(getClass().getSimpleName(), "test, app killed: " + msg);
                                break;
                        }
                }
        };

        private boolean checkFilterStatus() {
                // "manage_apps" is the lock entry that turns application blocking on.
                return SpUtils.from(this).isEntityLocked("manage_apps");
        }

        private void launchLogin() {
                try {
                        Intent intent = new Intent(this, PCLoginActivity.class);
                        intent.putExtra("Action", "UninstallParentalControl");
                        // NEW_TASK is required because this is started from a service, not an
                        // activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        startActivity(intent);
                } catch (Exception exp) {
                        Log.d("Exception while launching PCValidateActivity activity ::",
                                        exp.getMessage());
                }
        }

        private boolean getAdminFlag() {
        	// The flag reads false until it has been written.
        	return getSharedPreferences("launch_from_settings", MODE_PRIVATE).getBoolean(
						"launch_login", false);        	
                
        }

        /** Message builder */
        private Message buildKillAppMsg(ComponentName current) {
                return mHandler.obtainMessage(WHAT_KILL_APP, current);
        }

        /** Returns top activity component name */
        private ComponentName getTopActivity() {
                // This stays null when no running task is returned.
                ComponentName cn = null;
                // Asking for at most one task returns the foreground task, and the loop takes only
                // its top activity.
                List<ActivityManager.RunningTaskInfo> appTasks = AM
                                .getRunningTasks(1);

                for (ActivityManager.RunningTaskInfo task : appTasks) {
                        cn = task.topActivity;
                        break;
                }
                return cn;
        }

        /* Returns pID of application */
        private int getPIDbyName(ComponentName component) {
                // -1 means no process with that name was found.
                int res = -1;
                List<ActivityManager.RunningAppProcessInfo> procs = AM
                                .getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo proc : procs) {
                        // Only a process whose name equals the package name matches. Processes
                        // with a suffix such as ":remote" are not found.
                        if (TextUtils.equals(proc.processName, component.getPackageName())) {
                                res = proc.pid;
                                break;
                        }
                }
                return res;
        }
        
         private String getCurrentLauncher() {
                final Intent intent = new Intent(HOME_ACTION);
                intent.addCategory(HOME_CATEGORY);
                return getPackageManager().resolveActivity(intent,PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        }
        
	/** Answers the question about the top activity */
        private boolean checkComponentName(ComponentName current) {
                boolean res = false;

                if (current != null) {
                        final String pkgName = current.getPackageName();
                        final String clsName = current.getClassName();
                        if(SpUtils.from(this).isEntityLocked("manage_apps"))  // Checks whether the Manage Applications feature is enabled
                        {	
                        	final String launcher = getCurrentLauncher();
                        	// The launcher is exempt so that sending the user home can never be
                        	// blocked in turn, which would loop every poll.
                        	if (!pkgName.equalsIgnoreCase(launcher)) //the current launcher is never blocked, so the child can always return to it
                        	{
                        		boolean result=SpUtils.from(this).isEntityLocked(pkgName);
                        		boolean adminapp=false;
                        		// The message is stored statically so killProcess can show it when
                        		// the kill message is handled.
                        		AppBlockMessage = SpUtils.from(this).getAppBlockMessage();
                        	if(!result) // check if application locked using blocked package list
                            {
                        		for (String packageNm : mBlockList)
                                {
                            		// Entries are matched against the top activity's class name,
                            		// ignoring case, not against package names.
                            		if(packageNm.equalsIgnoreCase(clsName))
                            		{
                            			adminapp=true;
                            			break;
                            		}                          	
                                }
                        		res=adminapp; 
                            }
                        	else
                        	{
                        		res=result;
                        		
                        	}
                        	}
                        }
                }
                 return res;
        }
        /** Launches home activty */
        private void launchHomescreen() {
            startActivity(HOME_SCREEN_INTENT);
        }

        /** Shows the block message and kills the blocked app's background processes */
        private void killProcess(Message msg) {
                if (msg.obj != null) {
                        ComponentName killobj = (ComponentName) msg.obj;
                        // Any component whose string form contains "launcher" is never killed,
                        // even if it passed checkComponentName.
                        if (killobj.toString().contains("launcher")) {
                                Log.d(getClass().getSimpleName(),
                                                "Tried to kill launcher. That is bad=).");
                        } else {
			    // The message comes from the most recent checkComponentName call that reached a
			    // locked-app test.
			    final Toast toast = Toast.makeText(this, AppBlockMessage, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 10, 10);
				toast.show();
				// pid is used only on the pre-8 branch. It is -1 when no process has exactly the
				// package name.
				int pid = getPIDbyName(killobj);
						// Any exception from the lookup or the call is swallowed, so a failed kill
						// leaves only the switch to the home screen.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
							try {
								Method killBackgroundProcesses = AM.getClass().getMethod("killBackgroundProcesses",
										String.class);
								killBackgroundProcesses.invoke(AM, killobj.getPackageName());
							} catch (Exception e) {}
						} else {
								if (pid != -1)
										AM.restartPackage(killobj.getPackageName());
						}

                        }
                }
        }

		@Override
		public void onCreate() {
			super.onCreate();
			isServiceStarted = true;
			registerReceiver(INSTALLATION_BLOCKER, PACKAGE_ADD_FILTER);
			AM = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			mBlockList = getResources().getStringArray(R.array.block_pkg);// Pick default list of black list packages
			lockBlockedPackages();
		
			Context context = getApplicationContext();
			currentService = this;
		
			mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Check to see if we have the new startForeground API. If we don't then fall
			// back to the old API.
			try {
				// getMethod throws NoSuchMethodException on platforms without these methods, which
				// selects the setForeground fallback.
				mStartForeground = getClass()
						.getMethod("startForeground", mStartForegroundSignature);
				mStopForeground = getClass().getMethod("stopForeground",
						mStopForegroundSignature);
			} catch (NoSuchMethodException e) {
				// Running on an older platform.
				mStartForeground = mStopForeground = null;
				try {
					mSetForeground = getClass().getMethod("setForeground",
							mSetForegroundSignature);
				} catch (NoSuchMethodException ee) {
					// The service cannot be kept in the foreground with neither method, so
					// creation fails.
					throw new IllegalStateException(
							"OS doesn't have Service.startForeground OR Service.setForeground!");
				}

				int icon = R.drawable.ic_launcher;

				CharSequence tickerText = context.getString(R.string.ApplicationName);

				// create the notification window object
				Notification notification = new Notification(icon, tickerText, 0);

				// NO_CLEAR keeps the notification from being removed by clearing all
				// notifications.
				notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;

				// Create an Intent that will be fired when the user clicks the
				// notification.
				// The intent needs to be packaged into a {@link PendingIntent}.
				CharSequence contentTitle = context.getText(R.string.ApplicationName);
				CharSequence contentText = context.getText(R.string.Protectedby);

				Intent notificationIntent = new Intent(this, TopControlService.class);
				// Tapping the notification delivers a start command to this service. Request code
				// 0 and flags 0 give the same PendingIntent each time.
				PendingIntent contentIntent = PendingIntent.getService(this, 0,
						notificationIntent, 0);
				 
				notification.setLatestEventInfo(context, contentTitle, contentText,
						contentIntent);
				// This is the same id as in onStartCommand, so a later call replaces this
				// notification instead of adding another.
				int SERVERSIDE_ID = 64204;
		        // Send the notification.
				startForegroundCompat(SERVERSIDE_ID, notification);
			}
			}
		
		 
		@Override
		public IBinder onBind(Intent intent) {
			// Binding is not supported. Only the instance is recorded.
			currentService = this;
			return null;
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {

			// Pending checks are removed before a new one is sent, so repeated start commands
			// restart the chain instead of adding parallel polling loops.
			mHandler.removeMessages(WHAT_CHECK_APP_STATE);
            mHandler.sendEmptyMessage(WHAT_CHECK_APP_STATE);
            lockBlockedPackages();
                Context context = getApplicationContext();
    			currentService = this;
    		 AM = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    			// Display a notification about us starting.  We put an icon in the
    			// status bar.
    			int icon = R.drawable.ic_launcher;

    			CharSequence tickerText = context.getString(R.string.ApplicationName);

    			// create the notification window object
    			Notification notification = new Notification(icon, tickerText, 0);

    			notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;

    			// Create an Intent that will be fired when the user clicks the
    			// notification.
    			// The intent needs to be packaged into a {@link PendingIntent}.
    			CharSequence contentTitle = context.getString(R.string.ApplicationName);
    			CharSequence contentText = context.getString(R.string.Protectedby);

    			Intent notificationIntent = new Intent(this, TopControlService.class);
    			PendingIntent contentIntent = PendingIntent.getService(this, 0,
    					notificationIntent, 0);
    			 
    			notification.setLatestEventInfo(context, contentTitle, contentText,
    					contentIntent);
    			// This is the same id as in onCreate, so repeated start commands update one
    			// notification.
    			int SERVERSIDE_ID = 64204;
    	        // Send the notification.
    			startForeground(SERVERSIDE_ID, notification);

			// We want this service to continue running until it is explicitly
			// stopped, so return sticky.
			return START_STICKY;
		}

		private void setNotification() {}

		@Override
		public void onDestroy() {
            super.onDestroy();
            isServiceStarted = false;
            // Ends this instance's chain of checks; a new instance starts its own.
            mHandler.removeMessages(WHAT_CHECK_APP_STATE);
            unregisterReceiver(INSTALLATION_BLOCKER);
            // After being destroyed the service sends the user home and starts itself again.
            launchHomescreen();
            start(this);
		}

    /** Internal method for starting service */
    public static void start(Context context) {
            try {
                    Intent i = new Intent(context, TopControlService.class);
                    context.startService(i);
                    // These are recorded only when startService did not throw, and stop() relies
                    // on them.
                    serviceIntent = i;
                    createdContext = context;
            } catch (Exception e) {
                    Log.e("TopControlService",
                                    "Exception while starting TopControlService", e);
            }
    }

    /** Stops service */

        public static void stop() {
                // Until start() has succeeded at least once in this process, this does nothing.
                if (serviceIntent != null) {
                        createdContext.stopService(serviceIntent);
                }
        }
    private Thread mBlockerThread = null;
    /** Lock blocked packages. It runs only on the first start*/
        private void lockBlockedPackages() {
                // At most one blocker thread runs at a time, and only until the first-time flag
                // has been cleared.
                if ((mBlockerThread == null) &&  SpUtils.from(this).isFirstTime()) 
                {
                        // The Blocker constructor replaces mBlockList with the list for this SDK
                        // level. When this thread is not created, the block_pkg list loaded in
                        // onCreate stays in use.
                        mBlockerThread = new Thread(new Blocker(this));
                        mBlockerThread.start();
                }
        }

        /**
         * Applier - locks blocked packages
         */
        private class Blocker implements Runnable {
                private Context mContext;
                
                public Blocker(final Context context) {
                        mContext = context;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                            mBlockList = context.getResources().getStringArray(R.array.block_pkg);
                        
                    } else {
                            mBlockList = context.getResources()
                                            .getStringArray(R.array.block_pkg_9);
                        }
                    }

                /** @see java.lang.Runnable#run() */
                @Override
                public void run() {
                        try {
                                for (String pkg : mBlockList) {
                                        try {
                                        	// Only packages not yet stored are added, so an entry
                                        	// that is already stored keeps its current state.
                                        	if(!SpUtils.from(mContext).isContains(pkg)) //if not stored yet, add the package and lock it.
                                        		SpUtils.from(mContext).lockUnlockEntity(pkg, true, "0", false);

                                        } catch (Exception e) {
                                                Log.e(TAG,"Exception in TopControl Activity LockBlockedPackages Blocker,Package Name:"
                                                                          + pkg, e);
                                        }
                                }                    
                                // The first-time flag is cleared even if some packages failed
                                // above, so failed packages are not retried on a later start.
                                SpUtils.from(mContext).setFirstTimeToFalse();
                                SpUtils.from(mContext).setUpdateStatus(false);
                        } finally {
                                mBlockerThread = null;
                        }
                }
        }
}

/*
 * Keeps one process-wide list of launcher apps, which refreshAppsList rebuilds from the
 * PackageManager's MAIN/LAUNCHER activities, sorted by display name. When AppsDatabase reports a
 * first run, it also writes one database entry per package first, with the lock state from SpUtils
 * stored as 0 for locked and 1 for unlocked, plus the app's time slots. Each Application gets a
 * label, package, activity name, icon, system flag and formatted install time. AppsAdapter and
 * ApplicationListActivity read the current list by index through getApplications.
 */
package com.np.comvigo.pc.applicationlocker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppsCollection {
	
	private static AppsCollection mAppsCollection;
	
	/**
	 * volatile, so a list swapped in by the background thread started in onStop becomes visible to
	 * the UI thread.
	 */
	private volatile List<Application> mAppList = new ArrayList<Application>();
	
	public static AppsCollection get() {
		// The single instance is made on the first call and kept for the life of the process.
		if(mAppsCollection == null) {
			mAppsCollection = new AppsCollection();
		}
		return mAppsCollection;
	}
	
	private AppsCollection(){}
	
	public void refreshAppsList(Context context) {
		
		
		
		// Filled into a new list that replaces the shared one when complete, so readers never see
		// it cleared or part-filled.
		List<Application> appList = new ArrayList<Application>();
		PackageManager pm = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // There is one entry per launcher activity, so a package with two launcher activities
        // appears twice in the list.
        List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));

        if (apps != null) {
        	// The flag is put back as it was once the list is built.
        	boolean dobro = SpUtils.from(context).isDobro();
        	SpUtils.from(context).setDobro(false );
        	// Seeding example: an app that SpUtils reports as locked is stored with status 0,
        	// which AppsAdapter then shows as Locked.
        	if(AppsDatabase.isFirstTime(context)) {
        		SpUtils.from(context).setDobro(false );
        		// The SpUtils reads in the seeding loop run while this setting is on; it is
        		// switched off right after the loop.
        		SpUtils.from(context).setUsingDatabaseTrue();
        		for (ResolveInfo info : apps) {
        			if (!info.activityInfo.packageName.equals("manage_apps")) {
        				SpUtils spUtils = SpUtils.from(context);
						boolean entryLocked = spUtils.isEntityLocked(info.activityInfo.packageName);
						AppsDatabase.insertAppEntry(context, info.activityInfo.packageName, entryLocked ? 0 : 1,
								spUtils.getTimeSlotsOfApp(info.activityInfo.packageName), 0);
        			}
        		}
        		SpUtils.from(context).setUsingDatabaseFalse();
        		SpUtils.from(context).setDobro(true);
        	}
        	for (ResolveInfo info : apps) {
        		Application application = new Application();
        		// Only the activity with this class name is skipped; other activities from the
        		// same package are still listed.
        		if(!info.activityInfo.name.equals("com.np.comvigo.ui.activities.MPCBrowserMain")) {
	        		CharSequence c = info.loadLabel(pm);
					// If there is no label, the Application's label field keeps its default value.
					if (c != null) {
						application.label = c;
	    	        }
	            
	    	        application.packageName = info.activityInfo.packageName;
	                application.name = info.activityInfo.name;
	    	        application.icon = info.activityInfo.loadIcon(pm);
	                // A set FLAG_SYSTEM bit marks the app as a system app; otherwise isSystemApp
	                // keeps its default.
	                if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
	                	application.isSystemApp = true;
	                }
	                application.creationDate = getAppFirstInstallTime(context, application.packageName);
	                appList.add(application);
        		}
            }
        	SpUtils.from(context).setDobro(dobro);
        }
        // A single reference swap, so callers that already hold the old list keep reading it
        // unchanged.
        mAppList = appList;
	}
	
	public static String getAppFirstInstallTime(Context context, String packageNameString) {
    	// Stays "0" if any step below throws, for example when the package is no longer installed.
    	String firstInstallTime = "0";
    	
		try 
		{
			// From Gingerbread on there is a field called firstInstallTime to use
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) 
			{
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageNameString, 0);
			    // Read by reflection because firstInstallTime only exists from API 9, which is why
			    // GINGERBREAD is checked.
			    Field fi = PackageInfo.class.getField("firstInstallTime");
				long timestamp = fi.getLong(pInfo);
			    Date appInstalledDate = new Date(timestamp); 
			    // The pattern yields local time in the default locale, for example a 19-character
			    // value with a date part, a space and a time part.
			    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
			    firstInstallTime = sdf.format(appInstalledDate);
			} 
			else 
			{ 
				// Before Gingerbread use the modification date of the APK file
				ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(packageNameString, 0);
				String filePath = appinfo.sourceDir;
				File file = new File(filePath);
				// lastModified returns 0 if the file is missing, which formats to the epoch time,
				// not to "0".
				long time = file.lastModified();
				Date appInstalledDate = new Date(time); 
			    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
			    firstInstallTime = sdf.format(appInstalledDate);
			}
		} 
		catch (Exception e) 
		{
			Log.i("Exception getAppFirstInstallTime", e.toString(), e);  
		}
		return firstInstallTime;
    }
	
	public List<Application> getApplications() {
		return mAppList;
	}
}

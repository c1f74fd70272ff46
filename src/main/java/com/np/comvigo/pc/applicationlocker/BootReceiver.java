/*
 * On a shutdown broadcast, records the time through SpUtils. On any other broadcast, when
 * "manage_apps" is locked, it moves the stored server time forward by the time the device was off
 * and restarts the blocking and RAC services.
 */
package com.np.comvigo.pc.applicationlocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.np.comvigo.pc.remoteappscontrol.RACWakefulReceiver;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            SpUtils.from(context).setShutDownTime();
            return;
        }
        if (SpUtils.from(context).isEntityLocked("manage_apps")) {
        	
        	String[] CurrentTime_Zone	= AppsDatabase.getCurrentTime(context).split("_sep_");
        	// For example, a shutdown recorded at 1000000 ms and a boot at 1300000 ms adds 300000
        	// ms to the stored millis, keeping the zone. Because the value passes through
        	// setCurrentTime, a day change resets daily usage.
        	long timeOff = System.currentTimeMillis() - SpUtils.from(context).getShutDownTime();
        	
        	// Until a RAC sync stores the server time, the row holds "0" with no zone part.
        	if(timeOff > 0 && CurrentTime_Zone.length > 1){
            	AppsDatabase.setCurrentTime(context, Long.parseLong(CurrentTime_Zone[0]) + timeOff + "_sep_" + CurrentTime_Zone[1]);
        	}
            // Restart our blocking service
        	new AppBlockHelper().startAppBlockService(context);
            new RACWakefulReceiver().startRACService(context);
        }
    }
}

package com.np.comvigo.pc.applicationlocker;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device administrator receiver; while active, the app cannot be uninstalled.
 */
public class MGDeviceAdmin extends DeviceAdminReceiver {
}

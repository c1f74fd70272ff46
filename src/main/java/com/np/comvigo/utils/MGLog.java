/*
 * Keeps a device ID in a one-line properties file on external storage and holds logging hooks
 * whose bodies are empty, so the i methods, the error writer and the uncaught-exception handler do
 * nothing. The save and read methods both rely on the DEVICE_ID key and the same file path.
 */
package com.np.comvigo.utils;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * This class used as helper class to perform logging operations
 * 
 */
public class MGLog implements Thread.UncaughtExceptionHandler {

    private static final String logFile = "/sdcard/ComvigoBrowser.log";
    private static final String exceptLogFile = "/sdcard/ComvigoBrowser_err.log";
    private static final String propFile = "/sdcard/ComvigoBrowser.properties";
    private static final boolean isLogEnabled = false;
    private static String OSVersionRelease = Build.VERSION.RELEASE;

    public static void i(String TAG, String toLog) {
	// Logging is disabled
    }

    public static void saveDeviceIDToFile(String DeviceID) {
	FileOutputStream f;
	String str;
	str = "DEVICE_ID=" + DeviceID;
	try {
	    // Opened with append set to false, so the file is overwritten and only the latest ID is
	    // kept; write failures are printed and otherwise ignored.
	    f = new FileOutputStream(propFile, false);
	    f.write(str.getBytes());
	    f.flush();
	    f.close();
	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    public static String readDeviceIDFromFile() {
	Properties prop;
	String ret = null;

	prop = new Properties();
	try {
	    FileInputStream in = new FileInputStream(propFile);
	    try {
		prop.load(in);
	    } finally {
		in.close();
	    }
	    // A missing file, a read error or an absent DEVICE_ID key all end in the catch, because
	    // getProperty gives null and trim then throws, so the method returns null. Example: a file
	    // holding "DEVICE_ID=abc " yields "abc".
	    ret = prop.getProperty("DEVICE_ID").trim();
	} catch (Exception e) {
	    e.printStackTrace();
	    ret = null;
	}
	return ret;
    }

    private static void addLogToFile(String TAG, String toLog) {
	// Logging is disabled
    }

    public static void i(HttpRequest httpRequest, HttpResponse httpResponse) {
	// Logging is disabled
    }

    /**
     * Deletes only the main log file; returns false when nothing was deleted or the deletion
     * threw.
     */
    public static boolean removeLogFiles() {
	try {
	    File file = new File(logFile);
	    return (file.delete());
	} catch (Exception e) {
	    return false;
	}
    }

    private static void writeErrorLog(Throwable throwable) {
	// Logging is disabled
    }

    private static String getCurrentDateTime() {
	Calendar todaysDate;
	DateFormat dateFormat;

	todaysDate = Calendar.getInstance();
	// hh is the hour on a 12-hour clock and S the milliseconds.
	dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.S");
	return (dateFormat.format(todaysDate.getTime())).toString();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
	// Logging is disabled
    }
}

/*
 * A plain holder with public fields that callers fill and read directly. It has no behaviour, and
 * any field left unset keeps the Java default of null, false or zero.
 */
package com.np.comvigo.pc.applicationlocker;

import android.graphics.drawable.Drawable;

/**
 * One app as listed on the device and as stored in the apps database.
 */
public class Application {

	public String packageName;

	public String name;

	public CharSequence label;

	public Drawable icon;

	public boolean isSystemApp;

	public String creationDate;

	public boolean locked;

	public String timeslots;

	public boolean isModified;

	public long timeLimit;

	public long timeSpent;
}

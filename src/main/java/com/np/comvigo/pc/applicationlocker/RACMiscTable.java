/*
 * Value holder with one public field per column. A caller fills the fields from the row and reads
 * them directly, with no checks.
 */
package com.np.comvigo.pc.applicationlocker;

/**
 * The single row of the misc table as read by AppsDatabase.getRACMiscDetails. Columns left out of
 * the query keep these defaults.
 */
public class RACMiscTable {

	public String MISC_SERVER_TIME = "";

	public Long MISC_BROWSING_START_TIME = null;

	public int MISC_IS_FIRST_TIME = 1;

	public int MISC_INITIAL_APPS_UPDATED_TO_SERVER = 0;

	public int MISC_USER_SUBSCRIPTION = 0;

	public String MISC_LOGIN_ID = "";

	public String MISC_USER_NAME = "";

	public String MISC_REG_KEY = "";

	public String MISC_DEVICE_ID = "";
}

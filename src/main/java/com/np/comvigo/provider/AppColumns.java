/*
 * Defines the content URIs and the table and column names shared by the SQLite helper, which
 * builds the schema from them, and the content provider, which picks a table by comparing a
 * request URI with these two URIs.
 */
package com.np.comvigo.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class AppColumns {

	static final String AUTHORITY = "com.np.comvigo";

	public static final Uri CONTENT_URI;

	static {

		CONTENT_URI = Uri.parse(new Uri.Builder()
				.scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
				.build().toString()
				+ "/Apps");
	}

	public static final Uri CONTENT_URI_MISC;

	static {

		CONTENT_URI_MISC = Uri.parse(new Uri.Builder()
				.scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
				.build().toString()
				+ "/rac");
	}

	/**
	 * Holds only constants; _ID comes from BaseColumns and is the autoincrement key in both
	 * tables.
	 */
	public abstract class AppColumn implements BaseColumns {

		public static final String TABLE = "apps";

		public static final String TABLE_MISC = "rac_misc";

		public static final String TITLE = "title";

		public static final String PACKAGE_NAME = "package_name";

		public static final String PACKAGE_STATUS = "status";

		public static final String PACKAGE_TIME_SLOTS = "time_slots";

		public static final String PACKAGE_IS_MODIFIED = "is_modified";

		public static final String PACKAGE_TIME_LIMIT = "time_limit";

		public static final String PACKAGE_TIME_SPENT = "time_spent";

		// miscellaneous details
		public static final String MISC_SERVER_TIME = "server_time";

		public static final String MISC_SERVER_TIME_STRING = "server_time_string";

		public static final String MISC_BROWSING_START_TIME = "browse_time";

		public static final String MISC_INITIAL_APPS_UPDATED_TO_SERVER = "initial_apps_uploaded_to_server";

		public static final String MISC_IS_FIRST_TIME = "is_first_time";

		public static final String MISC_USER_SUBSCRIPTION = "user_subscription";

		public static final String MISC_LOGIN_ID = "login_id";

		public static final String MISC_USER_NAME = "user_name";

		public static final String MISC_REG_KEY = "reg_key";

		public static final String MISC_DEVICE_ID = "device_id";
	}
}

/*
 * Creates and versions the SQLite database behind the content provider, with an apps table and a
 * rac_misc table. Their CREATE and DROP statements are built once from the column constants when
 * the class loads. onCreate runs both CREATE statements on a new database, and onUpgrade drops
 * both tables before calling onCreate again. Each static helper opens its own helper instance,
 * runs one statement on a writable database and closes it in finally. It reports success as a
 * boolean rather than throwing.
 */
package com.np.comvigo.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AppDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "apps_db.db";
	/**
	 * Raising this number makes the framework call onUpgrade on existing installs, which discards
	 * every row in both tables.
	 */
	private static final int DATABASE_VERSION = 3;

	private static final String TAG = AppDBHelper.class.getSimpleName();

	private static final String CREATE_APP_TABLE = getCreateRawSQL();
	private static final String DROP_APP_TABLE = getDropRawSQL();

	private static final String CREATE_RAC_MISC_TABLE = getCreateRawMiscSQL();
	private static final String DROP_RAC_MISC_TABLE = getDropRawMiscSQL();

	public AppDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Appends column definitions in schema order, with a comma after every column but the last.
	 * The two time columns are TEXT with quoted defaults, so a row inserted without them gets the
	 * text values "86400000" and "0".
	 */
	private static String getCreateRawSQL() {

		StringBuilder sb = new StringBuilder("CREATE TABLE ");

		sb.append(AppColumns.AppColumn.TABLE).append("(");
		sb.append(AppColumns.AppColumn._ID).append(
				" INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append(AppColumns.AppColumn.TITLE).append(" TEXT NOT NULL,");
		sb.append(AppColumns.AppColumn.PACKAGE_NAME)
				.append(" TEXT NOT NULL,");
		sb.append(AppColumns.AppColumn.PACKAGE_STATUS)
				.append(" INTEGER NOT NULL, ");

		sb.append(AppColumns.AppColumn.PACKAGE_TIME_SLOTS).append(
				" TEXT NOT NULL, ");
		sb.append(AppColumns.AppColumn.PACKAGE_IS_MODIFIED).append(
				" INTEGER NOT NULL, ");
		sb.append(AppColumns.AppColumn.PACKAGE_TIME_LIMIT).append(
				" TEXT DEFAULT \"86400000\", ");
		sb.append(AppColumns.AppColumn.PACKAGE_TIME_SPENT).append(
				" TEXT DEFAULT  \"0\" ");

		sb.append(");");

		return sb.toString();
	}

	/**
	 * Every rac_misc column besides _ID is NOT NULL with no default. An insert through the
	 * provider must therefore supply all ten values, or insertOrThrow throws.
	 */
	private static String getCreateRawMiscSQL() {
		StringBuilder sb = new StringBuilder("CREATE TABLE ");

		sb.append(AppColumns.AppColumn.TABLE_MISC).append("(");
		sb.append(AppColumns.AppColumn._ID).append(
				" INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append(AppColumns.AppColumn.MISC_SERVER_TIME).append(
				" INTEGER NOT NULL,");
		sb.append(AppColumns.AppColumn.MISC_SERVER_TIME_STRING).append(
				" TEXT NOT NULL,");
		sb.append(AppColumns.AppColumn.MISC_BROWSING_START_TIME).append(
				" INTEGER NOT NULL,");

		sb.append(AppColumns.AppColumn.MISC_INITIAL_APPS_UPDATED_TO_SERVER)
				.append(" INTEGER NOT NULL,");

		sb.append(AppColumns.AppColumn.MISC_IS_FIRST_TIME).append(
				" INTEGER NOT NULL,");

		sb.append(AppColumns.AppColumn.MISC_USER_SUBSCRIPTION).append(
				" INTEGER NOT NULL, ");

		sb.append(AppColumns.AppColumn.MISC_LOGIN_ID).append(
				" TEXT NOT NULL, ");

		sb.append(AppColumns.AppColumn.MISC_USER_NAME).append(
				" TEXT NOT NULL,");

		sb.append(AppColumns.AppColumn.MISC_REG_KEY).append(
				" TEXT NOT NULL, ");

		sb.append(AppColumns.AppColumn.MISC_DEVICE_ID).append(
				" TEXT NOT NULL ");

		sb.append(");");

		return sb.toString();
	}

	/**
	 * Adds a TEXT column whose default is an empty string literal. For example, "apps" and "note"
	 * produce ALTER TABLE apps ADD COLUMN note TEXT DEFAULT "". It logs and returns false if the
	 * statement fails, for instance when the column already exists.
	 */
	public static boolean alterTable(Context context, String TableName,
			String Column) {
		boolean status = true;
		SQLiteDatabase db = null;
		try {
			String AlterType = " TEXT";
			AppDBHelper appHelper = new AppDBHelper(context);
			db = appHelper.getWritableDatabase();
			String alterSQL = "ALTER TABLE " + TableName + " ADD COLUMN "
					+ Column + AlterType + " DEFAULT " + "\"\"";
			db.execSQL(alterSQL);
		} catch (Exception e) {
			Log.e(TAG, "Exception alterMiscTable Misc table: " + e.getMessage(),
					e);
			status = false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return status;
	}

	/**
	 * Works like the three-argument form but uses the caller's type and wraps the default in
	 * double quotes. For example, "INTEGER" and "5" give ADD COLUMN c INTEGER  DEFAULT "5".
	 */
	public static boolean alterTable(Context context, String TableName,
			String Column, String DataType, String defaultValue) {
		boolean status = true;
		SQLiteDatabase db = null;
		try {
			String AlterType = " " + DataType;
			AppDBHelper appHelper = new AppDBHelper(context);
			db = appHelper.getWritableDatabase();
			String alterSQL = "ALTER TABLE " + TableName + " ADD COLUMN "
					+ Column + AlterType + " " + " DEFAULT " + "\"" + defaultValue + "\"";
			db.execSQL(alterSQL);
		} catch (Exception e) {
			Log.e(TAG, "Exception alterMiscTable Misc table: " + e.getMessage(),
					e);
			status = false;
		} finally {
			if (db != null) {
				db.close();
			}
		}

		return status;
	}

	/**
	 * Returns false only if the statement throws. It returns true even when no row matched.
	 */
	public static boolean deleteRow(Context context, String TableName,
			String Key, String Value) {
		boolean status = true;
		SQLiteDatabase db = null;
		try {
			AppDBHelper appHelper = new AppDBHelper(context);
			db = appHelper.getWritableDatabase();
			// the value is bound as an argument, not spliced into the SQL
			db.execSQL("delete from " + TableName + " where " + Key + " = ?",
					new Object[] { Value });
		} catch (Exception e) {
			Log.e(TAG, "Exception deleteRow Misc table: " + e.getMessage(), e);
			status = false;
		} finally {
			if (db != null) {
				db.close();
			}
		}

		return status;

	}

	private static String getDropRawSQL() {

		StringBuilder sb = new StringBuilder("DROP TABLE IF EXISTS ");

		sb.append(AppColumns.AppColumn.TABLE);

		sb.append(";");

		return sb.toString();
	}

	private static String getDropRawMiscSQL() {

		StringBuilder sb = new StringBuilder("DROP TABLE IF EXISTS ");

		sb.append(AppColumns.AppColumn.TABLE_MISC);

		sb.append(";");

		return sb.toString();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(CREATE_APP_TABLE);

		db.execSQL(CREATE_RAC_MISC_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Both tables are dropped before onCreate because its CREATE TABLE statements have no IF
		// NOT EXISTS and would fail on a table that still exists.
		db.execSQL(DROP_APP_TABLE);

		db.execSQL(DROP_RAC_MISC_TABLE);

		onCreate(db);
	}
}

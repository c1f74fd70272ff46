/*
 * Exposes the apps and rac_misc tables to other components through a ContentResolver, choosing the
 * table by exact equality with one of the two AppColumns URIs. Queries reuse one readable database
 * opened in onCreate. Insert, update and delete each fetch a writable database and wrap their
 * single operation in a transaction. After every write attempt, including unmatched or throwing
 * ones, the finally block notifies observers of the request URI, so cursors registered by query
 * can reload.
 */
package com.np.comvigo.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class AppProvider extends ContentProvider {

	private AppDBHelper mHelper = null;

	private SQLiteDatabase mReadableDB = null;

	@Override
	public boolean onCreate() {
		mHelper = new AppDBHelper(getContext());

		mReadableDB = mHelper.getReadableDatabase();

		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		Cursor cursor = null;

		// Any other URI leaves cursor null, so the caller receives null rather than an exception.
		if (uri.equals(AppColumns.CONTENT_URI)) {

			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

			builder.setTables(AppColumns.AppColumn.TABLE);

			cursor = builder.query(mReadableDB, projection, selection,
					selectionArgs, null, null, sortOrder);
			// Registering the request URI lets the notifyChange calls in the write methods reach
			// observers of this cursor.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		} else if (uri.equals(AppColumns.CONTENT_URI_MISC)) {

			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

			builder.setTables(AppColumns.AppColumn.TABLE_MISC);

			cursor = builder.query(mReadableDB, projection, selection,
					selectionArgs, null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		long id;

		SQLiteDatabase mDB = mHelper.getWritableDatabase();

		// If insertOrThrow throws, setTransactionSuccessful is skipped, so endTransaction in
		// finally rolls the insert back before the exception reaches the caller.
		mDB.beginTransaction();

		try {

			if (uri.equals(AppColumns.CONTENT_URI)) {
				id = mDB.insertOrThrow(AppColumns.AppColumn.TABLE, null,
						values);
				mDB.setTransactionSuccessful();
				return Uri.withAppendedPath(AppColumns.CONTENT_URI,
						String.valueOf(id));
			} else if (uri.equals(AppColumns.CONTENT_URI_MISC)) {
				id = mDB.insertOrThrow(AppColumns.AppColumn.TABLE_MISC, null,
						values);
				mDB.setTransactionSuccessful();
				return Uri.withAppendedPath(AppColumns.CONTENT_URI_MISC,
						String.valueOf(id));
			} else {
				return null;
			}
		} finally {

			mDB.endTransaction();

			getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		int affectedRowCount;

		SQLiteDatabase mDB = mHelper.getWritableDatabase();

		mDB.beginTransaction();

		try {
			if (uri.equals(AppColumns.CONTENT_URI)) {
				affectedRowCount = mDB.delete(AppColumns.AppColumn.TABLE,
						selection, selectionArgs);

				mDB.setTransactionSuccessful();
				return affectedRowCount;
			} else if (uri.equals(AppColumns.CONTENT_URI_MISC)) {
				affectedRowCount = mDB.delete(AppColumns.AppColumn.TABLE_MISC,
						selection, selectionArgs);

				mDB.setTransactionSuccessful();
			} else {
				// An unmatched URI deletes nothing and returns 0, but finally still sends a change
				// notification.
				return 0;
			}

		} finally {

			mDB.endTransaction();

			getContext().getContentResolver().notifyChange(uri, null);
		}
		return affectedRowCount;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		// Holds the count returned by SQLiteDatabase.update. The apps path returns it inside try,
		// and the rac_misc path returns it after finally.
		int affectedRowCount;

		SQLiteDatabase mDB = mHelper.getWritableDatabase();

		mDB.beginTransaction();

		try {
			if (uri.equals(AppColumns.CONTENT_URI)) {

				affectedRowCount = mDB.update(AppColumns.AppColumn.TABLE,
						values, selection, selectionArgs);

				mDB.setTransactionSuccessful();
				return affectedRowCount;
			} else if (uri.equals(AppColumns.CONTENT_URI_MISC)) {

				affectedRowCount = mDB.update(AppColumns.AppColumn.TABLE_MISC,
						values, selection, selectionArgs);

				mDB.setTransactionSuccessful();
			} else {
				return 0;
			}

		} finally {

			mDB.endTransaction();

			getContext().getContentResolver().notifyChange(uri, null);
		}
		return affectedRowCount;
	}
	
	
}

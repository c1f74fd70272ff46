/*
 * SQLite access to two tables, bookmarks and history, through a private open helper. A caller
 * builds the adapter, calls open before any query or write, and calls close when done. Every
 * method uses the handle that open sets, so calling one before open fails. The cursors the query
 * methods return must be closed by the caller.
 */
package com.np.comvigo.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Bookmarks and history of the browser, in their own database file.
 */
public class DbAdapter {

	private static final String DATABASE_NAME = "browser.db";
	/**
	 * Raising this value runs onUpgrade, which drops both tables and every row in them.
	 */
	private static final int DATABASE_VERSION = 1;

	public static final String BOOKMARKS_TABLE = "bookmarks";
	public static final String HISTORY_TABLE = "history";

	/**
	 * Cursor-based list adapters need a column named _id, which is why the key has this name.
	 */
	public static final String KEY_ID = "_id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_URL = "url";
	public static final String KEY_CREATED = "created";
	public static final String KEY_VISITED = "visited";
	public static final String KEY_VISITS = "visits";

	private static final String BOOKMARKS_TABLE_CREATE = "CREATE TABLE " + BOOKMARKS_TABLE + " ("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_TITLE + " TEXT, "
			+ KEY_URL + " TEXT NOT NULL, "
			+ KEY_CREATED + " INTEGER);";

	private static final String HISTORY_TABLE_CREATE = "CREATE TABLE " + HISTORY_TABLE + " ("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_TITLE + " TEXT, "
			+ KEY_URL + " TEXT NOT NULL, "
			+ KEY_VISITED + " INTEGER, "
			+ KEY_VISITS + " INTEGER);";

	private final Context mContext;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * The helper creates the file and both tables on the first getWritableDatabase call.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(BOOKMARKS_TABLE_CREATE);
			db.execSQL(HISTORY_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + BOOKMARKS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + HISTORY_TABLE);
			onCreate(db);
		}
	}

	public DbAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Returns this so construction and opening can be chained; every call makes a new helper.
	 */
	public DbAdapter open() {
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Calling this twice, or before open, does nothing, because the helper is checked and then
	 * cleared.
	 */
	public void close() {
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
			mDb = null;
		}
	}

	/* Bookmarks */

	/**
	 * @return the id of the new bookmark, or -1 on failure.
	 */
	public long addBookmark(String title, String url) {
		ContentValues values = new ContentValues();
		values.put(KEY_TITLE, title);
		values.put(KEY_URL, url);
		// The creation time is stored in milliseconds since the epoch.
		values.put(KEY_CREATED, System.currentTimeMillis());
		return mDb.insert(BOOKMARKS_TABLE, null, values);
	}

	public boolean updateBookmark(long id, String title, String url) {
		ContentValues values = new ContentValues();
		values.put(KEY_TITLE, title);
		values.put(KEY_URL, url);
		// Returns true when a row with that id was changed; an unknown id gives false.
		return mDb.update(BOOKMARKS_TABLE, values, KEY_ID + " = ?", new String[] { String.valueOf(id) }) > 0;
	}

	/**
	 * Columns _id, title, url, created; ordered by title.
	 */
	public Cursor getBookmarks() {
		// NOCASE sorts "apple" before "Banana". Rows with equal titles fall back to insertion
		// order by id.
		return mDb.query(BOOKMARKS_TABLE, new String[] { KEY_ID, KEY_TITLE, KEY_URL, KEY_CREATED }, null, null, null,
				null, KEY_TITLE + " COLLATE NOCASE ASC, " + KEY_ID + " ASC");
	}

	/* History */

	/**
	 * Records a visit: a new url is inserted with one visit, a known one gets the new title, the
	 * current time and one more visit.
	 */
	public void updateHistory(String title, String url) {
		long now = System.currentTimeMillis();
		// The lookup matches the exact url text, so a page reached through a differently written
		// address gets its own row.
		Cursor c = mDb.query(HISTORY_TABLE, new String[] { KEY_ID, KEY_VISITS }, KEY_URL + " = ?",
				new String[] { url }, null, null, null);
		try {
			ContentValues values = new ContentValues();
			values.put(KEY_TITLE, title);
			values.put(KEY_VISITED, now);
			if (c.moveToFirst()) {
				// Example: a row with 3 visits becomes 4, and its title and visited time are
				// overwritten.
				values.put(KEY_VISITS, c.getInt(1) + 1);
				mDb.update(HISTORY_TABLE, values, KEY_ID + " = ?", new String[] { String.valueOf(c.getLong(0)) });
			} else {
				values.put(KEY_URL, url);
				values.put(KEY_VISITS, 1);
				mDb.insert(HISTORY_TABLE, null, values);
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Columns _id, title, url, visited, visits; most recent visit first.
	 */
	public Cursor getHistory() {
		// When two rows have the same visited time, the newer row comes first.
		return mDb.query(HISTORY_TABLE, new String[] { KEY_ID, KEY_TITLE, KEY_URL, KEY_VISITED, KEY_VISITS }, null,
				null, null, null, KEY_VISITED + " DESC, " + KEY_ID + " DESC");
	}

	public void clearHistory() {
		// Removes every history row and leaves the bookmarks untouched.
		mDb.delete(HISTORY_TABLE, null, null);
	}
}

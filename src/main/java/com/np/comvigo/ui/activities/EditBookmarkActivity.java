/*
 * A form with title and url fields, prefilled from optional extras. The id extra picks the path:
 * -1, or no id at all, adds a row through DbAdapter.addBookmark, and any other value updates that
 * row. OK closes with RESULT_OK only when save accepts the input, while Cancel closes with
 * RESULT_CANCELED and writes nothing.
 */
package com.np.comvigo.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.np.comvigo.R;
import com.np.comvigo.model.DbAdapter;

/**
 * Adds a bookmark (id -1) or edits an existing one.
 */
public class EditBookmarkActivity extends Activity {

	private static final String EXTRA_ID_BOOKMARK_ID = "EXTRA_ID_BOOKMARK_ID";
	private static final String EXTRA_ID_BOOKMARK_TITLE = "EXTRA_ID_BOOKMARK_TITLE";
	private static final String EXTRA_ID_BOOKMARK_URL = "EXTRA_ID_BOOKMARK_URL";

	private EditText mTitleEditText;
	private EditText mUrlEditText;

	/**
	 * -1 marks add mode and is kept when the id extra is absent.
	 */
	private long mBookmarkId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_bookmark_activity);
		setTitle(R.string.EditBookmarkActivity_Title);

		mTitleEditText = (EditText) findViewById(R.id.EditBookmarkTitle);
		mUrlEditText = (EditText) findViewById(R.id.EditBookmarkUrl);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mBookmarkId = extras.getLong(EXTRA_ID_BOOKMARK_ID, -1);
			String title = extras.getString(EXTRA_ID_BOOKMARK_TITLE);
			String url = extras.getString(EXTRA_ID_BOOKMARK_URL);
			// Extras that are absent leave their fields empty.
			if (title != null) {
				mTitleEditText.setText(title);
			}
			if (url != null) {
				mUrlEditText.setText(url);
			}
		}

		Button okButton = (Button) findViewById(R.id.EditBookmarkOkBtn);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (save()) {
					setResult(RESULT_OK);
					finish();
				}
			}
		});

		Button cancelButton = (Button) findViewById(R.id.EditBookmarkCancelBtn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * @return false when nothing was saved and the screen must stay.
	 */
	private boolean save() {
		String title = mTitleEditText.getText().toString().trim();
		String url = mUrlEditText.getText().toString().trim();
		// The url is checked after trimming, so a url of only spaces is refused and the screen
		// stays open.
		if (url.length() == 0) {
			Toast.makeText(this, R.string.EditBookmarkActivity_EmptyUrlMessage, Toast.LENGTH_SHORT).show();
			return false;
		}
		// An empty title takes the url, so the bookmark is stored with the url as both its title
		// and its address.
		if (title.length() == 0) {
			title = url;
		}

		// A fresh adapter is opened and closed for this single write.
		DbAdapter dbAdapter = new DbAdapter(this);
		try {
			dbAdapter.open();
			if (mBookmarkId == -1) {
				dbAdapter.addBookmark(title, url);
			} else {
				dbAdapter.updateBookmark(mBookmarkId, title, url);
			}
		} catch (Exception e) {
			Log.e("EditBookmarkActivity", "Unable to save the bookmark", e);
		} finally {
			dbAdapter.close();
		}
		return true;
	}
}

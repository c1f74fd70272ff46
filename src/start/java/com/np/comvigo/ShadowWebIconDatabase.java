/*
 * Robolectric shadow that replaces the static WebIconDatabase.getInstance(), so every caller
 * receives one shared instance whose methods all do nothing. Icon requests therefore never call
 * back their listener. It takes effect only where Robolectric is configured to use this shadow.
 */
package com.np.comvigo;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: Robolectric has no WebView provider, so WebIconDatabase.getInstance() would throw. Like
 * the platform's own WebView provider, this hands back an icon database that keeps nothing.
 */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {

	/**
	 * Only this single instance exists for the whole run, and it keeps no state.
	 */
	private static final WebIconDatabase NONE = new WebIconDatabase() {
		public void open(String path) {}
		public void close() {}
		public void removeAllIcons() {}
		public void requestIconForPageUrl(String url, IconListener listener) {}
		public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) {}
		public void retainIconForPageUrl(String url) {}
		public void releaseIconForPageUrl(String url) {}
	};

	@Implementation
	protected static WebIconDatabase getInstance() {
		return NONE;
	}
}

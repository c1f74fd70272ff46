/*
 * Turns address-bar input into something the browser can load. It decides whether text is an
 * address or a search, builds search URLs from a stored template, adds a missing scheme, and
 * matches URLs against the controller's mobile-view list.
 */
package com.np.comvigo.utils;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.np.comvigo.controllers.Controller;

import java.util.Iterator;

public class UrlUtils {

    /**
     * Any text containing a dot counts as an address, so foo.bar is a URL while weather today is
     * not; url must not be null.
     */
    public static boolean isUrl(String url) {
	return (url.equals("about:blank")
		|| url.equals("about:start") || url.contains("."));
    }

    public static String getSearchUrl(Context context, String searchTerms) {
	String currentSearchUrl;

	currentSearchUrl = PreferenceManager.getDefaultSharedPreferences(
		context).getString("GeneralSearchUrl",
		Constants.URL_SEARCH_GOOGLE);
	// The stored template is used as a format pattern whose placeholder receives the
	// percent-encoded terms.
	return String.format(currentSearchUrl, Uri.encode(searchTerms));
    }

    public static String checkUrl(String s) {
	if ((s != null) && (s.length() > 0) && (!s.startsWith("http://"))
		&& (!s.startsWith("https://"))
		&& (!s.startsWith("about:blank"))
		&& (!s.startsWith("about:start"))) {
	    s = "http://" + s;
	}
	return s;
    }

    public static boolean checkInMobileViewUrlList(Context context, String url) {
	boolean result;
	Iterator<String> iter;

	result = false;
	if (url != null) {
	    iter = Controller.getInstance().getMobileViewUrlList(context)
		    .iterator();
	    // Matching is by substring and stops at the first list entry found anywhere in the url.
	    while (iter.hasNext() && !result) {
		if (url.contains(iter.next()))
		    result = true;
	    }
	}

	return result;
    }
}

/*
 * Holds shared constant values; here, one search address template.
 */
package com.np.comvigo.utils;

public class Constants {

	/**
	 * Search address; the search terms replace the %s.
	 */
	public static final String URL_SEARCH_GOOGLE = "http://www.google.com/search?q=%s";

}

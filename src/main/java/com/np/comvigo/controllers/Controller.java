/*
 * Process-wide holder reached through getInstance, which creates it on the first call. Screens
 * store the preferences and the tab list here and read them back later. The download list is
 * created with the instance and only grows. The two address lists are filled from string-array
 * resources on first request and then reused, so the Context passed to later calls is ignored.
 */
package com.np.comvigo.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.np.comvigo.R;
import com.np.comvigo.model.DownloadItem;
import com.np.comvigo.ui.components.MPCWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the state shared by the browser screens: preferences, open tabs and downloads.
 */
public final class Controller {

	private static Controller INSTANCE = null;

	private SharedPreferences mPreferences = null;

	private List<MPCWebView> mWebViewList = null;

	private final List<DownloadItem> mDownloadList = new ArrayList<DownloadItem>();

	private List<String> mAdBlockWhiteList = null;

	private List<String> mMobileViewUrlList = null;

	private Controller() {
	}

	/**
	 * The method is synchronized, so two threads calling at once still share one instance.
	 */
	public static synchronized Controller getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new Controller();
		}
		return INSTANCE;
	}

	public SharedPreferences getPreferences() {
		return mPreferences;
	}

	public void setPreferences(SharedPreferences preferences) {
		mPreferences = preferences;
	}

	public void setWebViewList(List<MPCWebView> list) {
		mWebViewList = list;
	}

	/**
	 * Downloads are kept for the life of the process, newest last.
	 */
	public void addToDownload(DownloadItem item) {
		mDownloadList.add(item);
	}

	/**
	 * This is the live list, not a copy: an adapter built on it sees later additions once it is
	 * told to refresh.
	 */
	public List<DownloadItem> getDownloadList() {
		return mDownloadList;
	}

	/**
	 * Address fragments for which the ad sweep is skipped. Read once from the resources.
	 */
	public List<String> getAdBlockWhiteList(Context context) {
		if (mAdBlockWhiteList == null) {
			mAdBlockWhiteList = new ArrayList<String>(Arrays.asList(
					context.getResources().getStringArray(R.array.Controller_AdBlockWhiteList)));
		}
		return mAdBlockWhiteList;
	}

	/**
	 * Address fragments that are opened through the mobile view. Read once from the resources.
	 */
	public List<String> getMobileViewUrlList(Context context) {
		if (mMobileViewUrlList == null) {
			mMobileViewUrlList = new ArrayList<String>(Arrays.asList(
					context.getResources().getStringArray(R.array.Controller_MobileViewUrlList)));
		}
		return mMobileViewUrlList;
	}
}

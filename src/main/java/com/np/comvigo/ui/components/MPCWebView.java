package com.np.comvigo.ui.components;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import com.np.comvigo.controllers.Controller;
import com.np.comvigo.pc.clientserver.LoginStateHelper;
import com.np.comvigo.pc.clientserver.RequestHelper;
import com.np.comvigo.pc.clientserver.TokenHelper;
import com.np.comvigo.pc.clientserver.URIHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * MPCWebView class will be used to show web page.
 */
public class MPCWebView extends WebView {

	// methods to be fired on pause and resume
	private static boolean mBoMethodsLoaded = false;
	/**
	 * Shared by all instances and filled once by loadMethods through reflection. They stay null
	 * when WebView has no public onPause or onResume, and doOnPause and doOnResume then do
	 * nothing.
	 */
	private static Method mOnPauseMethod = null;
	private static Method mOnResumeMethod = null;

	// to store total no of steps user moved in forward or backward
	private int mHistorySteps;

	// to store progress of progress bar
	private int mProgress = 100;
	private boolean mIsLoading = false;

	// to store current url of loaded page
	public String mLoadedUrl;

	// context Object
	private Context mContext;

	// RequestHelper object
	private RequestHelper mRequestHelper;

	// URIHelper object
	private URIHelper mUriHelper;

	// TokenHelper object
	private TokenHelper mTokenHelper;

	// LoginSateHelper object
	private LoginStateHelper mLoginStateHelper;

	/* Contructors */

	/**
	 * Constructor
	 */
	public MPCWebView(Context context) {
		this(context, null);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public MPCWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		// instantiate helper objects
		mRequestHelper = new RequestHelper(context);
		mUriHelper = new URIHelper(context);
		mTokenHelper = new TokenHelper(context);
		mLoginStateHelper = new LoginStateHelper(context);

		// set MPCWebViewClient to web view
		WebViewClient mWebViewClient = new MPCWebViewClient(mLoginStateHelper);
		// The client gets the same LoginStateHelper instance, so view and client read the same
		// login state.
		setWebViewClient(mWebViewClient);

		// set options in web view
		initializeOptions();

		// load methods to be called in pause & resume
		loadMethods();
	}

	/**
	 * setting web view general options
	 */
	@SuppressWarnings("deprecation")
	public void initializeOptions() {

		enablePlatformNotifications();

		WebSettings webSettings = this.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webSettings.setLoadsImagesAutomatically(Controller.getInstance().getPreferences().getBoolean("BrowserEnableImages", true));
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setSaveFormData(Controller.getInstance().getPreferences().getBoolean("BrowserEnableFormData", true));
		webSettings.setSavePassword(Controller.getInstance().getPreferences().getBoolean("BrowserEnablePasswords", true));
		// valueOf throws IllegalArgumentException unless the stored string is the exact name of a
		// ZoomDensity constant. The default is the name of MEDIUM.
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.valueOf(Controller.getInstance().getPreferences().getString("DefaultZoomLevel", WebSettings.ZoomDensity.MEDIUM.toString())));
		CookieManager.getInstance().setAcceptCookie(Controller.getInstance().getPreferences().getBoolean("BrowserEnableCookies", true));
		webSettings.setPluginsEnabled(true);

		webSettings.setSupportZoom(true);

		webSettings.setSupportMultipleWindows(true);
		setLongClickable(true);
		setScrollbarFadingEnabled(true);
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		setDrawingCacheEnabled(true);

		// Saved form data is cleared only while BrowserEnableFormData is off.
		if (!Controller.getInstance().getPreferences().getBoolean("BrowserEnableFormData", true)) {
			WebViewDatabase.getInstance(mContext).clearFormData();
		}
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);

		// should add controls
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUserAgentString("");

		String appCachePath = mContext.getDir("appcache", Context.MODE_PRIVATE).getAbsolutePath();
		webSettings.setAppCachePath(appCachePath);
		// 0x1400000 bytes is 20,971,520 bytes, which is 20 MiB.
		webSettings.setAppCacheMaxSize(0x1400000);
		webSettings.setAppCacheEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setAllowFileAccess(true);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.webkit.WebView#onTouchEvent(android.view.MotionEvent)
	 * 
	 * @param ev
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		final int action = ev.getAction();

		// A down event with more than one pointer turns zoom on; a single-pointer down turns it
		// off. One-finger taps and drags therefore never bring up the zoom controls.
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_1_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_2_DOWN || action == MotionEvent.ACTION_POINTER_3_DOWN) {

			if (ev.getPointerCount() > 1) {
				getSettings().setBuiltInZoomControls(true);
				getSettings().setSupportZoom(true);
			} else {
				getSettings().setBuiltInZoomControls(false);
				getSettings().setSupportZoom(false);
			}
		}

		else if (action == MotionEvent.ACTION_POINTER_1_UP || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_POINTER_2_UP || action == MotionEvent.ACTION_POINTER_3_UP) {
			getSettings().setBuiltInZoomControls(false);
			getSettings().setSupportZoom(false);
		}
		// The event always reaches super, so scrolling and link taps keep working.
		return super.onTouchEvent(ev);
	}

	/**
	 * checkUrlAgain
	 * 
	 * @param url
	 */
	public void checkURLAgain(String url) {

		// The reply goes to mNewHandler, not mHandler.
		mRequestHelper.makeCheckRequest(url, mNewHandler, false);

	}

	/**
	 * Start dialer activity
	 * 
	 * @param intent
	 */
	public void startDialActivity(Intent intent) {
		try {
			mContext.startActivity(intent);
		} catch (Exception e) {
			// Any failure is only logged. The client still reports the tel: URL as handled.
			Log.e(this.getClass().getSimpleName(), "Exception while opening dialer from MPCWebView", e);
		}
	}

	/**
	 * overriding loadUrl
	 * 
	 * @param pUrl
	 */
	@Override
	public void loadUrl(String pUrl) {
		System.gc();
		// clear previous cache of web view
		clearCache(true);
		// Exact match ignoring case only; a trailing slash or a path does not match.
		if (pUrl.equalsIgnoreCase("http://www.gmail.com")) {
			pUrl = "https://mail.google.com/mail/?ui=1";
		}
		// Stored after the rewrite, so the check reply loads the rewritten URL.
		mLoadedUrl = pUrl;
		// When logged in, nothing loads here. The page loads only when mHandler receives the check
		// reply.
		boolean isLogin = mLoginStateHelper.isLogin();
		if (isLogin) {
			mRequestHelper.makeCheckRequest(pUrl, mHandler, false);
		} else {
			super.loadUrl(pUrl);
		}
	}

	/**
	 * loadAdSweep
	 */
	public void loadAdSweep() {
	}

	/**
	 * To set progress of page loading
	 * 
	 * @param pProgress
	 */
	public void setProgress(int pProgress) {
		mProgress = pProgress;
	}

	/**
	 * To get progress of page loading
	 * 
	 * @return Progress in int
	 */
	@Override
	public int getProgress() {
		return mProgress;
	}

	public void notifyPageStarted() {
		mIsLoading = true;
	}

	public void notifyPageFinished() {
		mProgress = 100;
		mIsLoading = false;
	}

	public boolean isLoading() {
		return mIsLoading;
	}

	public String getLoadedUrl() {
		// Throws NullPointerException before the first load or after resetLoadedUrl.
		return mLoadedUrl.toString();
	}

	public void resetLoadedUrl() {
		mLoadedUrl = null;
	}

	/**
	 * overriding goBackOrForward
	 * 
	 * 
	 * @param steps
	 */
	@Override
	public void goBackOrForward(int steps) {
		WebBackForwardList webBackForward = copyBackForwardList();
		// When current index plus steps is outside the list, getItemAtIndex returns null. The
		// current mLoadedUrl is then checked instead.
		WebHistoryItem webHistoryItem = webBackForward.getItemAtIndex(webBackForward.getCurrentIndex() + steps);

		if (mLoginStateHelper.isLogin()) {
			// Saved so a REQUEST_OK reply with arg1 1 replays the same number of steps.
			mHistorySteps = steps;

			if (webHistoryItem != null) {
				mLoadedUrl = webHistoryItem.getUrl();
				mRequestHelper.makeCheckRequest(webHistoryItem.getUrl(), mHandler, true);
			} else {
				mRequestHelper.makeCheckRequest(mLoadedUrl.toString(), mHandler, false);
			}

		} else {
			super.goBackOrForward(steps);
		}
	}

	// WebView.goBack and goForward don't go through goBackOrForward, so they are checked here too.
	@Override
	public void goBack() {
		goBackOrForward(-1);
	}

	@Override
	public void goForward() {
		goBackOrForward(1);
	}

	/**
	 * overriding reload
	 */
	@Override
	public void reload() {
		mLoginStateHelper.isLogin();
	}

	public void doOnPause() {
		if (mOnPauseMethod != null) {
			try {
				mOnPauseMethod.invoke(this);
			} catch (IllegalArgumentException e) {
				Log.e("ComvigoWebView", "doOnPause(): " + e.getMessage());
			} catch (IllegalAccessException e) {
				Log.e("ComvigoWebView", "doOnPause(): " + e.getMessage());
			} catch (InvocationTargetException e) {
				Log.e("ComvigoWebView", "doOnPause(): " + e.getMessage());
			}
		}
	}

	public void doOnResume() {
		// call onResume if avaliable..

		if (mOnResumeMethod != null) {
			try {
				mOnResumeMethod.invoke(this);
			} catch (IllegalArgumentException e) {
				Log.e("ComvigoWebView", "doOnResume(): " + e.getMessage());
			} catch (IllegalAccessException e) {
				Log.e("ComvigoWebView", "doOnResume(): " + e.getMessage());
			} catch (InvocationTargetException e) {
				Log.e("ComvigoWebView", "doOnResume(): " + e.getMessage());
			}
		}

		// refresh current page...

		reload();
	}

	private void loadMethods() {
		// The flag is set even when lookup fails, so the lookup is tried only once per process.
		if (!mBoMethodsLoaded) {
			try {
				// try to load WebView.onPause and WebView.onResume methods
				mOnPauseMethod = WebView.class.getMethod("onPause");
				mOnResumeMethod = WebView.class.getMethod("onResume");
			} catch (SecurityException e) {
				Log.e("ComvigoWebView", "loadMethods(): " + e.getMessage());
				mOnPauseMethod = null;
				mOnResumeMethod = null;
			} catch (NoSuchMethodException e) {
				Log.e("ComvigoWebView", "loadMethods(): " + e.getMessage());
				mOnPauseMethod = null;
				mOnResumeMethod = null;
			}
			mBoMethodsLoaded = true;
		}
	}

	/**
	 * loadUrl / goBackOrForward handler
	 */
	Handler mHandler = new Handler() {
		// Messages are replies to check requests made in loadUrl and goBackOrForward. Loads go
		// through MPCWebView.super so they bypass the overrides and do not start another check
		// request.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RequestHelper.REQUEST_FAIL:
				if (msg.obj != null) {
					String tempUrl = (String) msg.obj;
					// For REQUEST_FAIL with a URL, loads the URL built by buildBPUrl from the reply URL,
					// the token helper and mLoadedUrl. mLoadedUrl must be non-null here.
					MPCWebView.super.loadUrl(mUriHelper.buildBPUrl(getContext(), tempUrl, mTokenHelper, mLoadedUrl.toString()));
				}
				break;

			case RequestHelper.REQUEST_OK:
				switch (msg.arg1) {
				case 0:

					// For REQUEST_OK with arg1 0, loads the stored URL unchanged. With arg1 1, it replays
					// the step count saved by goBackOrForward.
					MPCWebView.super.loadUrl(mLoadedUrl);
					break;

				case 1:

					MPCWebView.super.goBackOrForward(mHistorySteps);
				}

				break;

			}

		}
	};

	/**
	 * checkURLAgain handler
	 */
	Handler mNewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// This handler serves checkURLAgain. It only acts on REQUEST_FAIL; REQUEST_OK replies are ignored, so
			// a recheck never reloads or navigates history.
			switch (msg.what) {

			case RequestHelper.REQUEST_FAIL:

				if (msg.obj != null) {
					String tempUrl = (String) msg.obj;
					MPCWebView.super.loadUrl(mUriHelper.buildBPUrl(getContext(), tempUrl, mTokenHelper, mLoadedUrl.toString()));
				}
				break;

			case RequestHelper.REQUEST_OK:
				switch (msg.arg1) {
				case 0:

					break;

				case 1:

					break;
				}

				break;

			}

		}
	};

	// open youtube video
	void openYoutubeVideo(Uri videoUrl) {
		mContext.startActivity(new Intent("android.intent.action.VIEW", videoUrl));
	}

	/**
	 * Start map activity
	 * 
	 * @param intent
	 */
	public void startMapActivity(Intent intent) {
		// Targets one fixed maps component. If it is missing, ActivityNotFoundException is caught
		// and a toast is shown.
		intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		try {
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(this.getClass().getSimpleName(), "Exception while opening maps application from MPCWebView", e);
			Toast.makeText(mContext, "Please install a Google maps application", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Start market activity
	 * 
	 * @param intent
	 */
	public void startMarketActivity(Intent intent) {
		try {
			// Sends the intent to this app's own MPCBrowserMain activity.
			intent.setClassName("com.np.comvigo", "com.np.comvigo.ui.activities.MPCBrowserMain");
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(this.getClass().getSimpleName(), "Exception while opening market application from MPCWebView", e);
			Toast.makeText(mContext, "Please install an application to open this", Toast.LENGTH_LONG).show();
		}
	}

}

/*
 * Runs a tabbed web browser screen that also applies account, trial and app-locking rules before
 * and while the user browses. Each tab is an MPCWebView kept at the same index in mWebViews and in
 * the ViewFlipper, and mCurrentWebView points at the displayed one; addTab, removeCurrentTab and
 * the tab-switching methods keep these three in step, and updateUI then copies the tab's url,
 * progress, title and favicon into the toolbar. Page and download events arrive through
 * EventController listeners, and each new tab gets its own WebChromeClient. onStart and onResume
 * check login, trial and device-admin state, while onResume and onPause time each browsing session
 * so it can be reported.
 */
package com.np.comvigo.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.np.comvigo.R;
import com.np.comvigo.controllers.Controller;
import com.np.comvigo.events.EventController;
import com.np.comvigo.events.IDownloadEventsListener;
import com.np.comvigo.events.IWebEventListener;
import com.np.comvigo.model.DbAdapter;
import com.np.comvigo.model.DownloadItem;
import com.np.comvigo.pc.applicationlocker.AppBlockHelper;
import com.np.comvigo.pc.applicationlocker.MGDeviceAdmin;
import com.np.comvigo.pc.applicationlocker.SpUtils;
import com.np.comvigo.pc.applicationlocker.TopControlService;
import com.np.comvigo.pc.clientserver.CredentialsHelper;
import com.np.comvigo.pc.clientserver.LoginStateHelper;
import com.np.comvigo.pc.gcm.GCMClass;
import com.np.comvigo.pc.remoteappscontrol.RemoteAppsControl;
import com.np.comvigo.pc.ui.PCLoginActivity;
import com.np.comvigo.pc.ui.PCRegisterActivity;
import com.np.comvigo.ui.activities.preferences.PreferencesActivity;
import com.np.comvigo.ui.components.MPCWebView;
import com.np.comvigo.ui.runnables.HistoryUpdater;
import com.np.comvigo.utils.AnimationManager;
import com.np.comvigo.utils.ApplicationUtils;
import com.np.comvigo.utils.SoapClientToCustomerWS;
import com.np.comvigo.utils.UrlUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class MPCBrowserMain extends ActionBarActivity
		implements IWebEventListener, View.OnTouchListener, IDownloadEventsListener {
	private static final String TAG = "MPCBrowserMain";

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult;
	 * ACCOUNT_ACTIVATE is checked there as well, although activateAccount itself starts the
	 * device-admin screen with its own local code.
	 */
	private static final int OPEN_BOOKMARKS_HISTORY_ACTIVITY = 0;
	private static final int OPEN_DOWNLOADS_ACTIVITY = 1;
	/**
	 * Context menu item ids for link, image and e-mail hits in a page and for the url field;
	 * onContextItemSelected switches on them, so each must stay distinct.
	 */
	private static final int CONTEXT_MENU_OPEN = 11;
	private static final int CONTEXT_MENU_OPEN_IN_NEW_TAB = 12;
	private static final int CONTEXT_MENU_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_COPY = 14;
	private static final int CONTEXT_MENU_SEND_MAIL = 15;
	private static final int CONTEXT_MENU_SHARE = 16;
	private static final int CONTEXT_MENU_CUT = 17;
	private static final int CONTEXT_MENU_COPY_URL = 18;
	private static final int CONTEXT_MENU_PASTE = 19;
	private static final int CONTEXT_MENU_SelectAll = 20;
	private static final int ACCOUNT_ACTIVATE = 2;
	/**
	 * Holds the latest created activity until it is destroyed, for static code that needs a Context.
	 */
	public static MPCBrowserMain INSTANCE = null;

	/**
	 * Inflater for tab layouts, set in onCreate before buildComponents and before the first
	 * addTab, which depends on it.
	 */
	protected LayoutInflater mInflater = null;

	private View mActionBarView;
	private ViewFlipper mViewFlipper;
	private AutoCompleteTextView mUrlEditText;
	private ImageView mReloadButton;
	private ImageView mStopButton;
	private ImageView mShowTabsButton;
	private ProgressBar mProgressBar;

    private ProgressBar circleProgressBar ;
	private Drawable mCircularProgress;

	private MPCWebView mCurrentWebView;

	private DbAdapter mDbAdapter = null;

	private boolean mUrlBarVisible;

	/**
	 * One entry per open tab, in the same order as the ViewFlipper's children, so a flipper index
	 * can be used directly as a list index.
	 */
	private List<MPCWebView> mWebViews;

	/**
	 * Guards the paired changes to mWebViews and the ViewFlipper in addTab and removeCurrentTab so
	 * that the two are updated together.
	 */
	private final Object mLock = new Object();

	private GestureDetector mGestureDetector;

	private WebChromeClient mChromeClient;

	/**
	 * Fullscreen custom view state used by onShowCustomView and onHideCustomView: the container
	 * that receives the view, the view itself while shown (null otherwise), its callback, and the
	 * normal content that is hidden meanwhile.
	 */
	private FrameLayout mCustomViewContainer ;
    private View mCustomView ;
    private WebChromeClient.CustomViewCallback mCustomViewCallback ;
    private View mContentView ;
	/**
	 * Shared layout params that centre a custom view at its own size inside mCustomViewContainer.
	 */
	static final FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER);


	private CredentialsHelper mCredentialsHelper ;

	private DevicePolicyManager mDPM ;
	private ComponentName mComponentName;
	private RemoteAppsControl RAC;
	private AlertDialog tabSelectDialog;
	/**
	 * Set once a welcome or device-admin dialog has successfully started the login or register
	 * screen; onStop then clears the launch_login preference, and onResume skips the repeated
	 * device-admin prompt while it is set.
	 */
	private boolean DAFirstFlag=false;

	/**
	 * Positive answer of the welcome and device-admin dialogs: opens the login screen with the
	 * StartUp action. The flag is set only after startActivity returns, so a failed start leaves
	 * it false.
	 */
	private DialogInterface.OnClickListener positioveButtonClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialogInterface, int i) {
			dialogInterface.dismiss();
			try {
				startActivity(new Intent(MPCBrowserMain.this, PCLoginActivity.class).putExtra("Action", "StartUp"));
				DAFirstFlag =true;
			} catch (Exception e) {
				Log.e(TAG,"Exception startActivity: ", e);

			}
		}
	};

	/**
	 * Negative answer of the welcome dialog: opens registration instead and marks the prompt as
	 * handled the same way.
	 */
	private DialogInterface.OnClickListener negetiveButtonClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialogInterface, int i) {
			dialogInterface.dismiss();
			try {

				startActivity(new Intent(MPCBrowserMain.this.getApplicationContext(), PCRegisterActivity.class));
				DAFirstFlag =true;
			} catch (Exception e) {
				Log.e("Exception in MPCBrowserMain::OnStart()", "Exception is: ", e);
			}
		}
	};



	/**
	 * Used by the trial-expired dialog, where the only button closes this screen.
	 */
	private DialogInterface.OnClickListener okButtonClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialogInterface, int i) {
			dialogInterface.dismiss();
			MPCBrowserMain.this.finish();
		}
	};


	@Override
	protected void onStart() {
		// Called when activity entered the start state.


		// Ask users who are neither logged in nor registered to log in or register

		try {


			LoginStateHelper mLoginStateHelper = new LoginStateHelper(this);
			mCredentialsHelper = new CredentialsHelper(getApplicationContext());
			// A one-shot pass: when set, the prompt is skipped once and the pass is consumed, so
			// the next onStart asks again.
			if (mLoginStateHelper.allowBrowsingTillNextStart()) {
				mLoginStateHelper.setAllowBrowsingTillNextStart(false);
			} else {
				// Prompts only when no login is stored and the login state is off; the TextView
				// and unused layout params only decorate the dialog.
				if (mCredentialsHelper.getLogin().equals("") && !mLoginStateHelper.isLogin()) {
					TextView note = new TextView(this);
					note.setText(getString(R.string.Welcome_Note));
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
					note.setTextColor(Color.YELLOW);
					note.setPadding(50, 0, 10, 0);
					new AlertDialog.Builder(this).setTitle(getString(R.string.Welcome_Dialog_Title)).setMessage(getString(R.string.Welcome_Dialog_Message)).setView(note).setPositiveButton(getString(R.string.Welcome_Dialog_Yes), positioveButtonClickListener).setNegativeButton(getString(R.string.Welcome_Dialog_NO_Register), negetiveButtonClickListener).show();
				}
			}

		} catch (Exception ex) {
			Log.e(getClass().getSimpleName(), "::Exception in getting shared preference in MPCBrowserMain::", ex);
		}
		// Apps locking: trial handling and activation reminder
		if (!SpUtils.from(getApplicationContext()).isFirstTime()) {


			// Paid accounts are only reminded to activate while manage_apps is not locked.
			if (SpUtils.from(this).isPaidAccount()) {
                if (!SpUtils.from(getApplicationContext()).isEntityLocked("manage_apps")) {

                    Toast toast = Toast.makeText(this, getString(R.string.Activate_Toast_Message), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER | Gravity.CENTER,
                            10, 10);
                    toast.show();
				}


			}
			else {
				RAC = new RemoteAppsControl(this.getApplicationContext());
				// A null answer means no trial information, and then nothing is shown and no
				// subscription tab is opened.
				String TrialText = RAC.isTrialUser();

				if (TrialText != null) {
					// "0" days left ends the trial: the user is logged out, manage_apps is
					// unlocked, the device admin is removed and a dialog closes the screen; any
					// other value is shown as the number of days left.
					if (TrialText.equals("0")) {
						new LoginStateHelper(this).setLoginState(false);

						SpUtils.from(this).lockUnlockEntity("manage_apps", false, "0", false);


						mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
						mDPM.removeActiveAdmin(new ComponentName((getApplicationContext()), MGDeviceAdmin.class));
						new AlertDialog.Builder(this).setTitle(getString(R.string.Welcome_Dialog_Title)).setMessage(getString(R.string.Trial_Expired_Message)).setNegativeButton(getString(R.string.ok), okButtonClickListener).show();

					} else {

						Toast toast = Toast.makeText(this, TrialText + " " + getString(R.string.Trial_Days_Left_Message), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER | Gravity.CENTER,
								10, 10);
						toast.show();
					}
					// Runs for both the expired and the running trial; it is safe here because
					// onCreate has already created the tab list.
					openSubscriptionTabForTrialUsers();
				}

				RAC = null;
			}

		}


		// To start App Block Service






		new Thread() {
			// The lock state is read and the block service started away from the main thread; the
			// isServiceStarted check keeps a second start from happening when the service already
			// runs.
			@Override
			public void run() {

				try {
					if (SpUtils.from(getApplicationContext()).isEntityLocked("manage_apps")) {
						if (!TopControlService.isServiceStarted) {
							new AppBlockHelper().startAppBlockService(getApplicationContext());
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "Exception in Start Services on App start: " + e.getMessage(), e);
				}
			}


		}.start();


		// Show the remaining browsing time while apps are locked

		if (SpUtils.from(this).isEntityLocked("manage_apps")) {
			// A null time means there is nothing to report, so no toast appears.
			RAC = new RemoteAppsControl(this.getApplicationContext());
			String AvailableBrowsingTime = RAC.getAvailableBrowsingTime();

			if (AvailableBrowsingTime != null) {
				Toast toast = Toast.makeText(this, AvailableBrowsingTime, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER | Gravity.CENTER,
						10, 10);
				toast.show();
			}
			RAC = null;
		}
		super.onStart();
	}


	@Override
	protected void onStop() {
		// Called when activity is out of screen.
		super.onStop();

		// Once the user went through the login or register screen from a dialog, later launches
		// stop asking for login, since getAdminFlag then reads false.
		if (DAFirstFlag) {
			SharedPreferences settingsStartUP = getApplicationContext().getSharedPreferences("launch_from_settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editorStartUP = settingsStartUP.edit();
			editorStartUP.putBoolean("launch_login", false);
			editorStartUP.commit();
		}
	}

	/**
	 * Reads launch_login, true until onStop writes false after a handled prompt.
	 */
	private boolean getAdminFlag() {
		return getSharedPreferences("launch_from_settings", Context.MODE_PRIVATE).getBoolean("launch_login", true);

	}


	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order matters: cookies and preferences first, then the action bar and content
		// layout, then listeners, the components, and finally the first tab, which needs
		// mInflater, mViewFlipper and mUrlEditText.
		super.onCreate(savedInstanceState);
		// Needed by the static doDownloadStart, which has no activity of its own.
		INSTANCE = this;
		

		// Cookie syncing must be created before CookieManager is used; the fixed cookies are
		// preset for three sites before any page is loaded.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		CookieManager mCookieManager = CookieManager.getInstance();
		mCookieManager.setAcceptCookie(true);
		mCookieManager.setCookie("http://altavista.com/", "; AV_PG=1");
		mCookieManager.setCookie("http://dailymotion.com/", "family_filter=off");
		mCookieManager.setCookie("http://search.com/", "filters = {\"web\":1,\"images\":1,\"video\":1}");


		// The Controller gets the default preferences early because navigateToHome and the event
		// handlers read them through the Controller.
		Controller.getInstance().setPreferences(PreferenceManager.getDefaultSharedPreferences(this));
		final ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// The toolbar with url field and buttons lives in a custom action bar view, which is why
		// title, logo and home are switched off above.
		mActionBarView = inflater.inflate(R.layout.action_bar_main, null);
		actionBar.setCustomView(mActionBarView);

		setProgressBarVisibility(true);
		setContentView(R.layout.main);

		mContentView = findViewById(R.id.MainContainer);
        // mContentView is what onShowCustomView hides; mCustomViewContainer is where the
        // fullscreen view is added.
        mCustomViewContainer = (FrameLayout) findViewById(R.id.MainLayout);

		mCircularProgress = getResources().getDrawable(R.drawable.spinner);


		// Registered before any tab exists so that download events from the first page are
		// received; both listeners are removed in onDestroy.
		EventController.getInstance().addDownloadListener(this);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		buildComponents();

		EventController.getInstance().addWebListener(this);
		mViewFlipper.removeAllViews();
		updateSwitchTabsMethod();
		Intent i = getIntent();
		// Started with data, such as a link opened from another app: a blank tab is added and
		// loaded with that data instead of the home page.
		if (i != null && i.getData() != null) {
			addTab(false);
			String uri = i.getDataString().trim();
			if (!TextUtils.isEmpty(uri)) {
				navigateToUrl(uri);
			}
		} else {


			int currentVersionCode = ApplicationUtils.getApplicationVersionCode(this);
			int savedVersionCode = PreferenceManager.getDefaultSharedPreferences(this).getInt("LastVersionCode", -1);
			// Stores the current version code when it differs from the last saved one, so the
			// stored value always matches the installed version after the first launch of each
			// version.
			if (currentVersionCode != savedVersionCode) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				editor.putInt("LastVersionCode", currentVersionCode);
				editor.commit();
			}


			addTab(true);
		}
		initializeWebIconDatabase();
		// Registers for push messaging after the first tab exists.
		new GCMClass(this, getApplicationContext()).onCreate();
	}

	private void initializeWebIconDatabase() {
		WebIconDatabase db = WebIconDatabase.getInstance();
		// Favicons are kept in a private "icons" directory; onDestroy closes the database again.
		db.open(getDir("icons", MODE_PRIVATE).getPath());
	}

	@Override
	protected void onDestroy() {
		if (mDbAdapter != null) {
			mDbAdapter.close();
		}
		WebIconDatabase.getInstance().close();
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("PrivacyClearCacheOnExit", false)) {
			mCurrentWebView.clearCache(true);
		}
		EventController.getInstance().removeWebListener(this);
		EventController.getInstance().removeDownloadListener(this);
		// Only cleared if no newer instance has replaced it, so a new activity keeps its own
		// reference.
		if (INSTANCE == this) {
			INSTANCE = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent.getData() != null) {
			addTab(false);
			navigateToUrl(intent.getDataString());
		}
		setIntent(intent);
		super.onNewIntent(intent);
	}

	@SuppressLint("NewApi")
	private void buildComponents() {
		// Gesture detection only handles double taps, through GestureListener, fed from onTouch on
		// each tab.
		mGestureDetector = new GestureDetector(this, new GestureListener());
		mUrlBarVisible = true;

		mWebViews = new ArrayList<MPCWebView>();
		// The Controller receives this same list object, so tabs added or removed here are seen by
		// anything that reads it through the Controller.
		Controller.getInstance().setWebViewList(mWebViews);
		mViewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipper);

		mUrlEditText = (AutoCompleteTextView) findViewById(R.id.UrlText);
		// Suggestions appear after the first typed character.
		mUrlEditText.setThreshold(1);
		mUrlEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed = false;
				// Enter on the url field navigates on key-down only and also consumes the matching
				// key-up, so one press loads once.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// One navigation per press; the key-up is consumed too.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						navigateToUrl();
					}
					consumed = true;
				}
				return consumed;
			}
		});
		// Picking a suggestion fills the field first, so navigateToUrl reads the chosen text.
		mUrlEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				navigateToUrl();
			}
		});
		mUrlEditText.setSelectAllOnFocus(true);
		mUrlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView tv, int a, KeyEvent kv) {
				navigateToUrl();
				// Consumed, so no Enter key event follows and navigates again.
				return true;
			}
		});
		// Replaces the default field menu with select, cut, copy and paste; each item carries the
		// current field text as EXTRA_ID_URL for onContextItemSelected.
		mUrlEditText.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {


			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menu.clear();
				Intent i = new Intent();
				MenuItem item;
				i.putExtra("EXTRA_ID_URL", mUrlEditText.getText().toString());
				item = menu.add(0, CONTEXT_MENU_SelectAll, 0, R.string.Main_MenuSelectText);
				item.setIntent(i);
				item = menu.add(0, CONTEXT_MENU_CUT, 0, R.string.Main_MenuCut);
				item.setIntent(i);
				item = menu.add(0, CONTEXT_MENU_COPY_URL, 0, R.string.Main_MenuCopy);
				item.setIntent(i);


				item = menu.add(0, CONTEXT_MENU_PASTE, 0, R.string.Main_MenuPaste);
				item.setIntent(i);


				menu.setHeaderTitle("Select Action");


			}
		});

		mUrlEditText.setCompoundDrawablePadding(5);

		final ImageButton mGoButton = (ImageButton) findViewById(R.id.GoBtn);


		mGoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				navigateToUrl();
			}
		});
		mReloadButton = (ImageView) findViewById(R.id.updateBtn);

		mReloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The stop button takes the reload button's place while loading;
				// updateETProgressBar switches them back from the tab's real loading state.
				mReloadButton.setVisibility(View.INVISIBLE);
				mStopButton.setVisibility(View.VISIBLE);

				// Reloads from the tab's loaded url rather than calling reload, so the page is
				// requested anew from that address.
				mCurrentWebView.loadUrl(mCurrentWebView.getLoadedUrl());
			}
		});

		mStopButton = (ImageView) findViewById(R.id.StopBtn);
		mStopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mReloadButton.setVisibility(View.VISIBLE);
				mStopButton.setVisibility(View.INVISIBLE);
				mCurrentWebView.stopLoading();
			}
		});
		// Starts hidden because nothing is loading before the first navigation.
		mStopButton.setVisibility(View.INVISIBLE);

		mShowTabsButton = (ImageView) findViewById(R.id.ShowTabs);

		mShowTabsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openTabSelectDialog();
			}
		});


		mProgressBar = (ProgressBar) findViewById(R.id.WebViewProgress);

		// Page progress is reported from 0 to 100 by onProgressChanged.
		mProgressBar.setMax(100);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.actionbar_menu, menu);
		// The first two items of the menu resource start hidden; onPrepareOptionsMenu decides each
		// time whether they are shown.
		menu.getItem(0).setVisible(false);
		menu.getItem(1).setVisible(false);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Both stay hidden without a stored login ID; with one, the second is shown, and the first
		// only for accounts that are not paid.
		menu.getItem(0).setVisible(false);
		if (mCredentialsHelper.getUserLoginID() != null) {
			if (!SpUtils.from(getApplicationContext()).isPaidAccount()) {
				menu.getItem(0).setVisible(true);
			}

			menu.getItem(1).setVisible(true);
		}


		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each branch maps one action bar item to its handler; every selection is reported as
		// consumed, including unknown ids.
		int item_id = item.getItemId();

		if (item_id == R.id.NextBtn)
			navigateNext();
		else if (item_id == R.id.NewTab)
			addTab(true);
		else if (item_id == R.id.CloseTab)
			removeCurrentTab();
		else if ((item_id == R.id.ShowTabs)) {
			openTabSelectDialog();
		}



		else if ((item_id == R.id.Downloads))
			openDownloadsList();
		 else if ((item_id == R.id.Share))
			openShare();

		else if (item_id == R.id.Bookmarks)
			openBookmarksHistoryActivity();
		else if (item_id == R.id.AddtoBookmark)
			openAddBookmarkDialog();
		else if (item_id == R.id.Settings)
			openPreferences();
		else if (item_id == R.id.ActivateAccount) {

			activateAccount();

		} else if (item_id == R.id.Uninstall) {
			// Goes through the login screen with an action string, so removing the parental
			// control needs the account credentials.
			Intent i = new Intent(this, PCLoginActivity.class);
			i.putExtra("Action", "UninstallParentalControl");
			startActivity(i);
		}

		return true;
	}


	/**
	 * Asks for an activation code and sends it with the stored login ID; a result of 1 means
	 * success, and any other value leaves everything unchanged without a message.
	 */
	private void activateAccount() {

		final EditText input = new EditText(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		input.setLayoutParams(layoutParams);
		input.requestFocus();

		new AlertDialog.Builder(this)

				.setTitle(getString(R.string.Activate_Account_Title))
				.setMessage(getString(R.string.Activate_Account_Message))
				.setView(input)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SoapClientToCustomerWS SCTCWS = new SoapClientToCustomerWS();
						if (SCTCWS.activateAccount(mCredentialsHelper.getUserLoginID(), input.getText().toString(), getApplicationContext()) == 1) {

							// On success the user counts as logged in, manage_apps is locked, the
							// block service starts and the account is marked paid;
							// invalidateOptionsMenu then hides the first menu item through
							// onPrepareOptionsMenu.
							new LoginStateHelper(getApplicationContext()).setLoginState(true);

							SpUtils.from(getApplicationContext()).lockUnlockEntity("manage_apps", true, "0", false);

							AppBlockHelper ABHInstance = new AppBlockHelper();
							ABHInstance.startAppBlockService(getApplicationContext());


							SpUtils.from(getApplicationContext()).setToPaidAccount();
							Toast toast = Toast.makeText(getApplicationContext(), R.string.Activate_Account_Success, Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER | Gravity.CENTER,
									10, 10);
							toast.show();
							try {
								invalidateOptionsMenu();
							} catch (Exception e) {
							}

							// Ask the user to enable the device admin if it is not active yet
							final int REQUEST_RE_ENABLE = 222;
							DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
							ComponentName mComponentName = new ComponentName(getApplicationContext(), MGDeviceAdmin.class);
							boolean IsDAenabled = mDPM.isAdminActive(mComponentName);
							// Blocking apps depends on the device admin, so if it is not active
							// yet the system screen to enable it is opened with an explanation
							// text.
							if (!IsDAenabled) {
								Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
								intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName);
								String explanation = getResources().getString(R.string.DA_Description);
								intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, explanation);
								toast = Toast.makeText(getApplicationContext(), R.string.Activate_DA, Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER | Gravity.CENTER,
										10, 10);
								toast.show();

								try {
									startActivityForResult(intent, REQUEST_RE_ENABLE);
								} catch (Exception ex) {
									Log.e("Exception while enabling the device admin::", getClass().getSimpleName(), ex);
								}
							}


						}

					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).show();
	}

	private void openShare() {
		Intent intent=new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "Sharing");
		// The shared text is "title:url" when the page has a title and the bare url otherwise.
		if(!(mCurrentWebView.getTitle()==null))
		{
			intent.putExtra(Intent.EXTRA_TEXT, mCurrentWebView.getTitle()+":"+mCurrentWebView.getUrl());
		}
		else
		{
			intent.putExtra(Intent.EXTRA_TEXT, mCurrentWebView.getUrl());
		}

		startActivity(Intent.createChooser(intent, "Select an action for sharing"));
	}


	/**
	 * Reapplies preferences to the tab-switch setting and to the options of every open tab, not
	 * only the displayed one.
	 */
	public void applyPreferences() {

		updateSwitchTabsMethod();
		for (final MPCWebView view : mWebViews) {
			view.initializeOptions();

		}
	}

	private void updateSwitchTabsMethod() {

		// Reads the tab switching method, "buttons" unless set.
		String method = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("GeneralSwitchTabMethod", "buttons");


 		if (method.equals("buttons")) {



		} else if (method.equals("fling")) {



		} else if (method.equals("both")) {




		}
	}

	@SuppressLint("NewApi")
	private void initializeCurrentWebView() {


		mCurrentWebView.setOnTouchListener(this);
		mCurrentWebView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

				// The hit test says what was long-pressed; result.getExtra holds the link, image
				// address or e-mail address, and other hit types add no items.
				WebView.HitTestResult result = ((WebView) v).getHitTestResult();
				MenuItem item;
				int resultType = result.getType();
				// All four link kinds get the same five items, each carrying the link as
				// EXTRA_ID_URL.
				if (resultType == WebView.HitTestResult.ANCHOR_TYPE || resultType == WebView.HitTestResult.IMAGE_ANCHOR_TYPE || resultType == WebView.HitTestResult.SRC_ANCHOR_TYPE || resultType == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

					Intent i = new Intent();
					i.putExtra("EXTRA_ID_URL", result.getExtra());
					item = menu.add(0, CONTEXT_MENU_OPEN, 0, R.string.Main_MenuOpen);
					item.setIntent(i);
					item = menu.add(0, CONTEXT_MENU_OPEN_IN_NEW_TAB, 0, R.string.Main_MenuOpenNewTab);
					item.setIntent(i);
					item = menu.add(0, CONTEXT_MENU_COPY, 0, R.string.Main_MenuCopyLinkUrl);
					item.setIntent(i);
					item = menu.add(0, CONTEXT_MENU_DOWNLOAD, 0, R.string.Main_MenuDownload);
					item.setIntent(i);
					item = menu.add(0, CONTEXT_MENU_SHARE, 0, R.string.Main_MenuShareLinkUrl);
					item.setIntent(i);
					menu.setHeaderTitle(result.getExtra());

				} else if (resultType == WebView.HitTestResult.IMAGE_TYPE) {
					Intent i = new Intent();
					i.putExtra("EXTRA_ID_URL", result.getExtra());
					item = menu.add(0, CONTEXT_MENU_OPEN, 0, R.string.Main_MenuViewImage);
					item.setIntent(i);
					item = menu.add(0, CONTEXT_MENU_COPY, 0, R.string.Main_MenuCopyImageUrl);
					item.setIntent(i);
					item = menu.add(0, CONTEXT_MENU_DOWNLOAD, 0, R.string.Main_MenuDownloadImage);
					item.setIntent(i);
					item = menu.add(0, CONTEXT_MENU_SHARE, 0, R.string.Main_MenuShareImageUrl);
					item.setIntent(i);
					menu.setHeaderTitle(result.getExtra());

				} else if (resultType == WebView.HitTestResult.EMAIL_TYPE) {
					// An e-mail hit gets a mailto intent, which onContextItemSelected starts.
					Intent sendMail = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + result.getExtra()));
					item = menu.add(0, CONTEXT_MENU_SEND_MAIL, 0, R.string.Main_MenuSendEmail);
					item.setIntent(sendMail);

					// Copy and share get the plain address, while the send item above holds the
					// mailto intent.
					Intent i = new Intent();
					i.putExtra("EXTRA_ID_URL", result.getExtra());
					item = menu.add(0, CONTEXT_MENU_COPY, 0, R.string.Main_MenuCopyEmailUrl);
					item.setIntent(i);

					item = menu.add(0, CONTEXT_MENU_SHARE, 0, R.string.Main_MenuShareEmailUrl);
					item.setIntent(i);
					menu.setHeaderTitle(result.getExtra());
				}


			}
		});
		mCurrentWebView.setDownloadListener(new DownloadListener() {
			
										@Override
										public void onDownloadStart(
												String url, String userAgent,
												String contentDisposition, String mimetype, long contentLength) {
    // Downloads with a Content-Disposition header open a connection so the server's file name can
    // be used; others go to the url-only path.
    URL u = null;

												if ((contentDisposition != null) && !(contentDisposition.equals(""))) {

													URLConnection conn = null;
													try {
														u = new URL(url);
														conn = u.openConnection();
							
													} catch (MalformedURLException e) {
														e.printStackTrace();
														Log.d("MalformedURLException::", e.getMessage());
													} catch (IOException e) {
														e.printStackTrace();
														Log.d("IOException::", e.getMessage());
													}
							
													// If the url was malformed or the connection failed,
													// conn stays null and the download is silently
													// dropped.
													if (conn != null) {
														doDownloadStart((HttpURLConnection) conn, contentDisposition);
													}

												} else {
													// without contentDisposition
													doDownloadStart(url);
												}
						
	
										}
									});
		
										
		mChromeClient = new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				((MPCWebView) view).setProgress(newProgress);
				mProgressBar.setProgress(mCurrentWebView.getProgress());
			}

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback)
            {
                // if a view already exists then immediately terminate the new one
                if (mCustomView != null)
                {
                    callback.onCustomViewHidden();
                    return;
                }

                // The fullscreen view replaces the normal content and the action bar until
                // onHideCustomView or the back key restores them.
                mCustomViewContainer.addView(view, COVER_SCREEN_GRAVITY_CENTER);
                mCustomView = view;
                mCustomViewCallback = callback;
                mContentView.setVisibility(View.GONE);
                getSupportActionBar().hide() ;

            }

            @Override
            public void onHideCustomView() {
                // Nothing to hide when no custom view is shown, which also makes repeated calls
                // harmless.
                if (mCustomView == null)
                    return;

                mCustomView.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mCustomView);
                mCustomView = null;
                // The callback is told after the view is removed and mCustomView is null, so a new
                // custom view can be accepted right away.
                mCustomViewCallback.onCustomViewHidden();
                mContentView.setVisibility(View.VISIBLE);
                getSupportActionBar().show() ;



            }
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                super.onConsoleMessage(message, lineNumber, sourceID);
                Log.i("VIDEO VIEW:", message);


            }


			@Override
			public void onReceivedIcon(WebView view, Bitmap icon) {
				// Reads the favicon from mCurrentWebView, so an icon arriving for a background tab
				// refreshes the displayed tab's icon instead.
				MPCBrowserMain.this.updateFavIcon();
				super.onReceivedIcon(view, icon);
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
				// A page asking for a new window gets a new tab right after its own; the new tab
				// becomes mCurrentWebView, is handed to the transport and sendToTarget completes
				// the request.
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				MPCBrowserMain.this.addTab(false, MPCBrowserMain.this.mViewFlipper.getDisplayedChild());
				transport.setWebView(MPCBrowserMain.this.mCurrentWebView);
				resultMsg.sendToTarget();
				return true;
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				// Only the displayed tab changes the activity title, but every tab's title goes
				// into history.
				if (view == mCurrentWebView) {
					MPCBrowserMain.this.setTitle(String.format(MPCBrowserMain.this.getResources().getString(R.string.ApplicationNameUrl), title));
				}


				// Recorded with the url of the tab the title came from, on a separate thread. An
				// empty or null url is skipped by startHistoryUpdaterRunnable.
				startHistoryUpdaterRunnable(title, view.getUrl());
				super.onReceivedTitle(view, title);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// The alert cannot be cancelled, so its only way out is OK, which always confirms
				// the result and frees the page.
				new AlertDialog.Builder(MPCBrowserMain.this)
						.setTitle(R.string.Commons_JavaScriptDialog)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new AlertDialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										result.confirm();
									}
								}).setCancelable(false).create().show();

				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(MPCBrowserMain.this)
						.setTitle(R.string.Commons_JavaScriptDialog)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new AlertDialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										result.confirm();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new AlertDialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										result.cancel();
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								result.cancel();
							}
						}).create().show();

				return true;
			}

			@Override
			public void onReachedMaxAppCacheSize(long spaceNeeded,
												 long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				try {
					// When the app cache is full, the displayed tab's cache is cleared.
					mCurrentWebView.clearCache(true);
				} catch (Exception ex) {

					Log.e("Exception in onReachedMaxAppCacheSize::ClearCahe()", "Exception in onReachedMaxAppCacheSize::ClearCahe()", ex);
				}

			}

		 @Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
			 	
				LayoutInflater factory = LayoutInflater.from(MPCBrowserMain.this);
				// The prompt shows the page's message and default value; OK reads the field when
				// pressed and returns that text to the page, while cancel and dismissal return no
				// value.
				final View v = factory.inflate(R.layout.javascriptpromptdialog, null);
				((TextView) v.findViewById(R.id.JavaScriptPromptMessage)).setText(message);
				((EditText) v.findViewById(R.id.JavaScriptPromptInput)).setText(defaultValue);
				new AlertDialog.Builder(MPCBrowserMain.this)
						.setTitle(R.string.Commons_JavaScriptDialog)
						.setView(v).setPositiveButton(android.R.string.ok,
						new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								String value = ((EditText) v.findViewById(R.id.JavaScriptPromptInput)).getText().toString();
								result.confirm(value);
							}
						})
						.setNegativeButton(android.R.string.cancel,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										result.cancel();
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								result.cancel();
							}
						})
						.show();
				 return true;
			}
		};



		// Each tab gets its own client instance, and mChromeClient ends up pointing at the one
		// made for the newest tab.
		mCurrentWebView.setWebChromeClient(mChromeClient);

		
	}

	/**
	 * Static so it can be reached without an activity object; it uses INSTANCE for context and
	 * strings, and only starts the download when ApplicationUtils.checkCardState approves.
	 */
	public static void doDownloadStart(URLConnection conn, String contentDisposition) {
        // Everything after "filename=" or "filename*" is kept, and 9 is the length of that key. For
        // attachment; filename="a%20b.pdf" this gives "a%20b.pdf" with its quotes, decodes to
        // "a b.pdf", and the quotes are then stripped. Without the key the name stays empty, and
        // DownloadItem takes it from the url.
        int key = contentDisposition.indexOf("filename");
        String filename = key < 0 ? "" : contentDisposition.substring(key + 9);
        try {
            filename = URLDecoder.decode(filename);
            filename = filename.substring(filename.indexOf('\"') + 1, filename.lastIndexOf('\"'));
        } catch (Exception e) {
            e.printStackTrace();
            try {
            	// no quoted name: take the part after an encoding prefix such as UTF-8''
            	filename = filename.substring(filename.lastIndexOf("'") + 1);
            } catch (Exception ex) {
            	// use the contentDisposition without decode
            	ex.printStackTrace();
                filename = contentDisposition.substring(contentDisposition.indexOf("filename=") + 9);
            }
        }
        // The name goes through baseFileName, and the open connection is passed on so the download
        // reuses it.
        if (ApplicationUtils.checkCardState(INSTANCE, true)) {
            DownloadItem item = new DownloadItem(INSTANCE, conn.getURL().toString());
            item.setmFileName(baseFileName(filename));
            item.setConnection(conn);
            Controller.getInstance().addToDownload(item);
            item.startDownload();
            Toast.makeText(INSTANCE, INSTANCE.getString(R.string.Main_DownloadStartedMsg), Toast.LENGTH_SHORT).show();
        }
    }
	 
	/**
	 * Keeps only the text after the last slash or backslash, so a name cannot point into another
	 * directory. Example: "docs/../x.pdf" gives "x.pdf", and a name of ".." becomes "__", "."
	 * becomes "_".
	 */
	private static String baseFileName(String name) {
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(sep + 1);
		if (base.equals(".") || base.equals("..")) {
			base = base.replace('.', '_');
		}
		return base;
	}

	/**
	 * Url-only download without a server file name; used for links without Content-Disposition and
	 * for the context menu download item.
	 */
	private void doDownloadStart(String url) {
		if (ApplicationUtils.checkCardState(this, true)) {
			DownloadItem item = new DownloadItem(this, url);
			Controller.getInstance().addToDownload(item);
			item.startDownload();
			Toast.makeText(this, getString(R.string.Main_DownloadStartedMsg), Toast.LENGTH_SHORT).show();
		}
	}


	private void addTab(boolean navigateToHome) {
		// -1 appends the new tab at the end.
		addTab(navigateToHome, -1);
	}

	
	/**
	 * Inserts the new tab right after parentIndex in both the list and the flipper, keeping their
	 * indexes equal. Example: tabs A, B, C with B shown and parentIndex 1 give A, B, new, C with
	 * the new tab shown; it then becomes mCurrentWebView and the toolbar shows its empty state.
	 */
	private void addTab(boolean navigateToHome, int parentIndex) {

		final RelativeLayout view = (RelativeLayout) mInflater.inflate(R.layout.webview, mViewFlipper, false);
		mCurrentWebView = (MPCWebView) view.findViewById(R.id.webview);
		initializeCurrentWebView();
		synchronized (mLock) {
			if (parentIndex != -1) {
				mWebViews.add(parentIndex + 1, mCurrentWebView);
				this.mViewFlipper.addView(view, parentIndex + 1);
			} else {
				mWebViews.add(mCurrentWebView);
				this.mViewFlipper.addView(view);
			}

			this.mViewFlipper.setDisplayedChild(this.mViewFlipper.indexOfChild(view));
		}
		updateUI();
		mUrlEditText.clearFocus();
		if (navigateToHome) {
			navigateToHome();
		}
	}

	
	private void removeCurrentTab() {
		// Closing the last tab clears its cache, the stored history and the WebView history, then
		// finishes the screen.
		if (mViewFlipper.getChildCount() == 1) {


			try {
				mCurrentWebView.clearCache(true);
				DbAdapter mdbAdapter = new DbAdapter(this);
				mdbAdapter.open();
				mdbAdapter.clearHistory();
				mdbAdapter.close();
				mCurrentWebView.clearHistory();
			} catch (Exception ex) {
				Log.e("Exception while clearing the cache and history in ::", getClass().getSimpleName(), ex);
			}
			finish();
			navigateToHome();
		} else {
			// Both structures lose the same index, so they stay aligned; the flipper then shows
			// the previous tab, wrapping to the last child when the first tab was removed, and
			// mCurrentWebView follows whatever child it shows.
			final int removeIndex = mViewFlipper.getDisplayedChild();
			// The closing tab is paused before it leaves the flipper.
			mCurrentWebView.doOnPause();
			synchronized (mLock) {
				mViewFlipper.removeViewAt(removeIndex);
				mViewFlipper.setDisplayedChild(removeIndex - 1);
				mWebViews.remove(removeIndex);
			}
			mCurrentWebView = mWebViews.get(mViewFlipper.getDisplayedChild());
			updateUI();
			mUrlEditText.clearFocus();
		}
	}

	private void hideKeyboard(boolean delayedHideToolbars) {
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mUrlEditText.getWindowToken(), 0);
	}

	private void startHistoryUpdaterRunnable(String title, String url) {
		
		
		if (!(url == null || url.length() <= 0)) {
			// Each title change writes history on its own thread, so database work stays off the
			// main thread; empty or null urls are not recorded.
			new Thread(new HistoryUpdater(this, title, url)).start();
			
		}
	}

	private void navigateToUrl(String url) {
		// Text that UrlUtils accepts as a url is normalised by checkUrl, anything else becomes a
		// search url; null or empty input does nothing.
		String s;
		mUrlEditText.clearFocus();
		if (!(url == null || url.length() <= 0)) {
			if (UrlUtils.isUrl(url)) {
				s = UrlUtils.checkUrl(url);
			} else {
				s = UrlUtils.getSearchUrl(this, url);
			}
			hideKeyboard(true);
			// "about:start", the default home page value, opens a fixed search start page instead
			// of loading that address.
			if (s.equals("about:start")) {
				mUrlEditText.setText("http://www.google.com/");
				mCurrentWebView.loadUrl("http://www.google.com/");
				updateUI();
			} else {
				mUrlEditText.setText(s);
				mCurrentWebView.loadUrl(s);
				updateUI();
			}

		}
	}
	
	private void navigateToUrl() {
		navigateToUrl(mUrlEditText.getText().toString());
	}
	
	private void navigateToHome() {
		// Uses the GeneralHomePage preference, and "about:start" when none is set.
		navigateToUrl(Controller.getInstance().getPreferences().getString("GeneralHomePage", "about:start"));
	}
	
	private void navigatePrevious() {
		mUrlEditText.clearFocus();
		hideKeyboard(true);
		mCurrentWebView.goBack();
	}
	
	private void navigateNext() {
		mUrlEditText.clearFocus();
		hideKeyboard(true);
		mCurrentWebView.goForward();
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean consumed = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				moveTaskToBack(true);
				break;
			default:
				consumed = super.onKeyLongPress(keyCode, event);
		}
		return consumed;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean consumed = true;
		switch (keyCode) {

			case KeyEvent.KEYCODE_BACK:
				// Back first leaves fullscreen video, then goes back in the tab's history, and
				// only when neither applies moves the task to the background, keeping tabs alive.
				if (mCustomView != null) {
					mChromeClient.onHideCustomView();
				}
				else if (mCurrentWebView.canGoBack()) {
					mCurrentWebView.goBack();
				} else {
					moveTaskToBack(true);
				}
				break;
			default:
				consumed = super.onKeyUp(keyCode, event);
		}
		return consumed;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;
		// Volume keys keep their normal function when the preference is DEFAULT; otherwise they
		// switch tabs, walk history, or for any other value zoom.
		String behaviour = PreferenceManager.getDefaultSharedPreferences(this).getString("GeneralVolumeKeysBehaviour", "DEFAULT");
		if (!behaviour.equals("DEFAULT")) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					// Volume up goes to the next tab, back in history, or zooms out; volume down
					// does the opposite step of each.
					if (behaviour.equals("SWITCH_TABS")) {
						showNextTab(false);
					} else if (behaviour.equals("HISTORY")) {
						mCurrentWebView.goBack();
					} else {
						mCurrentWebView.zoomOut();
					}
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if (behaviour.equals("SWITCH_TABS")) {
						showPreviousTab(false);
					} else if (behaviour.equals("HISTORY")) {
						mCurrentWebView.goForward();
					} else {
						mCurrentWebView.zoomIn();
					}
					break;
				default:
					consumed = super.onKeyDown(keyCode, event);
			}
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	private void clearTitle() {
		setTitle(getResources().getString(R.string.ApplicationName));
	}
	
	private void updateTitle() {
		// A page without a title shows the plain application name.
		final String value = mCurrentWebView.getTitle();
		if (!(value == null || value.length() <= 0)) {
			setTitle(String.format(getResources().getString(R.string.ApplicationNameUrl), value));
		} else {
			clearTitle();
		}
	}

	@SuppressWarnings("deprecation")
	private BitmapDrawable getNormalizedFavicon() {
		// The favicon is redrawn into a square bitmap of the size from getFaviconSize so every
		// icon has the same size in the url field; with no favicon the drawable wraps a null
		// bitmap and is returned unscaled.
		BitmapDrawable favIcon = new BitmapDrawable(getResources(), mCurrentWebView.getFavicon());
		if (mCurrentWebView.getFavicon() != null) {
			int favIconSize = ApplicationUtils.getFaviconSize(this);
			Bitmap bm = Bitmap.createBitmap(favIconSize, favIconSize, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(bm);
			favIcon.setBounds(0, 0, favIconSize, favIconSize);
			favIcon.draw(canvas);
			favIcon = new BitmapDrawable(getResources(), bm);
		}
		return favIcon;
	}
	
	private void updateETProgressBar() {
		// Shows stop while the displayed tab loads and reload otherwise.
		if (mCurrentWebView.isLoading()) {

   			mReloadButton.setVisibility(View.INVISIBLE);
			mStopButton.setVisibility(View.VISIBLE);

		} else {
			mReloadButton.setVisibility(View.VISIBLE);
			mStopButton.setVisibility(View.INVISIBLE);
		}
	}
	
	private void updateFavIcon() {
		// Replaces only the left drawable and keeps the existing right one at index 2.
		mUrlEditText.setCompoundDrawablesWithIntrinsicBounds(getNormalizedFavicon(), null, mUrlEditText.getCompoundDrawables()[2],
				null);
	}
	
	/**
	 * Brings the toolbar in line with mCurrentWebView; call it after every change of the displayed
	 * tab or its page.
	 */
	private void updateUI() {
		mUrlEditText.setText(mCurrentWebView.getUrl());
		mProgressBar.setProgress(mCurrentWebView.getProgress());
		updateETProgressBar();
		updateTitle();
		updateFavIcon();
	}

	
	private void openAddBookmarkDialog() {
		Intent i = new Intent(this, EditBookmarkActivity.class);
		// -1 as bookmark id asks the edit screen for a new bookmark, prefilled with the page's
		// title and url.
		i.putExtra("EXTRA_ID_BOOKMARK_ID", -1L);
		i.putExtra("EXTRA_ID_BOOKMARK_TITLE", mCurrentWebView.getTitle());
		i.putExtra("EXTRA_ID_BOOKMARK_URL", mCurrentWebView.getUrl());
		startActivity(i);
	}

	
	private void openBookmarksHistoryActivity() {
		Intent i = new Intent(this, BookmarksHistoryActivity.class);
		startActivityForResult(i, OPEN_BOOKMARKS_HISTORY_ACTIVITY);
	}

	
	private void openDownloadsList() {
		Intent i = new Intent(this, DownloadsListActivity.class);
		startActivityForResult(i, OPEN_DOWNLOADS_ACTIVITY);
	}

	
	private void openPreferences() {
		Intent preferencesActivity = new Intent(this, PreferencesActivity.class);
		startActivity(preferencesActivity);
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Returning from activation starts the app-block service.
		if(requestCode == ACCOUNT_ACTIVATE)
		{
			new AppBlockHelper().startAppBlockService(getApplicationContext());

		}

		else if (requestCode == OPEN_BOOKMARKS_HISTORY_ACTIVITY) {

			if (intent != null) {
				final Bundle b = intent.getExtras();
				if (b != null) {
					// The bookmarks screen can ask for a new tab; the url is set as the loaded url
					// first, so the reload button uses it.
					final boolean newTab = b.getBoolean("EXTRA_ID_NEW_TAB");
					if (newTab) {
						addTab(false);
					}
					mCurrentWebView.mLoadedUrl = b.getString("EXTRA_ID_URL");
					navigateToUrl(b.getString("EXTRA_ID_URL"));
				}
			}
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		
		
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			mCurrentWebView.zoomIn();
			return super.onDoubleTap(e);
		}

		
	}

	@Override
	protected void onPause() {
		// The session time is counted in whole seconds from the start saved in onResume. Example:
		// start at 1,000,000 ms and pause at 1,025,000 ms gives 25, which is reported; sessions of
		// 10 seconds or less are not.
		mCurrentWebView.doOnPause();
		super.onPause();
		try {
			if (SpUtils.from(this).isEntityLocked("manage_apps") && (getBrowsingStartTime() != -1)) {
				final Calendar c = Calendar.getInstance();
				long TimeSpan = (c.getTimeInMillis() - getBrowsingStartTime()) / 1000;
				if (TimeSpan > 10) {
					RAC = new RemoteAppsControl(this.getApplicationContext());
					RAC.updateBrowsingTime(TimeSpan,this);
					RAC = null;
				}
			}
			// -1 marks that no session is running, so a second pause without a resume reports
			// nothing.
			setBrowsingStartTime(-1L);
		} catch (Exception e) {
			Log.e(TAG, "Exception while reporting the browsing time: ", e);
		}
	}

	/**
	 * The start time is stored through SpUtils, so it lasts beyond this activity object.
	 */
	public long getBrowsingStartTime() {
		return (SpUtils.from(this).getBrowsingStartTime());

	}

	public void setBrowsingStartTime(long Time) {


		SpUtils.from(this).setBrowsingStartTime(Time);
	}

	@Override
	protected void onResume() {
		// The displayed tab resumes first; a session start is only recorded while manage_apps is
		// locked.
		mCurrentWebView.doOnResume();
		super.onResume();
		try {
			if (SpUtils.from(this).isEntityLocked("manage_apps")) {
				final Calendar c = Calendar.getInstance();
				setBrowsingStartTime(c.getTimeInMillis());
			}
		} catch (Exception e) {

		}


		try {

			if (new LoginStateHelper(this).isLogin()) {
		       /*
		            If already logged in, check whether the device admin is enabled and ask the user if needed.
		        */
				mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
				mComponentName = new ComponentName(this, MGDeviceAdmin.class);
				// A logged-in user without an active device admin is asked every time the screen
				// resumes; with it active, the prompt still appears while launch_login is true and
				// no dialog has been handled in this activity.
				if (!mDPM.isAdminActive(mComponentName)) {

					new AlertDialog.Builder(this).setTitle(getString(R.string.DA_Warning_Title)).setMessage(getString(R.string.DA_Warning_Message)).setPositiveButton(getString(R.string.Welcome_Dialog_Yes), positioveButtonClickListener).setNegativeButton(getString(R.string.Welcome_Dialog_NO), null).show();

				}
				else
				{
					if (getAdminFlag()) {
						if (!DAFirstFlag) {
							new AlertDialog.Builder(this).setTitle(getString(R.string.DA_Warning_Title)).setMessage(getString(R.string.DA_Warning_Message)).setPositiveButton(getString(R.string.Welcome_Dialog_Yes), positioveButtonClickListener).setNegativeButton(getString(R.string.Welcome_Dialog_NO), null).show();
						}
					}
				}
			}

		} catch (Exception e)

		{

		}


	}

	
	private void sharePage(String title, String url) {
		// Used by the context menu share item, which passes an empty title; if no app can take the
		// share, nothing happens.
		final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		try {
			startActivity(Intent.createChooser(shareIntent, getString(R.string.Main_ShareChooserTitle)));
		} catch (ActivityNotFoundException e) {
		}
	}

	
	private void showToastOnTabSwitch() {
		// On by default; the tab number shown is 1-based, so the first tab is "1".
		if (Controller.getInstance().getPreferences().getBoolean("GeneralShowToastOnTabSwitch", true)) {
			final String text;
			if (mCurrentWebView.getTitle() != null) {
				text = String.format(getString(R.string.Main_ToastTabSwitchFullMessage),
						(mViewFlipper.getDisplayedChild() + 1), mCurrentWebView.getTitle());
			} else {
				text = String.format(getString(R.string.Main_ToastTabSwitchMessage),
						(mViewFlipper.getDisplayedChild() + 1));
			}
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		}
	}

	private void showPreviousTab(boolean resetToolbarsRunnable) {
		// Only with more than one tab; the ViewFlipper wraps from the first tab to the last, and
		// the old tab pauses while the new one resumes.
		if (mViewFlipper.getChildCount() > 1) {
			mCurrentWebView.doOnPause();
			mViewFlipper.setInAnimation(AnimationManager.getInstance().getInFromLeftAnimation());
			mViewFlipper.setOutAnimation(AnimationManager.getInstance().getOutToRightAnimation());
			mViewFlipper.showPrevious();

			mCurrentWebView = mWebViews.get(mViewFlipper.getDisplayedChild());
			mCurrentWebView.doOnResume();
			showToastOnTabSwitch();
			updateUI();

		}
	}

	/**
	 * Plain snapshot of a tab's title, favicon, url and "Tab n" label for the tab list dialog.
	 */
	class BrowserTab {
		private String _name;
		private Bitmap _img;
		private String _url;
		private String _tab_number;

		public BrowserTab(String name, Bitmap img, String url, String tab_number) {
			_name = name;
			_img = img;
			_url = url;
			_tab_number = tab_number;
		}

		public String getName() {
			return _name;
		}

		public Bitmap getImg() {
			return _img;
		}

		public String getUrl() {
			return _url;
		}

		public String getTabNumber() {
			return _tab_number;
		}
	}


	private void createTabsDialog() {
		// Builds the list from the current tabs each time, so the dialog never shows stale tabs;
		// position i matches mWebViews index i.
		int tabCount = mWebViews.size();
		BrowserTab[] _tabs = new BrowserTab[tabCount];

		for (int i = 0; i < tabCount; i++) {
			_tabs[i] = new BrowserTab(mWebViews.get(i).getTitle(), mWebViews.get(i).getFavicon(), mWebViews.get(i).getUrl(),
					("Tab " + (i + 1)));
		}



		ListAdapter adapter = new TabAdapter(this, _tabs);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// -1 leaves no row preselected; a tap shows that tab and closes the dialog.
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				showSelectedTab(true, which);
				tabSelectDialog.cancel();

			}
		});

		tabSelectDialog = builder.create();


	}

	/*
		Helper for trial users: switches to the subscription tab if one is already open,
		otherwise opens the subscription page in a new tab.
	 */
	private void openSubscriptionTabForTrialUsers() {


		int tabCount = mWebViews.size();

		// With one tab a new subscription tab is always added; with more, an exact url match is
		// switched to instead of opening it twice.
		if (tabCount > 1) {
			for (int i = 0; i < tabCount; i++) {
				if ((mWebViews.get(i).getUrl() != null) && mWebViews.get(i).getUrl().equals("http://subscription.example/")) {
					showSelectedTab(true, i);
					return;
				}
			}
		}
		addTab(false);
		navigateToUrl("http://subscription.example/");
	}


	private void showSelectedTab(boolean resetToolbarsRunnable, int index) {
		// Ignored with a single tab; otherwise index is both the flipper child and the list entry
		// to resume.
		if (mViewFlipper.getChildCount() > 1) {
			mCurrentWebView.doOnPause();
			mViewFlipper.setInAnimation(AnimationManager.getInstance().getInFromLeftAnimation());
			mViewFlipper.setOutAnimation(AnimationManager.getInstance().getOutToRightAnimation());
			mViewFlipper.setDisplayedChild(index);
			mCurrentWebView = mWebViews.get(mViewFlipper.getDisplayedChild());
			mCurrentWebView.doOnResume();
			showToastOnTabSwitch();
			updateUI();
		}
	}

	@SuppressLint("NewApi")
	public void openTabSelectDialog() {

		// A fresh dialog is built on each open and stored in tabSelectDialog so the row click can
		// cancel it.
		createTabsDialog();
		tabSelectDialog.show();
	}

	/**
	 * Mirrors showPreviousTab in the other direction, wrapping from the last tab to the first.
	 */
	private void showNextTab(boolean resetToolbarsRunnable) {
		if (mViewFlipper.getChildCount() > 1) {
			mCurrentWebView.doOnPause();
			mViewFlipper.setInAnimation(AnimationManager.getInstance().getInFromRightAnimation());
			mViewFlipper.setOutAnimation(AnimationManager.getInstance().getOutToLeftAnimation());
			mViewFlipper.showNext();

			mCurrentWebView = mWebViews.get(mViewFlipper.getDisplayedChild());
			mCurrentWebView.doOnResume();
			showToastOnTabSwitch();
			updateUI();

		}
	}

	/**
	 * Row adapter for the tab dialog; a row view is inflated once with a ViewHolder in its tag,
	 * and reused rows only get new values.
	 */
	static class TabAdapter extends ArrayAdapter {
		private static final int RESOURCE = R.layout.tab_row_layout;
		private LayoutInflater inflater;

		public TabAdapter(Context context, BrowserTab[] objects) {
			super(context, RESOURCE, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			if (convertView == null) {
				convertView = inflater.inflate(RESOURCE, null);
				holder = new ViewHolder();
				holder.titleTxVw = (TextView) convertView.findViewById(R.id.tabs_title);
				holder.urlTxVw = (TextView) convertView.findViewById(R.id.tabs_url);
				holder.faviconImVw = (ImageView) convertView.findViewById(R.id.tabs_favicon);
				holder.tabTxVw = (TextView) convertView.findViewById(R.id.tabs_id);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			BrowserTab tab = (BrowserTab) getItem(position);

			if (tab == null) {
				Log.e(TAG, "Invalid tab for position: " + position);
			} else {
				holder.titleTxVw.setText(tab.getName());
				holder.urlTxVw.setText(tab.getUrl());
				holder.tabTxVw.setText(tab.getTabNumber());
				holder.faviconImVw.setImageBitmap(tab.getImg());
			}
			return convertView;
		}

		static class ViewHolder {

			TextView titleTxVw;
			TextView urlTxVw;
			ImageView faviconImVw;
			TextView tabTxVw;
		}
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		hideKeyboard(false);
		
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * True when the url contains any whitelisted entry as a substring; the loop stops at the first
	 * match, and a null url is never whitelisted.
	 */
	private boolean checkInAdBlockWhiteList(String url) {
		boolean bRet = false;
		if (url != null) {
			Iterator<String> iter = Controller.getInstance().getAdBlockWhiteList(this).iterator();
			while (iter.hasNext() && !bRet) {
				final String whiteListUrl = iter.next();
				bRet = url.contains(whiteListUrl);
			}
		}
		return bRet;
	}

	@SuppressLint("NewApi")
	@Override
	public void onWebEvent(String event, Object data) {

		// On page finish the toolbar is refreshed and ad sweeping runs unless disabled (it is on
		// by default) or the page is whitelisted; the page's icon is kept in the icon database
		// either way.
		if (event.equals("EVT_WEB_ON_PAGE_FINISHED")) {
			updateUI();
			if (Controller.getInstance().getPreferences().getBoolean("AdBlockerEnable", true)
					&& !checkInAdBlockWhiteList(mCurrentWebView.getUrl())) {
				mCurrentWebView.loadAdSweep();

			} 
			
				WebIconDatabase.getInstance().retainIconForPageUrl(mCurrentWebView.getUrl());
		} else if (event.equals("EVT_WEB_ON_PAGE_STARTED")) {
			// The event data is the starting url, shown at once before any title arrives.
			mUrlEditText.setText((CharSequence) data);
			updateETProgressBar();
		} else if (event.equals("EVT_WEB_ON_URL_LOADING")) {
			
		} else if (event.equals("EVT_VND_URL")) {
			// Addresses for other apps are handed to the system; when no app accepts them a dialog
			// shows the address and the error.
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse((String) data));
				startActivity(i);
			} catch (Exception e) {
				new AlertDialog.Builder(MPCBrowserMain.this)
						.setTitle(R.string.Main_VndErrorTitle)
						.setMessage(
								String.format(getString(R.string.Main_VndErrorMessage) + " : " + e.getLocalizedMessage(),
										(String) data))
						.setPositiveButton(android.R.string.ok,
								new AlertDialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// do nothing
									}
								}).setCancelable(true).create().show();
			}
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		// Items without an intent, and unknown ids, go to the base class.
		if (item != null && item.getIntent() != null) {

			final Bundle b = item.getIntent().getExtras();
			switch (item.getItemId()) {
				case CONTEXT_MENU_OPEN:
					if (b != null) {
						navigateToUrl(b.getString("EXTRA_ID_URL"));

					}
					break;
				case CONTEXT_MENU_OPEN_IN_NEW_TAB:
					if (b != null) {
						addTab(false, mViewFlipper.getDisplayedChild());
						navigateToUrl(b.getString("EXTRA_ID_URL"));
					}
					break;
				case CONTEXT_MENU_DOWNLOAD:
					if (b != null) {
						doDownloadStart(b.getString("EXTRA_ID_URL"));
					}
					break;
				case CONTEXT_MENU_COPY:
				// Copying a page link and copying the url field share one handler, differing only
				// in the menu that offers them.
				case CONTEXT_MENU_COPY_URL:
					if (b != null) {
						ApplicationUtils.copyTextToClipboard(this, b.getString("EXTRA_ID_URL"),
								getString(R.string.Commons_UrlCopyToastMessage));
					}
					break;
				case CONTEXT_MENU_SEND_MAIL:
					startActivity(item.getIntent());
					break;
				case CONTEXT_MENU_SHARE:
					if (b != null) {
						sharePage("", b.getString("EXTRA_ID_URL"));
					}
					break;
				// Cut copies the field text, then empties the field.
				case CONTEXT_MENU_CUT:
					if (b != null) {
						ApplicationUtils.copyTextToClipboard(this, b.getString("EXTRA_ID_URL"),
								getString(R.string.Commons_TextCopyToastMessage));
						mUrlEditText.setText("");
					}
					break;
				case CONTEXT_MENU_PASTE:
					// Paste replaces the whole field with the clipboard text instead of inserting
					// at the cursor.
					mUrlEditText.setText(ApplicationUtils.pasteTextfromClipboard(this));
					break;
				case CONTEXT_MENU_SelectAll:
					if (b != null) {
						mUrlEditText.selectAll();
					}
					break;
				default:
					ret = super.onContextItemSelected(item);
			}
		} else {
			ret = super.onContextItemSelected(item);
		}
		return ret;
	}

	@Override
	public void onDownloadEvent(String event, Object data) {
		// A finished download without an error message counts as success; otherwise the message is
		// shown in the toast.
		if (event.equals("EVT_DOWNLOAD_ON_FINISHED")) {
			final DownloadItem item = (DownloadItem) data;
			if (item.getErrorMessage() == null) {
				Toast.makeText(this, getString(R.string.Main_DownloadFinishedMsg), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, getString(R.string.Main_DownloadErrorMsg, item.getErrorMessage()),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}

/*
 * Robolectric tests that drive MPCBrowserMain end to end. Each test builds the activity from an
 * intent and drains the main looper. It then acts through menus, keys, dialogs, WebView client
 * callbacks and activity results, and checks tabs, loaded URLs, toasts, started intents and
 * database rows. The static helpers here are also imported by BrowserRulesTest. The dialog and
 * toast helpers read the most recent one that Robolectric recorded, so each check has to follow
 * the action that produced it.
 */
package com.np.comvigo.browser;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.np.comvigo.R;
import com.np.comvigo.TestSupport;
import com.np.comvigo.controllers.Controller;
import com.np.comvigo.model.DbAdapter;
import com.np.comvigo.model.DownloadItem;
import com.np.comvigo.pc.ui.PCLoginActivity;
import com.np.comvigo.pc.ui.PCRegisterActivity;
import com.np.comvigo.ui.activities.BookmarksHistoryActivity;
import com.np.comvigo.ui.activities.DownloadsListActivity;
import com.np.comvigo.ui.activities.EditBookmarkActivity;
import com.np.comvigo.ui.activities.MPCBrowserMain;
import com.np.comvigo.ui.activities.preferences.PreferencesActivity;
import com.np.comvigo.ui.components.MPCWebView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest {

	/**
	 * setup() takes the activity through create, start, resume and visible; idle() then runs
	 * posted work such as the first page load, so callers see the settled state.
	 */
	static MPCBrowserMain start(Intent i) {
		MPCBrowserMain m = Robolectric.buildActivity(MPCBrowserMain.class, i).setup().get();
		idle();
		return m;
	}

	static MPCBrowserMain start() {
		// Passing a null intent gives a plain start, which loads the home page.
		return start(null);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ViewFlipper flipper(Activity m) {
		return (ViewFlipper) m.findViewById(R.id.ViewFlipper);
	}

	static MPCWebView web(Activity m) {
		// Each ViewFlipper child is one tab's layout, and the WebView is looked up inside the
		// child now shown, so this follows tab switches.
		return (MPCWebView) flipper(m).getCurrentView().findViewById(R.id.webview);
	}

	static String loaded(Activity m) {
		// getLastLoadedUrl is the URL last passed to loadUrl, not a page that finished loading.
		return shadowOf(web(m)).getLastLoadedUrl();
	}

	static void menu(Activity m, int id) {
		// Calls the activity's menu handler directly with a fake item that carries only the id; no
		// menu is inflated.
		m.onOptionsItemSelected(new RoboMenuItem(id));
	}

	static SharedPreferences prefs() {
		// These are the default preferences the browser reads, so values committed before start()
		// shape the new activity.
		return PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(int button) {
		// Clicks a button of the latest AlertDialog, then idles so that work posted by the click
		// is done before the next check.
		dialog().getButton(button).performClick();
		idle();
	}

	static Intent next(Activity a, Class<?> expected) {
		// getNextStartedActivity removes the intent from Robolectric's queue, so each call sees
		// the next one. If no activity was started it returns null, and the getComponent call then
		// throws.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static int count(Cursor c) {
		// Closes the cursor after counting, so the same cursor cannot be reused.
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void startShowsHomeTabAndWelcomeDialog() {
		// A fresh start opens a single tab on the default home page and shows the parental control
		// dialog.
		MPCBrowserMain m = start();
		assertEquals(1, flipper(m).getChildCount());
		assertEquals("http://www.google.com/", loaded(m));
		assertEquals("Parental control", shadowOf(dialog()).getTitle());
		click(BUTTON_POSITIVE);
		assertEquals("StartUp", next(m, PCLoginActivity.class).getStringExtra("Action"));

		prefs().edit().putString("GeneralHomePage", "home.example").commit();
		m = start();
		assertEquals("http://home.example", loaded(m));
		// The dialog appears again on the second start, and the negative button leads to
		// registration instead of login.
		click(BUTTON_NEGATIVE);
		next(m, PCRegisterActivity.class);
	}

	@Test
	public void addressBarLoadsAddressOrSearches() {
		// The search template comes from this preference; the encoded search terms take the place
		// of %s.
		prefs().edit().putString("GeneralSearchUrl", "http://search.example/?q=%s").commit();
		MPCBrowserMain m = start();
		TextView bar = (TextView) m.findViewById(R.id.UrlText);
		bar.setText("www.example.org");
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("http://www.example.org", loaded(m));
		// Text containing a space is not an address, so it is searched instead. Space becomes %20
		// and & becomes %26, and the bar then shows the search URL.
		bar.setText("tom & jerry");
		m.findViewById(R.id.GoBtn).performClick();
		assertEquals("http://search.example/?q=tom%20%26%20jerry", loaded(m));
		assertEquals("http://search.example/?q=tom%20%26%20jerry", bar.getText().toString());
	}

	@Test
	public void tabsNewListPopupVolumeKeysToastAndClose() {
		// With SWITCH_TABS, the volume keys move between tabs below.
		prefs().edit().putString("GeneralVolumeKeysBehaviour", "SWITCH_TABS").commit();
		MPCBrowserMain m = start();
		ViewFlipper f = flipper(m);
		// A new tab is added and shown, so the displayed index moves from 0 to 1.
		menu(m, R.id.NewTab);
		assertEquals(2, f.getChildCount());
		assertEquals(1, f.getDisplayedChild());

		menu(m, R.id.ShowTabs);
		ListView list = dialog().getListView();
		assertEquals(2, list.getAdapter().getCount());
		// Rows are labelled "Tab" with a 1-based number, so adapter position 1 reads Tab 2.
		TextView row = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tabs_id);
		assertEquals("Tab 2", row.getText().toString());
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(0, f.getDisplayedChild());
		// Choosing a tab from the list shows a toast with its number and its address.
		assertEquals("Tab 1: http://www.google.com/", toast());

		MPCWebView opener = web(m);
		// WebView passes a request for a new window to onCreateWindow through a WebViewTransport
		// in the message. The handler must return true and put the new tab's WebView into the
		// transport.
		WebView.WebViewTransport t = opener.new WebViewTransport();
		Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, t);
		assertTrue(shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true, msg));
		// The opener is at index 0, and the popup is shown at index 1 out of 3, so it was inserted
		// directly after the opener rather than appended.
		assertEquals(3, f.getChildCount());
		assertEquals(1, f.getDisplayedChild());
		assertSame(web(m), t.getWebView());

		// Volume up moves to the next tab (1 to 2) and volume down to the previous one (2 to 1).
		m.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(2, f.getDisplayedChild());
		m.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(1, f.getDisplayedChild());
		assertEquals("Tab 2", toast());
		// The toast preference is read at each switch, not only at start, because the activity is
		// not rebuilt after the change.
		prefs().edit().putBoolean("GeneralShowToastOnTabSwitch", false).commit();
		int toasts = ShadowToast.shownToastCount();
		m.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(2, f.getDisplayedChild());
		assertEquals(toasts, ShadowToast.shownToastCount());

		// A history row is written first, so the final count can show that closing the last tab
		// cleared the history.
		DbAdapter db = new DbAdapter(m).open();
		db.updateHistory("t", "http://h.example/");
		// From three tabs, two closes leave one. A third close on the last tab finishes the
		// activity rather than leaving no tabs.
		menu(m, R.id.CloseTab);
		menu(m, R.id.CloseTab);
		assertEquals(1, f.getChildCount());
		assertFalse(m.isFinishing());
		menu(m, R.id.CloseTab);
		assertTrue(m.isFinishing());
		assertEquals(0, count(db.getHistory()));
		db.close();
	}

	@Test
	public void bookmarksAndHistory() {
		// The data URL of a VIEW intent is loaded into the first tab in place of the home page.
		MPCBrowserMain m = start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://bm.example/page")));
		assertEquals("http://bm.example/page", loaded(m));
		// The bookmark editor opens with the current URL in both the title field and the URL
		// field.
		menu(m, R.id.AddtoBookmark);
		Intent i = next(m, EditBookmarkActivity.class);
		EditBookmarkActivity e = Robolectric.buildActivity(EditBookmarkActivity.class, i).setup().get();
		assertEquals("http://bm.example/page", ((EditText) e.findViewById(R.id.EditBookmarkTitle)).getText().toString());
		assertEquals("http://bm.example/page", ((EditText) e.findViewById(R.id.EditBookmarkUrl)).getText().toString());
		// OK saves the bookmark and closes the editor; the saved row is read back below.
		e.findViewById(R.id.EditBookmarkOkBtn).performClick();
		assertTrue(e.isFinishing());

		// A received title sets the window title to "Browser - " plus the title, and records the
		// visit in history off the main thread, so waitFor polls until the row appears.
		shadowOf(web(m)).getWebChromeClient().onReceivedTitle(web(m), "Page T");
		assertEquals("Browser - Page T", m.getTitle().toString());
		DbAdapter db = new DbAdapter(m).open();
		TestSupport.waitFor(() -> count(db.getHistory()) == 1);
		Cursor c = db.getHistory();
		c.moveToFirst();
		// In both the history query and the bookmarks query, column 1 holds the title and column 2
		// the URL.
		assertEquals("Page T", c.getString(1));
		assertEquals("http://bm.example/page", c.getString(2));
		c.close();
		c = db.getBookmarks();
		c.moveToFirst();
		assertEquals("http://bm.example/page", c.getString(1));
		assertEquals("http://bm.example/page", c.getString(2));
		c.close();
		db.close();

		// With two tabs open, the results below show whether a chosen URL reuses the current tab
		// or opens a new one.
		menu(m, R.id.NewTab);
		menu(m, R.id.Bookmarks);
		IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(BookmarksHistoryActivity.class.getName(), r.intent.getComponent().getClassName());
		BookmarksHistoryActivity b = Robolectric.buildActivity(BookmarksHistoryActivity.class, r.intent).setup().get();
		assertEquals(4, b.getListView().getAdapter().getCount());
		// Clicking row 1 sets the result intent, which is fed back to the browser as if the list
		// had returned.
		shadowOf(b.getListView()).performItemClick(1);
		shadowOf(m).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(b).getResultIntent());
		// Without the new-tab extra, the URL loads in the current tab and the tab count stays at
		// 2.
		assertEquals(2, flipper(m).getChildCount());
		assertEquals("http://bm.example/page", loaded(m));

		// With EXTRA_ID_NEW_TAB set to true, the result opens a third tab for its URL.
		shadowOf(m).receiveResult(r.intent, Activity.RESULT_OK,
				new Intent().putExtra("EXTRA_ID_URL", "http://h.example/").putExtra("EXTRA_ID_NEW_TAB", true));
		assertEquals(3, flipper(m).getChildCount());
		assertEquals("http://h.example/", loaded(m));
	}

	@Test
	public void downloadsSavedListedAndReported() throws Exception {
		// External storage is marked as mounted so that downloads can be written to the public
		// Downloads directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port. Any path gets a 4-byte body, except paths
		// containing "missing", which get a 404.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			boolean ok = !x.getRequestURI().getPath().contains("missing");
			// A length of -1 tells HttpServer that no body follows.
			x.sendResponseHeaders(ok ? 200 : 404, ok ? 4 : -1);
			if (ok) {
				x.getResponseBody().write("data".getBytes());
			}
			x.close();
		});
		s.start();
		try {
			String base = "http://127.0.0.1:" + s.getAddress().getPort() + "/f/";
			MPCBrowserMain m = start();
			DownloadListener dl = shadowOf(web(m)).getDownloadListener();
			List<DownloadItem> items = Controller.getInstance().getDownloadList();
			int n = items.size();
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

			// With no Content-Disposition header, the file takes its name from the URL's last path
			// segment.
			dl.onDownloadStart(base + "a.txt", "ua", null, "text/plain", 4);
			assertEquals("Download started", toast());
			TestSupport.waitFor(() -> "Download finished".equals(toast()));
			assertEquals("data", Files.readString(new File(dir, "a.txt").toPath()));

			ShadowToast.reset();
			// A quoted filename in an attachment header overrides the URL, so a query URL is saved
			// as c.txt.
			dl.onDownloadStart(base + "get?id=7", "ua", "attachment; filename=\"c.txt\"", "text/plain", 4);
			TestSupport.waitFor(() -> "Download finished".equals(toast()));
			assertEquals("data", Files.readString(new File(dir, "c.txt").toPath()));

			ShadowToast.reset();
			// An inline header carries no filename, so the name falls back to the URL's d.txt.
			dl.onDownloadStart(base + "d.txt", "ua", "inline", "text/plain", 4);
			TestSupport.waitFor(() -> "Download finished".equals(toast()));
			assertEquals("data", Files.readString(new File(dir, "d.txt").toPath()));

			// An error status is reported in a toast with its HTTP code, and the failed item still
			// stays in the list, so four starts add four items.
			dl.onDownloadStart(base + "missing", "ua", "", "text/plain", 0);
			TestSupport.waitFor(() -> "Download failed: HTTP 404".equals(toast()));
			assertEquals(n + 4, items.size());

			menu(m, R.id.Downloads);
			Intent i = shadowOf(m).getNextStartedActivityForResult().intent;
			assertEquals(DownloadsListActivity.class.getName(), i.getComponent().getClassName());
			DownloadsListActivity d = Robolectric.buildActivity(DownloadsListActivity.class, i).setup().get();
			ListView list = d.getListView();
			assertEquals(items.size(), list.getAdapter().getCount());
			// Position n + 1 is the second download started here, the one named c.txt, so the list
			// keeps start order.
			TextView name = (TextView) list.getAdapter().getView(n + 1, null, list).findViewById(R.id.DownloadRowFileName);
			assertEquals("c.txt", name.getText().toString());
		} finally {
			// Stops the server even when an assertion fails, freeing its port.
			s.stop(0);
		}
	}

	@Test
	public void settingsAppliedToTabsAndParentalEntries() {
		MPCBrowserMain m = start();
		MPCWebView w = web(m);
		// Images load automatically before any setting is changed.
		assertTrue(w.getSettings().getLoadsImagesAutomatically());
		menu(m, R.id.Settings);
		ActivityController<PreferencesActivity> pc = Robolectric.buildActivity(PreferencesActivity.class,
				next(m, PreferencesActivity.class)).setup();
		PreferencesActivity p = pc.get();
		for (String k : new String[] { "ParentalControlOnOff", "ManageAppsRAC", "UpdateAppstoServerRAC" }) {
			// performClick needs the screen the preference belongs to. Each parental control key
			// comes back as the Action extra of PCLoginActivity.
			p.findPreference(k).performClick(p.getPreferenceScreen());
			assertEquals(k, next(p, PCLoginActivity.class).getStringExtra("Action"));
		}
		// The click turns the stored setting off, but the open tab keeps loading images until the
		// settings screen pauses.
		p.findPreference("BrowserEnableImages").performClick(p.getPreferenceScreen());
		assertTrue(w.getSettings().getLoadsImagesAutomatically());
		pc.pause();
		assertFalse(w.getSettings().getLoadsImagesAutomatically());
	}

	/**
	 * Sets what the WebView reports as the touched content, then lets it fill a
	 * ContextMenuBuilder, as a long press on that kind of content would.
	 */
	static ContextMenu contextMenu(MPCBrowserMain m, int type, String extra) {
		MPCWebView w = web(m);
		shadowOf(w).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(type, extra));
		ContextMenuBuilder menu = new ContextMenuBuilder(m);
		w.createContextMenu(menu);
		return menu;
	}

	/** Long-press menu of the view, as the window builds it, and the user's choice in it. */
	static void choose(MPCBrowserMain m, android.view.View v, int id) {
		// Unlike contextMenu, this goes through the window, which keeps the menu so that
		// performContextMenuIdentifierAction can pick an item by id.
		assertTrue(v.showContextMenu());
		assertTrue(m.getWindow().performContextMenuIdentifierAction(id, 0));
		idle();
	}

	static String clip() {
		ClipboardManager cm = (ClipboardManager) TestSupport.app().getSystemService(Context.CLIPBOARD_SERVICE);
		// Reads the first item of the primary clip; it throws if nothing was ever copied.
		return cm.getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void pageActionsShareContextMenusAndJsDialogs() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MPCBrowserMain m = start();
		// Share starts a chooser, so the ACTION_SEND intent is read from the chooser's
		// EXTRA_INTENT.
		menu(m, R.id.Share);
		Intent send = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("http://www.google.com/:http://www.google.com/", send.getStringExtra(Intent.EXTRA_TEXT));

		String link = "http://link.example/";
		ContextMenu cm = contextMenu(m, WebView.HitTestResult.SRC_ANCHOR_TYPE, link);
		// A link gives five items. The ids chosen below load the link here, open it in a new tab,
		// copy it, share it and download it.
		assertEquals(5, cm.size());
		m.onContextItemSelected(cm.findItem(11));
		assertEquals(link, loaded(m));
		m.onContextItemSelected(cm.findItem(12));
		assertEquals(2, flipper(m).getChildCount());
		assertEquals(link, loaded(m));
		m.onContextItemSelected(cm.findItem(14));
		assertEquals(link, clip());
		assertEquals("Address copied", toast());
		m.onContextItemSelected(cm.findItem(16));
		send = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
		List<DownloadItem> items = Controller.getInstance().getDownloadList();
		m.onContextItemSelected(cm.findItem(13));
		// The download is appended to the shared Controller list, so the list's last entry holds
		// the link.
		assertEquals(link, items.get(items.size() - 1).getUrl());

		// For an image, item 11 loads the image's own address.
		cm = contextMenu(m, WebView.HitTestResult.IMAGE_TYPE, "http://img.example/a.png");
		m.onContextItemSelected(cm.findItem(11));
		assertEquals("http://img.example/a.png", loaded(m));
		cm = contextMenu(m, WebView.HitTestResult.EMAIL_TYPE, "kid@mail.example");
		m.onContextItemSelected(cm.findItem(14));
		assertEquals("kid@mail.example", clip());
		// The mailto: intent is only started when the item is chosen through the window's menu, so
		// choose is used here instead of onContextItemSelected.
		choose(m, web(m), 15);
		assertEquals(Uri.parse("mailto:kid@mail.example"), shadowOf(m).getNextStartedActivity().getData());

		TextView bar = (TextView) m.findViewById(R.id.UrlText);
		bar.setText("typed.example");
		// The address bar builds its own context menu, with ids 17 to 19 acting on its text.
		cm = new ContextMenuBuilder(m);
		bar.createContextMenu(cm);
		// Copy puts the bar text on the clipboard, clear empties the bar, and paste restores it
		// from the clipboard, so the bar ends with typed.example again.
		choose(m, bar, 18);
		assertEquals("typed.example", clip());
		m.onContextItemSelected(cm.findItem(17));
		assertEquals("", bar.getText().toString());
		m.onContextItemSelected(cm.findItem(19));
		assertEquals("typed.example", bar.getText().toString());

		WebChromeClient cc = shadowOf(web(m)).getWebChromeClient();
		List<String> got = new ArrayList<>();
		// Each completed result is recorded as "confirmed:prompt text", so an alert's OK shows up
		// as true:null.
		JsResult.ResultReceiver rr = x -> got.add(x.getResult() + ":" + ((JsPromptResult) x).getStringResult());
		// Returning true means the browser shows its own dialog in place of the WebView default.
		assertTrue(cc.onJsAlert(web(m), link, "Hello", new JsPromptResult(rr)));
		assertEquals("Hello", shadowOf(dialog()).getMessage());
		click(BUTTON_POSITIVE);
		JsPromptResult no = new JsPromptResult(rr);
		assertTrue(cc.onJsConfirm(web(m), link, "Sure?", no));
		click(BUTTON_NEGATIVE);
		// No cancels the confirm. got ends with only the alert and the prompt entries, so neither
		// cancelled confirm appears in it.
		assertTrue(shadowOf(no).wasCancelled());
		JsPromptResult back = new JsPromptResult(rr);
		assertTrue(cc.onJsConfirm(web(m), link, "Sure?", back));
		// Back on the confirm dialog cancels it just as No does.
		dialog().onBackPressed();
		idle();
		assertTrue(shadowOf(back).wasCancelled());
		assertTrue(cc.onJsPrompt(web(m), link, "Name?", "def", new JsPromptResult(rr)));
		// The prompt's input starts with the default value, and the text in it when OK is pressed
		// becomes the prompt's result.
		EditText in = (EditText) dialog().findViewById(R.id.JavaScriptPromptInput);
		assertEquals("def", in.getText().toString());
		in.setText("Ann");
		click(BUTTON_POSITIVE);
		assertEquals(List.of("true:null", "true:Ann"), got);
		// Once the prompt is answered, the latest dialog is no longer showing.
		assertFalse(dialog().isShowing());

		android.view.View video = new android.view.View(m);
		// Showing a custom view hides the action bar. Hiding the view brings the bar back and
		// calls the callback that was passed in, which records "hidden".
		cc.onShowCustomView(video, () -> got.add("hidden"));
		assertFalse(m.getSupportActionBar().isShowing());
		cc.onHideCustomView();
		idle();
		assertTrue(m.getSupportActionBar().isShowing());
		assertEquals("hidden", got.get(got.size() - 1));
	}
}

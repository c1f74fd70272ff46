/*
 * Robolectric tests of the rules that MPCBrowserMain and UrlUtils apply, reusing the static
 * helpers of BrowserJobsTest. They cover which text counts as an address, how download names come
 * from Content-Disposition, and how search URLs are rewritten on page finish while signed in. They
 * also cover which tab is shown after a close and how link schemes are routed.
 */
package com.np.comvigo.browser;

import static com.np.comvigo.browser.BrowserJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebViewClient;

import com.np.comvigo.R;
import com.np.comvigo.controllers.Controller;
import com.np.comvigo.model.DownloadItem;
import com.np.comvigo.pc.clientserver.LoginStateHelper;
import com.np.comvigo.ui.activities.MPCBrowserMain;
import com.np.comvigo.ui.components.MPCWebView;
import com.np.comvigo.utils.UrlUtils;

import java.net.URL;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserRulesTest {

	@Test
	public void urlIsAddressAndGetsScheme() {
		// about: addresses and dotted host names count as addresses; text containing a space does
		// not.
		assertTrue(UrlUtils.isUrl("about:blank"));
		assertTrue(UrlUtils.isUrl("about:start"));
		assertTrue(UrlUtils.isUrl("kids.example"));
		assertFalse(UrlUtils.isUrl("funny cats"));
		assertEquals("http://kids.example/a", UrlUtils.checkUrl("kids.example/a"));
		assertEquals("https://kids.example/", UrlUtils.checkUrl("https://kids.example/"));
		assertEquals("http://kids.example/", UrlUtils.checkUrl("http://kids.example/"));
		assertEquals("about:blank", UrlUtils.checkUrl("about:blank"));
		assertEquals("about:start", UrlUtils.checkUrl("about:start"));
	}

	@Test
	public void downloadFileNameFromContentDisposition() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		List<DownloadItem> items = Controller.getInstance().getDownloadList();
		// Each pair is a header and the expected name. Percent escapes are decoded as UTF-8, the
		// filename* form is read too, and path parts are dropped, including %5C backslashes, so
		// only the last segment remains. A bare ".." becomes "__".
		String[][] cases = {
				{ "attachment; filename=\"a%20b.pdf\"; size=3", "a b.pdf" },
				{ "attachment; filename=UTF-8''r%C3%A9sum%C3%A9.pdf", "r\u00e9sum\u00e9.pdf" },
				{ "attachment; filename*=UTF-8''report.pdf", "report.pdf" },
				{ "attachment; filename=\"../../x.apk\"", "x.apk" },
				{ "attachment; filename=..%5C..%5Cy.apk", "y.apk" },
				{ "attachment; filename=\"..\"", "__" } };
		for (String[] c : cases) {
			// openConnection does not connect by itself. The checks read only the item that
			// doDownloadStart appends and the URL stored with it.
			MPCBrowserMain.doDownloadStart(new URL("http://127.0.0.1:1/dl?id=1").openConnection(), c[0]);
			DownloadItem item = items.get(items.size() - 1);
			assertEquals(c[0], c[1], item.getFileName());
			assertEquals("http://127.0.0.1:1/dl?id=1", item.getUrl());
		}
	}

	@Test
	public void safeSearchAddedOnPageFinishWhileSignedIn() {
		MPCBrowserMain m = start();
		MPCWebView w = web(m);
		WebViewClient c = shadowOf(w).getWebViewClient();
		// While signed out, a finished search page is left alone, and mLoadedUrl still holds the
		// home page.
		c.onPageFinished(w, "http://www.bing.com/search?q=x");
		assertEquals("http://www.google.com/", w.mLoadedUrl);

		// Once signed in, a search URL without its filter parameter is reloaded with &adlt=strict
		// or &safe=active appended, depending on the search site.
		new LoginStateHelper(m).setLoginState(true);
		c.onPageFinished(w, "http://www.bing.com/search?q=x");
		assertEquals("http://www.bing.com/search?q=x&adlt=strict", w.mLoadedUrl);
		c.onPageFinished(w, "http://www.google.com/search?hl=en&q=x");
		assertEquals("http://www.google.com/search?hl=en&q=x&safe=active", w.mLoadedUrl);
		// A page that is not a search clears the loading state. A URL that already carries the
		// parameter is not reloaded, so mLoadedUrl keeps the last rewrite.
		w.notifyPageStarted();
		c.onPageFinished(w, "http://plain.example/page?q=x");
		assertFalse(w.isLoading());
		c.onPageFinished(w, "http://www.bing.com/search?q=y&adlt=strict");
		assertEquals("http://www.google.com/search?hl=en&q=x&safe=active", w.mLoadedUrl);
	}

	@Test
	public void closingTabShowsWrappedOrPreviousTab() {
		// Covers closing the first tab and closing a middle one, to show which neighbour is
		// displayed after each.
		MPCBrowserMain m = start();
		menu(m, R.id.NewTab);
		menu(m, R.id.NewTab);
		MPCWebView w2 = web(m);
		m.openTabSelectDialog();
		shadowOf(dialog()).clickOnItem(0);
		// Closing the first of three tabs shows the last one, w2, as a wrap from before index 0
		// would.
		menu(m, R.id.CloseTab);
		assertSame(w2, web(m));
		assertEquals(2, flipper(m).getChildCount());

		menu(m, R.id.NewTab);
		m.openTabSelectDialog();
		shadowOf(dialog()).clickOnItem(0);
		MPCWebView first = web(m);
		m.openTabSelectDialog();
		shadowOf(dialog()).clickOnItem(1);
		// Closing the middle tab at index 1 shows the tab before it, at index 0.
		menu(m, R.id.CloseTab);
		assertSame(first, web(m));
		assertEquals(0, flipper(m).getDisplayedChild());
	}

	@Test
	public void linkSchemesInShouldOverrideUrlLoading() {
		prefs().edit().putString("GeneralSearchUrl", "http://s.example/?q=%s").commit();
		MPCBrowserMain m = start();
		MPCWebView w = web(m);
		WebViewClient c = shadowOf(w).getWebViewClient();

		// A tel: link opens the dialer with the same URI instead of loading it.
		assertTrue(c.shouldOverrideUrlLoading(w, "tel:5551234"));
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		assertEquals(Uri.parse("tel:5551234"), i.getData());

		// An unknown scheme is handed to the system as ACTION_VIEW; that start is posted, which is
		// why idle() must run before reading it.
		assertTrue(c.shouldOverrideUrlLoading(w, "vnd.example:item"));
		idle();
		i = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.parse("vnd.example:item"), i.getData());

		// A market: link is sent back to MPCBrowserMain itself as an explicit intent carrying the
		// same data.
		assertTrue(c.shouldOverrideUrlLoading(w, "market://details?id=a.game"));
		i = shadowOf(m).getNextStartedActivity();
		assertEquals(MPCBrowserMain.class.getName(), i.getComponent().getClassName());
		assertEquals(Uri.parse("market://details?id=a.game"), i.getData());

		// mailto: is reported as handled while the tab keeps the home page.
		assertTrue(c.shouldOverrideUrlLoading(w, "mailto:kid@mail.example"));
		assertEquals("http://www.google.com/", loaded(m));
		// action:search fills the search template from the preference with the q value.
		assertTrue(c.shouldOverrideUrlLoading(w, "action:search?q=cats"));
		assertEquals("http://s.example/?q=cats", loaded(m));
		// A plain http link is loaded by the browser itself and still reported as handled.
		assertTrue(c.shouldOverrideUrlLoading(w, "http://plain.example/"));
		assertEquals("http://plain.example/", loaded(m));
		// about:blank returns false, leaving the WebView to load it.
		assertFalse(c.shouldOverrideUrlLoading(w, "about:blank"));
	}
}

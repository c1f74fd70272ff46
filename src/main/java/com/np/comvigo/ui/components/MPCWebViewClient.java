/*
 * Serves as the WebViewClient of MPCWebView and steers its navigation and page events.
 * shouldOverrideUrlLoading sends special links (vnd., action:search, email, tel, maps, market) to
 * events or to MPCWebView's activity launchers, and loads every other non-blank URL itself.
 * onPageFinished adds filter parameters to search-engine URLs through getSafeString and reloads
 * the result. onLoadResource asks MPCWebView to recheck some Google and mobile YouTube queries.
 * The start and finish callbacks update MPCWebView's loading state and fire web events through
 * EventController. Every cast assumes the view is an MPCWebView.
 */
package com.np.comvigo.ui.components;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.np.comvigo.controllers.Controller;
import com.np.comvigo.events.EventController;
import com.np.comvigo.pc.clientserver.LoginStateHelper;
import com.np.comvigo.utils.Constants;
import com.np.comvigo.utils.UrlUtils;

/**
 * MPCWebViewClient will handle/manage request coming from web view
 */
public class MPCWebViewClient extends WebViewClient {

	// LoingStateHelper objct
	private LoginStateHelper mLoginStateHelper;

	/**
	 * Constructor
	 * 
	 * @param loginStateHelper
	 */
	public MPCWebViewClient(LoginStateHelper loginStateHelper) {
		// MPCWebView passes in its own helper, so both classes read the same login state.
		mLoginStateHelper = loginStateHelper;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		try {

			// The view's tag holds the last finished URL. When about:blank finishes and a tag
			// exists, that URL is loaded again instead of being recorded.
			if ("about:blank".equals(url) && view.getTag() != null) {
				view.loadUrl(view.getTag().toString());
			} else {
				view.setTag(url);
			}

			// getSafeString returns the literal "" on any exception, and this check skips it, so a
			// failed parse neither reloads nor notifies.
			String filteredUrl = getSafeString(url);
			if (filteredUrl != null && filteredUrl != "") {
				if ((mLoginStateHelper.isLogin() && !TextUtils.equals(url, filteredUrl)) || checkUserAgent(view, url)) {
					// Gmail pages skip the reload and, since the else branch is not taken either,
					// get no finish notification or event.
					if (!url.contains("mail.google")) {
						view.loadUrl(filteredUrl);
					}
				} else {
					((MPCWebView) view).notifyPageFinished();
					EventController.getInstance().fireWebEvent("EVT_WEB_ON_PAGE_FINISHED", url);
				}
			}
			super.onPageFinished(view, url);
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "Exeption in MPCWebViewClient::onPageFinished()", e);
		}
	}

	/**
	 * 
	 * @param url
	 * @return
	 * 
	 *         This function will extract host and appending query strings safely for search engine
	 */
	private static String getSafeString(String url) {
		try {
			// getting host
			Uri localuri = Uri.parse(url);
			StringBuilder linkBuilder = new StringBuilder(url);

			// getHost returns null for a URL without an authority, and path can also be null. The
			// contains calls then throw, and the catch returns "".
			String host = localuri.getHost();
			String path = localuri.getPath();
			String query = localuri.getQuery();

			if (host.contains("alltheweb")) {
				if (!url.contains("&copt_offensive=on")) {
					linkBuilder.append("&copt_offensive=on");
				}
			} else if (host.contains("vinden") && !TextUtils.isEmpty(path) && query != null && !query.contains("&ss=y")) {
				if (!url.contains("&ss=y")) {
					linkBuilder.append("&ss=y");
				}
			} else if (host.contains("zoeken") && !TextUtils.isEmpty(path) && query != null && !query.contains("&ss=y")) {
				if (!url.contains("&ss=y")) {
					linkBuilder.append("&ss=y");
				}
			} else if (host.contains("live") && path.contains("/search") && query != null && !query.contains("&adlt=strict")) {
				if (!url.contains("&adlt=strict")) {
					linkBuilder.append("&adlt=strict");
				}
			} else if (host.contains("msn") && path.contains("/search") && query != null && !query.contains("&adlt=strict")) {
				if (!url.contains("&adlt=strict")) {
					linkBuilder.append("&adlt=strict");
				}
			} else if (host.contains("bing") && path.contains("/search") && query != null && !query.contains("&adlt=strict")) {
				if (!url.contains("&adlt=strict")) {
					linkBuilder.append("&adlt=strict");
				}
			} else if (host.contains("google") && url.contains("&q=")) {
				if (!url.contains("&safe=active")) {
					linkBuilder.append("&safe=active");
				}
			} else if (host.contains("yahoo") && query != null && (path.contains("/mobile/s") || query.contains("/search") || path.contains("/search")) && !path.contains("&vm=r")) {
				if (!url.contains("&vm=r")) {
					linkBuilder.append("&vm=r");
				}
			} else if (host.contains("dogpile") && path.contains("/search/") && query != null && !query.contains("&adultfilter=heavy")) {
				if (!url.contains("&adultfilter=heavy")) {
					linkBuilder.append("&adultfilter=heavy");
				}
			} else if (host.contains("search.lycos") && query != null && !query.contains("&adf=on")) {
				if (!url.contains("&adf=on")) {
					linkBuilder.append("&adf=on");
				}
			} else if (host.contains("youtube") && url.contains("&q=") && !url.contains("&safe=active")) {
				linkBuilder.append("&safe=active");
			}

			return linkBuilder.toString();
		} catch (Exception ex) {
			Log.e("Exception in getSafeString() method in ::", "::in MPCWebViewClient class::", ex);
			return "";
		}
	}

	/**
	 * resets the user agent to the default one and tells whether it changed
	 * 
	 * @param view
	 * @param url
	 * @return
	 */
	private boolean checkUserAgent(WebView view, String url) {
		// Reads the current user-agent setting, forces it to 0, and reports whether it differed.
		// After one reset, later calls return false until something changes the setting again.
		int currUA = view.getSettings().getUserAgent();
		view.getSettings().setUserAgent(0);
		return currUA != view.getSettings().getUserAgent();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// about:start is replaced by the Google home page, but the started notification and event
		// still fire for about:start itself.
		if (url.equals("about:start")) {
			view.loadUrl("http://www.google.com/");
		}
		((MPCWebView) view).notifyPageStarted();
		EventController.getInstance().fireWebEvent("EVT_WEB_ON_PAGE_STARTED", url);
		super.onPageStarted(view, url, favicon);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// Returning true tells WebView the client took the URL. about:blank and any exception
		// leave false, so WebView loads the URL itself.
		boolean result = false;

		try {

			if (!url.equalsIgnoreCase("about:blank")) {
				if (url.startsWith("vnd.")) {
					if (url.startsWith("vnd.youtube:")) {
						// Extract URL ID and play...

						int idx;
						idx = url.indexOf("?");
						if (idx > 0) {
							((MPCWebView) view).openYoutubeVideo(Uri.parse(String.format("http://www.youtube.com/v/%s", url.substring("vnd.youtube:".length(), idx))));

						} else {

							EventController.getInstance().fireWebEvent("EVT_VND_URL", url);
						}
					} else {
						EventController.getInstance().fireWebEvent("EVT_VND_URL", url);
					}
					result = true;
				} else if (url.startsWith("action:search?q=")) {

					final String gUrlPrefix = "action:search?q=";

					// replace strips every occurrence of the prefix. The rest fills the preferred
					// search pattern through String.format, so that pattern needs a %s slot.
					String qStr = url.replace(gUrlPrefix, "");

					// use default search engine URL...
					String searchUrl = Controller.getInstance().getPreferences().getString("GeneralSearchUrl", Constants.URL_SEARCH_GOOGLE);

					view.loadUrl(String.format(searchUrl, qStr));
					result = true;
				} else if (view.getHitTestResult() != null && view.getHitTestResult().getType() == WebView.HitTestResult.EMAIL_TYPE) {
					EventController.getInstance().fireWebEvent("EVT_MAILTO_URL", url);
					result = true;
				} else if (url.startsWith("mailto:")) {
					EventController.getInstance().fireWebEvent("EVT_MAILTO_URL", url);
					result = true;
				} else if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					((MPCWebView) view).startDialActivity(intent);
					result = true;
				} else if (url.startsWith("intent://maps") || url.startsWith("https://maps.google") || url.startsWith("http://maps.google")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					((MPCWebView) view).startMapActivity(intent);
					result = true;
				} else if (url.contains("market://details?")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url.substring(url.indexOf("market://details?"))));
					((MPCWebView) view).startMarketActivity(intent);
					result = true;
				} else if (!url.startsWith("http://www.google.com/gwt/x?u=") && (UrlUtils.checkInMobileViewUrlList(view.getContext(), url))) {
					String javaScriptURL = String.format("http://www.google.com/gwt/x?u=%s", url);
					view.loadUrl(javaScriptURL);
					result = true;
				} else {
					// view.loadUrl goes through MPCWebView's override, so a logged-in user's
					// navigation still passes its check request.
					view.loadUrl(url);
					result = true;
				}
			}
		} catch (Exception e) {

			Log.e(this.getClass().getSimpleName(), "", e);
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.webkit.WebViewClient#onLoadResource(android.webkit.WebView, java.lang.String)
	 */
	@Override
	public void onLoadResource(WebView view, String url) {

		try {

			if ((url.startsWith("http://m.youtube.com") || url.startsWith("http://www.m.youtube.com") || url.startsWith("https://m.youtube.com") || url.startsWith("https://www.m.youtube.com") || url.startsWith("http://google") || url.startsWith("https://google") || url.startsWith("https://www.google") || url.startsWith("http://www.google"))) {

				// Only these prefixes with "&q=" trigger a recheck, and only while logged in.
				// MPCWebView's recheck handler acts on failure replies only.
				if (url.contains("&q=")) {
					if (mLoginStateHelper.isLogin()) {
						((MPCWebView) view).checkURLAgain(url);
					}
				}
			}

		} catch (Exception e) {

			Log.e(this.getClass().getSimpleName(), "Exception in onLoadResource()", e);
		}

	}

	// pages with invalid certificates are not loaded
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// The request is cancelled for every error type, with no check of which error it was.
		handler.cancel();
	}

}

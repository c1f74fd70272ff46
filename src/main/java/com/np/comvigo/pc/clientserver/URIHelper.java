/*
 * Stores two server URIs, the block page and the auth address, as ASCII strings in a preferences
 * file and parses them back on load. load returns null when a key is missing or empty. buildBPUrl
 * combines the stored block URI with the token from TokenHelper and a device id from RequestHelper
 * into a single URL.
 */
package com.np.comvigo.pc.clientserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URI;

public class URIHelper {
	
	public static final URI BASE_URI = URI.create("http://filter-proxy.example/ffi/cp.htm");
	
	private static final String PREFS_BLOCK_URI = "block";
	private static final String PREFS_AUTH_URI = "auth";
	private static final String PREFS_NAME      = "base.uri";
	
	private SharedPreferences mSharedPreferences;
	
	public URIHelper(Context ctx) {
		mSharedPreferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_APPEND);
	}
	
	public void saveBP(URI uri) {
		save(uri, PREFS_BLOCK_URI);
	}
	
	public URI loadBP() {
		return load(PREFS_BLOCK_URI);
	}
	
	public void saveAUTH(URI uri) {
		save(uri, PREFS_AUTH_URI);
	}
	
	public URI loadAUTH() {
		return load(PREFS_AUTH_URI);
	}
	
	private void save(URI uri, String prefix) {
		// toASCIIString percent-encodes any non-ASCII characters so that URI.create can parse the
		// value back; a null uri throws NullPointerException here.
		mSharedPreferences.edit().putString(prefix, uri.toASCIIString()).commit();
	}
	
	private URI load(String prefix) {
		// The empty-string default makes a missing key fall through to a null result.
		String stringURI = mSharedPreferences.getString(prefix, "");
		URI uri = null;
		
		if(!TextUtils.isEmpty(stringURI)) {
			// URI.create throws IllegalArgumentException if the stored string is not a valid URI.
			uri =  URI.create(stringURI);
		}
		
		return uri;
	}
	
	/**
	 * Needs a block-page URI saved through saveBP first, because loadBP returns null otherwise.
	 * Values are appended URL-encoded, for example "<bp>?url=u&reason=r&udid=d&regkey=t".
	 */
	public String buildBPUrl(Context ctx, String reason, TokenHelper ht, String url) {
		StringBuilder sb = new StringBuilder();
		URI bp = loadBP();
		
		sb.append(bp.toASCIIString());
		sb.append('?');
		sb.append("url=").append(Uri.encode(url)).append('&');
		sb.append("reason=").append(Uri.encode(reason)).append('&');
		sb.append("udid=").append(Uri.encode(RequestHelper.getUUID(ctx))).append('&');
		sb.append("regkey=").append(Uri.encode(ht.loadToken()));
		
		return sb.toString();
	}
}

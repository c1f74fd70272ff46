/*
 * Keeps a single token string in a private preferences file and reads it back; loadToken returns
 * null until saveToken has stored a value.
 */
package com.np.comvigo.pc.clientserver;

import android.content.Context;
import android.content.SharedPreferences;

public class TokenHelper {
	
	private static final String PREFS_TOKEN  ="token";
	private static final String PREFS_NAME   = "token.store";
	
	private SharedPreferences mSharedPreferences;
	
	public TokenHelper(Context ctx) {
		mSharedPreferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void saveToken(String token) {
		// commit writes to disk synchronously before returning.
		mSharedPreferences.edit().putString(PREFS_TOKEN, token).commit();
	}
	
	public String loadToken() {
		return mSharedPreferences.getString(PREFS_TOKEN, null);
	}
}

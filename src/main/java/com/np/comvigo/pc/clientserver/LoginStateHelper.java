/*
 * Keeps two booleans in the "login.state" preferences file: whether the device is signed in, and
 * whether browsing is allowed until the next start. Setters commit synchronously and also update
 * an in-memory copy. Getters always return the stored value, which is false when nothing was
 * written.
 */
package com.np.comvigo.pc.clientserver;

import android.content.Context;
import android.content.SharedPreferences;

public class LoginStateHelper {
  private static final String PREFS_NAME = "login.state";
  private static final String PREFS_STATE = "state";

  private Boolean isLogin = null;
  private SharedPreferences mSharedPreferences;
  private static final String PREFS_ALLOW_BROWSING_STATE = "allowbrowsingstate";
  private Boolean allowBrowsing = null;

  public LoginStateHelper(Context context) {
    mSharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * LeaveFilter in RequestHelper calls this with false after a confirmed sign-out, and with true
   * when the sign-out request fails.
   */
  public void setLoginState(boolean state) {
    mSharedPreferences.edit().putBoolean(PREFS_STATE, state).commit();
    isLogin = state;
  }

  public boolean isLogin() {
    if (isLogin == null) {
      isLogin = mSharedPreferences.getBoolean(PREFS_STATE, false);
    }
    return mSharedPreferences.getBoolean(PREFS_STATE, false);
  }

  public void setAllowBrowsingTillNextStart(boolean state) {
    mSharedPreferences.edit().putBoolean(PREFS_ALLOW_BROWSING_STATE, state).commit();
    allowBrowsing = state;
  }

  public boolean allowBrowsingTillNextStart() {
    if (allowBrowsing == null) {
      allowBrowsing = mSharedPreferences.getBoolean(PREFS_ALLOW_BROWSING_STATE, false);
    }
    return mSharedPreferences.getBoolean(PREFS_ALLOW_BROWSING_STATE, false);
  }
}

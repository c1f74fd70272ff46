/*
 * Persists the signed-in account's login, password, mobile user name and subscription type, plus a
 * back-pressed flag for the PC settings screen. Each value lives in its own private preferences
 * file, stored under a key equal to that file's name. setCredentials writes all of them together
 * with synchronous commits and resets the flag to false. compareCredentials and the getters read
 * them back. getLogin and getMobileUser default to "" when nothing is stored, while
 * getUserLoginID, getUserLoginPassword, getUserName and getSubscriptionType default to null.
 */
package com.np.comvigo.pc.clientserver;

import android.content.Context;
import android.content.SharedPreferences;

public class CredentialsHelper {
  private static final String PREFS_LOGIN_NAME = "login.name";
  private static final String PREFS_PASSWORD = "login.password";
  private static final String PREFS_USERNAME = "login.username";
  private static final String PREFS_SUBSCRITION_TYPE = "login.subscription";

  private static final String PREFS_PCSETTINGS_BACK_PRESSED = "login.pcsettingsbackpressed";

  private SharedPreferences mSharedPreferencesLogin;
  private SharedPreferences mSharedPreferencesPassword;
  private SharedPreferences mSharedPreferencesUsername;
  private SharedPreferences mSharedPreferencesSubScriptionType;

  private SharedPreferences mSharedPreferencesPCSettingsBackPressed;

  public CredentialsHelper(Context context) {
    mSharedPreferencesLogin = context.getSharedPreferences(PREFS_LOGIN_NAME, Context.MODE_PRIVATE);
    mSharedPreferencesPassword = context.getSharedPreferences(PREFS_PASSWORD, Context.MODE_PRIVATE);
    mSharedPreferencesUsername = context.getSharedPreferences(PREFS_USERNAME, Context.MODE_PRIVATE);

    mSharedPreferencesSubScriptionType = context.getSharedPreferences(PREFS_SUBSCRITION_TYPE, Context.MODE_PRIVATE);

    mSharedPreferencesPCSettingsBackPressed = context.getSharedPreferences(PREFS_PCSETTINGS_BACK_PRESSED, Context.MODE_PRIVATE);

  }

  /**
   * Each commit writes synchronously, so the values can be read as soon as this returns. Every new
   * sign-in also clears the PC settings back-pressed flag.
   */
  public void setCredentials(String login, String password, String username, String subScriptiontype) {
    //login
    mSharedPreferencesLogin.edit().putString(PREFS_LOGIN_NAME, login).commit();
    //password
    mSharedPreferencesPassword.edit().putString(PREFS_PASSWORD, password).commit();
    //username
    mSharedPreferencesUsername.edit().putString(PREFS_USERNAME, username).commit();
    //subscription
    mSharedPreferencesSubScriptionType.edit().putString(PREFS_SUBSCRITION_TYPE, subScriptiontype).commit();
    //pc settings back pressed
    mSharedPreferencesPCSettingsBackPressed.edit().putBoolean(PREFS_PCSETTINGS_BACK_PRESSED, false).commit();
  }

  /**
   * The login is matched case-insensitively and the password exactly; the username is skipped when
   * isLoginEnabled is true. Example: with "Parent"/"pw1"/"kid" stored, ("parent", "pw1", "Kid",
   * false) returns true, but ("parent", "PW1", "kid", true) returns false.
   */
  public boolean compareCredentials(String login, String password, String username,
      boolean isLoginEnabled) {
    // A null argument never matches, because equals and equalsIgnoreCase return false for null.
    String storedLogin = mSharedPreferencesLogin.getString(PREFS_LOGIN_NAME, "");
    String storedPass = mSharedPreferencesPassword.getString(PREFS_PASSWORD, "");
    String storedUsername = mSharedPreferencesUsername.getString(PREFS_USERNAME, "");
    if (storedLogin.equalsIgnoreCase(login) && storedPass.equals(password)) {
      if (isLoginEnabled) {
        // Username is not compared on login.
        return true;
      } else if (storedUsername.equalsIgnoreCase(username)) {
        return true;
      }
      return false;
    }
    return false;
  }

  public String getLogin() {
    return mSharedPreferencesLogin.getString(PREFS_LOGIN_NAME, "");
  }

  public String getMobileUser() {
    return mSharedPreferencesUsername.getString(PREFS_USERNAME, "");
  }

  /**
   * Committed synchronously; the flag reads false until the first write.
   */
  public void setPCSettingsBackPressedStatus(boolean backPressedStatus) {
    mSharedPreferencesPCSettingsBackPressed.edit().putBoolean(PREFS_PCSETTINGS_BACK_PRESSED, backPressedStatus).commit();
  }

  public boolean getPCSettingsBackPressedStatus() {
    return mSharedPreferencesPCSettingsBackPressed.getBoolean(PREFS_PCSETTINGS_BACK_PRESSED, false);
  }

  /**
   * Reads the same key as getLogin but returns null rather than "" when nothing is stored, so
   * callers can tell "never set" apart.
   */
  public String getUserLoginID() {
    return mSharedPreferencesLogin.getString(PREFS_LOGIN_NAME, null);
  }

  public String getSubscriptionType() {
    return mSharedPreferencesSubScriptionType.getString(PREFS_SUBSCRITION_TYPE, null);
  }

  public String getUserLoginPassword() {
    return mSharedPreferencesPassword.getString(PREFS_PASSWORD, null);
  }

  public String getUserName() {
    return mSharedPreferencesUsername.getString(PREFS_USERNAME, null);
  }
}

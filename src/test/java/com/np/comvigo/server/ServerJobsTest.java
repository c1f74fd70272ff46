package com.np.comvigo.server;

import static com.np.comvigo.TestSupport.app;
import static com.np.comvigo.TestSupport.parent;
import static com.np.comvigo.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.np.comvigo.R;
import com.np.comvigo.TestSupport;
import com.np.comvigo.pc.applicationlocker.AppsCollection;
import com.np.comvigo.pc.applicationlocker.AppsDatabase;
import com.np.comvigo.pc.applicationlocker.MGDeviceAdmin;
import com.np.comvigo.pc.applicationlocker.SpUtils;
import com.np.comvigo.pc.applicationlocker.TopControlService;
import com.np.comvigo.pc.clientserver.CredentialsHelper;
import com.np.comvigo.pc.clientserver.LoginStateHelper;
import com.np.comvigo.pc.clientserver.RequestHelper;
import com.np.comvigo.pc.clientserver.TokenHelper;
import com.np.comvigo.pc.clientserver.URIHelper;
import com.np.comvigo.pc.remoteappscontrol.RACService;
import com.np.comvigo.pc.remoteappscontrol.RACWakefulReceiver;
import com.np.comvigo.pc.remoteappscontrol.RemoteAppsControl;
import com.np.comvigo.pc.ui.PCLoginActivity;
import com.np.comvigo.pc.ui.PCRegisterActivity;
import com.np.comvigo.pc.ui.PCSettingsActivity;
import com.np.comvigo.pc.ui.PCValidateActivity;
import com.np.comvigo.ui.activities.MPCBrowserMain;
import com.np.comvigo.utils.SoapClientToCustomerWS;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Instant;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	/**
	 * Installed and made resolvable as launcher activities by device(), so app lists and uploads
	 * have exactly these three.
	 */
	static final String[] APPS = { "com.example.game", "com.example.chat", "com.example.video" };
	/**
	 * Device-admin component; setting it active through the shadow stands in for the user granting
	 * admin rights.
	 */
	static final ComponentName ADMIN = new ComponentName("com.np.comvigo", MGDeviceAdmin.class.getName());

	@Before
	public void device() {
		// host: no device id and no launcher apps unless the test gives them
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "dev" + System.nanoTime());
		// Each package is installed and gets a ResolveInfo for MAIN/LAUNCHER with its package name
		// as label, which is what a launcher-app query returns.
		for (String p : APPS) {
			ResolveInfo ri = new ResolveInfo();
			ri.activityInfo = new ActivityInfo();
			ri.activityInfo.packageName = p;
			ri.activityInfo.name = p + ".Main";
			ri.activityInfo.applicationInfo = new ApplicationInfo();
			ri.activityInfo.applicationInfo.packageName = p;
			ri.nonLocalizedLabel = p;
			PackageInfo pi = new PackageInfo();
			pi.packageName = p;
			pi.applicationInfo = ri.activityInfo.applicationInfo;
			shadowOf(app().getPackageManager()).installPackage(pi);
			shadowOf(app().getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
		}
	}

	static PCLoginActivity start(Intent i) {
		return Robolectric.buildActivity(PCLoginActivity.class, i).setup().get();
	}

	/**
	 * The "Action" extra picks the mode PCLoginActivity runs in, such as "StartUp", "Register" or
	 * "UninstallParentalControl".
	 */
	static Intent action(String action) {
		return new Intent(app(), PCLoginActivity.class).putExtra("Action", action);
	}

	/**
	 * A null login leaves the login field as the screen filled it. The user name is always "kid",
	 * which sign-in stores and later checks expect.
	 */
	static PCLoginActivity login(Intent i, String login, String pass) {
		PCLoginActivity a = start(i);
		if (login != null) ((EditText) a.findViewById(R.id.PCLoginActivity_etLogin)).setText(login);
		((EditText) a.findViewById(R.id.PCLoginActivity_etPassword)).setText(pass);
		((EditText) a.findViewById(R.id.PCLoginActivity_etUserName)).setText("kid");
		a.findViewById(R.id.PCLoginActivity_LoginBtn).performClick();
		return a;
	}

	/** Signs in the real way: sign-in screen, device admin granted, Initializer, block service's first start. */
	private String signIn(String name) {
		String login = TestSupport.newAccount(name);
		// Accounts from newAccount use the login as password as well.
		PCLoginActivity a = login(action("StartUp"), login, login);
		ShadowActivity s = shadowOf(a);
		// Sign-in ends by asking for device admin with startActivityForResult. The admin is made
		// active before the OK result comes back, so the activity sees it granted and finishes.
		waitFor(() -> s.peekNextStartedActivityForResult() != null);
		Intent da = s.getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, da.getAction());
		dpm().setActiveAdmin(ADMIN);
		s.receiveResult(da, Activity.RESULT_OK, null);
		waitFor(a::isFinishing);
		assertTrue(locked());
		// service() takes the TopControlService intent sign-in queued and fails if there is none.
		// Creating the service completes first-time setup, which clears isFirstTime.
		Robolectric.buildService(TopControlService.class, service(TopControlService.class)).create();
		waitFor(() -> !SpUtils.from(app()).isFirstTime());
		return login;
	}

	static org.robolectric.shadows.ShadowDevicePolicyManager dpm() {
		return shadowOf((DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE));
	}

	static boolean admin() {
		return ((DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE)).isAdminActive(ADMIN);
	}

	static org.robolectric.shadows.ShadowConnectivityManager net() {
		return shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	/**
	 * "manage_apps" is the entity whose lock switches app blocking on.
	 */
	static boolean locked() {
		return SpUtils.from(app()).isEntityLocked("manage_apps");
	}

	static boolean signedIn() {
		return new LoginStateHelper(app()).isLogin();
	}

	static String token() {
		return new TokenHelper(app()).loadToken();
	}

	static String str(int id) {
		return app().getString(id);
	}

	static String status(String login) {
		return parent("status?login=" + login);
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * The dialog shown before r runs is kept, so the wait ends only on a new dialog and never
	 * reads a leftover message.
	 */
	static String dialogAfter(Runnable r) {
		Dialog before = ShadowAlertDialog.getLatestAlertDialog();
		r.run();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return message();
	}

	static void toast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Next started activity (by action or class), skipping others. */
	static Intent started(String what) {
		Intent[] hit = new Intent[1];
		waitFor(() -> {
			// Drains the started-activity queue until a match; intents skipped along the way are
			// gone for later calls. waitFor repeats the drain until the wanted intent appears.
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
				if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName())) return (hit[0] = i) != null;
			return false;
		});
		return hit[0];
	}

	static Intent service(Class<?> c) {
		// Unlike started(), this does not wait; the service must already be queued, and skipped
		// intents are consumed too.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			if (i.getComponent().getClassName().equals(c.getName())) return i;
		throw new AssertionError(c + " not started");
	}

	static int closedPort() throws Exception {
		// Binding port 0 gets a free port that is closed again on return, so connections to it are
		// normally refused at once.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static MPCBrowserMain browser() {
		return Robolectric.buildActivity(MPCBrowserMain.class).setup().get();
	}

	@Test
	public void registerCreatesAccountThenSignsIn() {
		StandInServers.start();
		String email = "reg-" + System.nanoTime() + "@test.example";
		String own = "own-" + email;
		// The SOAP call returns 1 when it registers the account, which is then signed in with.
		assertEquals(1, new SoapClientToCustomerWS().registerUser(own, "Secret-1", own, app()));
		login(action("StartUp"), own, "Secret-1");
		started(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		Intent[] next = new Intent[2];
		// The same address is registered twice through the screen. The first time leads to sign-in
		// in "Register" mode, which issues a token. The second time leads to plain "StartUp" mode.
		// That final sign-in passes the email as password with admin already active.
		for (int k = 0; k < 2; k++) {
			PCRegisterActivity r = Robolectric.buildActivity(PCRegisterActivity.class).setup().get();
			((EditText) r.findViewById(R.id.PCRegisterActivity_etEmail)).setText(email);
			r.findViewById(R.id.PCRegisterActivity_RegisterBtn).performClick();
			next[k] = started(PCLoginActivity.class.getName());
			if (k == 0) {
				assertEquals("Register", next[k].getStringExtra("Action"));
				start(next[k]);
				started(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				assertNotNull(token());
				assertTrue(status(email).contains("tokens: 1"));
			}
		}
		assertEquals("StartUp", next[1].getStringExtra("Action"));
		dpm().setActiveAdmin(ADMIN);
		PCLoginActivity a = login(next[1], null, email);
		waitFor(a::isFinishing);
		assertTrue(signedIn() && locked());
	}

	@Test
	public void signInStoresRegistrationAndStartsProtection() {
		String login = signIn("p2");
		String t = token();
		// A signed-in device holds a 16-character token, the same value is stored as the regkey,
		// and every launcher app is recorded as installed.
		assertEquals(16, t.length());
		assertEquals(login, new CredentialsHelper(app()).getLogin());
		SpUtils sp = SpUtils.from(app());
		assertEquals(login, sp.getLoginIDFromDB());
		assertEquals("kid", sp.getUserNameFromDB());
		assertEquals(t, sp.getRegkeyFromDB());
		assertTrue(signedIn());
		for (String p : APPS) assertTrue(sp.isAppInstalled(p));
		assertTrue(status(login).contains("tokens: 1"));
	}

	@Test
	public void signInRefusalsShowTheirDialogs() {
		String login = TestSupport.newAccount("p2e");
		PCLoginActivity e = start(action("StartUp"));
		((EditText) e.findViewById(R.id.PCLoginActivity_etLogin)).setText(login);
		((EditText) e.findViewById(R.id.PCLoginActivity_etPassword)).setText(login);
		// With the user-name field left empty no request is made, so no dialog appears.
		e.findViewById(R.id.PCLoginActivity_LoginBtn).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(str(R.string.Wrong_password), dialogAfter(() -> login(action("StartUp"), login, "wrong")));
		assertNull(token());

		// The first sign-in uses this test's own device ID and the second a different stored one.
		// Both succeed, so a third device gets the limit dialog.
		for (String dev : new String[] { null, "second-device" }) {
			if (dev != null) SpUtils.from(app()).storeLoginId_UserName_Regkey_InDB(null, null, null, dev);
			login(action("StartUp"), login, login);
			started(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		}
		SpUtils.from(app()).storeLoginId_UserName_Regkey_InDB(null, null, null, "third-device");
		assertEquals(str(R.string.Max_limit_reached), dialogAfter(() -> login(action("StartUp"), login, login)));

		// Deactivating the account, then marking it registered 30 days ago, gives the
		// not-activated and trial-expired dialogs in turn.
		parent("account?login=" + login + "&active=0");
		assertEquals(str(R.string.Not_activated), dialogAfter(() -> login(action("StartUp"), login, login)));
		parent("account?login=" + login + "&active=1&registeredDaysAgo=30");
		assertEquals(str(R.string.Trial_Expired_Message), dialogAfter(() -> login(action("StartUp"), login, login)));
	}

	@Test
	public void signInOfflineAndUnreachableServer() throws Exception {
		String login = signIn("p2o");
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo on = cm.getActiveNetworkInfo();
		// With no active network the dialog appears and a check-connection toast is shown; the
		// network is put back for the rest of the test.
		net().setActiveNetworkInfo(null);
		assertEquals(str(R.string.No_Internet_Msg), dialogAfter(() -> login(action("StartUp"), login, login)));
		assertEquals(str(R.string.InternetConnectionCheck), ShadowToast.getTextOfLatestToast());
		net().setActiveNetworkInfo(on);

		// A server error status, and then a saved auth address on a port nobody listens on, both
		// end in the same connection-error dialog.
		parent("account?login=" + login + "&status=500");
		assertEquals(str(R.string.Connection_Error), dialogAfter(() -> login(action("StartUp"), login, login)));
		assertEquals(str(R.string.Connection_Error), dialogAfter(() -> login(action("ManageAppsRAC"), login, login)));

		new URIHelper(app()).saveAUTH(URI.create("http://127.0.0.1:" + closedPort()));
		assertEquals(str(R.string.Connection_Error), dialogAfter(() -> login(action("StartUp"), login, login)));
	}

	@Test
	public void forgotPasswordToasts() {
		String login = TestSupport.newAccount("p3");
		PCLoginActivity a = start(action("StartUp"));
		// An empty login field gets a validation toast at once. With a login the request goes to
		// the server and its success toast arrives later.
		a.findViewById(R.id.forgotpassword).performClick();
		assertEquals("Please enter a valid user name.", ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.PCLoginActivity_etLogin)).setText(login);
		a.findViewById(R.id.forgotpassword).performClick();
		toast("Password sent to your registered E-mail address");
	}

	@Test
	public void parentalControlOnOff() {
		String login = signIn("p4");
		String t1 = token();
		// Passing the password along as the "pass" extra lets the settings screen act for the
		// signed-in account.
		login(action("ParentalControlOnOff"), null, login);
		Intent si = started(PCSettingsActivity.class.getName());
		assertEquals(login, si.getStringExtra("pass"));

		PCSettingsActivity s = Robolectric.buildActivity(PCSettingsActivity.class, si).setup().get();
		CheckBoxPreference filter = (CheckBoxPreference) s.findPreference("EnableFilter");
		CheckBoxPreference da = (CheckBoxPreference) s.findPreference("EnableDA");
		assertTrue(filter.isChecked() && da.isChecked());
		// Unchecking the filter signs the device out. It unlocks manage_apps, revokes the token on
		// the server, removes device admin and unchecks the admin box.
		filter.performClick(s.getPreferenceScreen());
		waitFor(() -> !locked() && status(login).contains("tokens: 0") && !admin());
		assertFalse(signedIn());
		assertFalse(da.isChecked());

		// Checking it again signs in anew with a different token. It restarts blocking, schedules
		// the sync alarm and asks for device admin.
		filter.performClick(s.getPreferenceScreen());
		waitFor(() -> !t1.equals(token()));
		assertTrue(locked() && signedIn());
		assertTrue(status(login).contains("tokens: 1"));
		service(TopControlService.class);
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		Intent alarm = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(RACWakefulReceiver.class.getName(), alarm.getComponent().getClassName());
		started(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		dpm().setActiveAdmin(ADMIN);

		// Opened with a wrong "pass", switching off fails with a dialog and changes nothing,
		// locally or on the server.
		PCSettingsActivity w = Robolectric.buildActivity(PCSettingsActivity.class,
				new Intent(app(), PCSettingsActivity.class).putExtra("pass", "wrong")).setup().get();
		CheckBoxPreference wf = (CheckBoxPreference) w.findPreference("EnableFilter");
		assertEquals("Filter switch off failed. Try again later.", dialogAfter(() -> wf.performClick(w.getPreferenceScreen())));
		assertTrue(wf.isChecked() && admin());
		assertTrue(status(login).contains("tokens: 1"));
	}

	@Test
	public void validateScreenSignsInOrRefuses() {
		String login = TestSupport.newAccount("p5");
		PCValidateActivity[] v = new PCValidateActivity[2];
		String[] pass = { "wrong", login };
		for (int k = 0; k < 2; k++) {
			v[k] = Robolectric.buildActivity(PCValidateActivity.class).setup().get();
			((EditText) v[k].findViewById(R.id.PCValidateActivity_etLogin)).setText(login);
			((EditText) v[k].findViewById(R.id.PCValidateActivity_etPassword)).setText(pass[k]);
		}
		PCValidateActivity bad = v[0], good = v[1];
		assertEquals("Username or Password is incorrect",
				dialogAfter(() -> bad.findViewById(R.id.PCValidateActivity_LoginBtn).performClick()));
		assertNull(token());
		good.findViewById(R.id.PCValidateActivity_LoginBtn).performClick();
		Intent si = started(PCSettingsActivity.class.getName());
		assertEquals(login, si.getStringExtra(PCSettingsActivity.EXTRA_PASS));
		assertNotNull(token());
	}

	/**
	 * Sum of the character codes at the 1st, 2nd, 3rd, 4th, 6th and 8th positions from the end,
	 * plus offsets 1 to 6, weighted 100000 down to 1. The token must be at least eight characters
	 * long. If all six were '0' (code 48): 4900000+500000+51000+5200+530+54 = 5456784.
	 */
	static String master(String k) {
		int n = k.length();
		return Integer.toString(((k.charAt(n - 1) + 1) * 100000) + ((k.charAt(n - 2) + 2) * 10000) + ((k.charAt(n - 3) + 3) * 1000)
				+ ((k.charAt(n - 4) + 4) * 100) + ((k.charAt(n - 6) + 5) * 10) + (k.charAt(n - 8) + 6));
	}

	@Test
	public void uninstallLeavesDeletesAppsAndOpensSystemUninstall() {
		String login = signIn("p6");
		MPCBrowserMain m = browser();
		m.onOptionsItemSelected(new RoboMenuItem(R.id.Uninstall));
		Intent ui = started(PCLoginActivity.class.getName());
		assertEquals("UninstallParentalControl", ui.getStringExtra("Action"));

		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo on = cm.getActiveNetworkInfo();
		// Offline, a code made from the stored token still reaches the uninstall confirmation;
		// online the account password does too.
		net().setActiveNetworkInfo(null);
		login(ui, null, master(token()));
		assertEquals(str(R.string.un_install_confirmation), message());
		net().setActiveNetworkInfo(on);

		assertEquals(str(R.string.un_install_confirmation), dialogAfter(() -> login(ui, null, login)));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> status(login).contains("tokens: 0"));
		assertTrue(status(login).contains("DeleteAllAppsOfMobileOnServer"));
		assertFalse(admin());
		assertEquals(Uri.parse("package:com.np.comvigo"), started(Intent.ACTION_DELETE).getData());
	}

	@Test
	public void updateAppsToServer() throws Exception {
		String login = signIn("p8");
		// The upload sends every launcher app, and each must then appear on the server.
		login(action("UpdateAppstoServerRAC"), null, login);
		toast(str(R.string.UpdateSuccess));
		for (String p : APPS) assertTrue(status(login).contains("app " + p + " "));

		ProxySelector dflt = ProxySelector.getDefault();
		InetSocketAddress dead = new InetSocketAddress("127.0.0.1", closedPort());
		// Requests to port 80 are sent through a SOCKS proxy on a closed port, so the upload fails
		// and the failure toast shows. The default selector is put back in finally so later tests
		// connect normally.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI u) {
				return u.getPort() == 80 ? List.of(new Proxy(Proxy.Type.SOCKS, dead)) : dflt.select(u);
			}

			public void connectFailed(URI u, java.net.SocketAddress a, java.io.IOException e) {
			}
		});
		try {
			login(action("UpdateAppstoServerRAC"), null, login);
			toast(str(R.string.UpdateFail));
		} finally {
			ProxySelector.setDefault(dflt);
		}
	}

	@Test
	public void browsingIsCheckedWithFilterServer() {
		signIn("b3");
		MPCBrowserMain m = Robolectric.buildActivity(MPCBrowserMain.class).setup().windowFocusChanged(true).get();
		WebView w = ((ViewFlipper) m.findViewById(R.id.ViewFlipper)).getCurrentView().findViewById(R.id.webview);
		waitFor(() -> "http://subscription.example/".equals(shadowOf(w).getLastLoadedUrl()));
		TextView bar = (TextView) m.findViewById(R.id.UrlText);
		bar.setText("www.example.org/sport");
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals("http://subscription.example/", shadowOf(w).getLastLoadedUrl());
		waitFor(() -> "http://www.example.org/sport".equals(shadowOf(w).getLastLoadedUrl()));
		bar.requestFocus();
		bar.setText("www.example.org/news");
		bar.onEditorAction(EditorInfo.IME_ACTION_GO);
		waitFor(() -> "http://www.example.org/news".equals(shadowOf(w).getLastLoadedUrl()));
		String bp = "http://filter-proxy.example:8080/ffi/cp.htm?url=";
		// Going back lands on a history entry the filter refuses. Its block page is loaded
		// instead, carrying the encoded address and the reason.
		shadowOf(w).pushEntryToHistory("http://gambling.example/");
		shadowOf(w).pushEntryToHistory("http://allowed.example/b");
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitFor(() -> shadowOf(w).getLastLoadedUrl().startsWith(bp + "http%3A%2F%2Fgambling.example%2F&reason=gambling&"));
		bar.setText("blocked.example/");
		m.findViewById(R.id.GoBtn).performClick();
		waitFor(() -> shadowOf(w).getLastLoadedUrl().startsWith(bp + "http%3A%2F%2Fblocked.example%2F&reason=adult&"));
		// The block page's query holds the full address with its own "&" kept inside the encoded
		// value, the reason, and the device token as regkey.
		bar.setText("blocked.example/find?q=a&page=2");
		m.findViewById(R.id.GoBtn).performClick();
		waitFor(() -> shadowOf(w).getLastLoadedUrl().contains("find"));
		Uri page = Uri.parse(shadowOf(w).getLastLoadedUrl());
		assertEquals("http://blocked.example/find?q=a&page=2", page.getQueryParameter("url"));
		assertEquals("adult", page.getQueryParameter("reason"));
		assertEquals(token(), page.getQueryParameter("regkey"));
	}

	@Test
	public void browsingTimeGoesToServer() {
		String login = signIn("b9");
		// Allowance 3600 s shows "01:00:00" left. A session started 60 s before pause reports
		// usedToday 60. A 5 s session leaves the reported total at 60. After restart 3600-60 s
		// remain, shown as "00:59:00".
		parent("account?login=" + login + "&allowance=3600");
		ActivityController<MPCBrowserMain> c = Robolectric.buildActivity(MPCBrowserMain.class).setup();
		assertTrue(ShadowToast.showedToast("Browsing time left today: 01:00:00"));
		SpUtils.from(app()).setBrowsingStartTime(Instant.now().toEpochMilli() - 60000);
		c.pause();
		assertTrue(status(login).contains("usedToday: 60\n"));
		c.resume();
		SpUtils.from(app()).setBrowsingStartTime(Instant.now().toEpochMilli() - 5000);
		c.pause().stop();
		assertTrue(status(login).contains("usedToday: 60\n"));
		c.restart();
		assertTrue(ShadowToast.showedToast("Browsing time left today: 00:59:00"));
	}

	@Test
	public void accountStatusOnStart() {
		String login = signIn("b10");
		MPCBrowserMain m = browser();
		// A fresh account starts with 30 trial days. Aged 30 days, the next browser start shows
		// the expiry dialog and signs out, unlocks and drops admin. A paid account gets the
		// activate toast instead.
		assertTrue(ShadowToast.showedToast("30 days left in your trial"));
		WebView w = (WebView) ((ViewFlipper) m.findViewById(R.id.ViewFlipper)).getCurrentView().findViewById(R.id.webview);
		waitFor(() -> "http://subscription.example/".equals(shadowOf(w).getLastLoadedUrl()));

		parent("account?login=" + login + "&registeredDaysAgo=30");
		browser();
		assertEquals(str(R.string.Trial_Expired_Message), message());
		assertFalse(signedIn() || locked() || admin());

		SpUtils.from(app()).setToPaidAccount();
		browser();
		assertEquals(str(R.string.Activate_Toast_Message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void activateAccountIsRefused() {
		String login = signIn("b11");
		MPCBrowserMain m = browser();
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(m);
		m.getMenuInflater().inflate(R.menu.actionbar_menu, menu);
		m.onPrepareOptionsMenu(menu);
		// The activate item is shown for a trial account. The server refuses the entered key, the
		// failure toast names the login, and no further screen is started.
		assertTrue(menu.findItem(R.id.ActivateAccount).isVisible());
		m.onOptionsItemSelected(new RoboMenuItem(R.id.ActivateAccount));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("KEY-1234");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast(String.format(str(R.string.Activate_Account_Failure), login));
		assertFalse(SpUtils.from(app()).isPaidAccount());
		assertNull(shadowOf(m).getNextStartedActivityForResult());
	}

	/** The sync alarm that sign-in set goes off. */
	static void runRac() {
		org.robolectric.shadows.ShadowAlarmManager am = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// Firing the alarm only sends the broadcast; idling lets the wakeful receiver queue
		// RACService. The IntentService then runs by hand until it stops itself.
		am.fireAlarm(am.peekNextScheduledAlarm());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent si = service(RACService.class);
		RACService c = Robolectric.buildIntentService(RACService.class, si).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(c).isStoppedBySelf());
	}

	@Test
	public void racSyncAppliesParentSettings() {
		String login = signIn("g4");
		RemoteAppsControl rac = new RemoteAppsControl(app());
		// All apps are uploaded first and APPS[1] is locked locally. The parent then sets status
		// 0, 1 and 2, with slots and a limit on the last. newAppStatus=1 is also set, and a
		// running process the sync reports on is added.
		assertTrue(rac.updateAppsStatusToServer(rac.getApplicationsSOAPXML(AppsCollection.get().getApplications(), false, true, true)));
		SpUtils sp = SpUtils.from(app());
		sp.lockUnlockEntity(APPS[1], true, "0", false);
		String app = "app?login=" + login + "&package=";
		parent(app + APPS[0] + "&status=0");
		parent(app + APPS[1] + "&status=1");
		parent(app + APPS[2] + "&status=2&timeslots=,1,2,&limit=3600000");
		parent("account?login=" + login + "&newAppStatus=1");
		android.app.ActivityManager.RunningAppProcessInfo rv = new android.app.ActivityManager.RunningAppProcessInfo();
		rv.processName = "com.realvnc.viewer.android";
		shadowOf((android.app.ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(rv));
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		runRac();
		// After one sync the parent's settings are applied, the server time is within a minute of
		// now, and new apps are no longer blocked. The device has also sent an acknowledgement and
		// one notice naming the process.
		assertTrue(sp.isEntityLocked(APPS[0]));
		assertFalse(sp.isEntityLocked(APPS[1]));
		assertEquals(3600000L, AppsDatabase.getAppStatusDetails(app(), sp.mSelection, new String[] { APPS[2] }).timeLimit);
		assertEquals(",1,2,", sp.getTimeSlotsOfApp(APPS[2]));
		String[] time = AppsDatabase.getCurrentTime(app()).split("_sep_");
		assertTrue(Math.abs(Long.parseLong(time[0]) - Instant.now().toEpochMilli()) < 60000);
		assertFalse(sp.areNewlyInstalledAppsSetToBlock());
		assertTrue(status(login).contains("UpdateAcknowledgementFromApp"));
		String rvNote = "CommonEmailNotifier device=" + RequestHelper.getUUID(app()) + " flag=2 apps=" + rv.processName;
		waitFor(() -> status(login).contains(rvNote));
		assertTrue(AppsDatabase.isRVAppsNotifiedToUser(app()));

		// The notified flag stops later syncs from sending the notice again. Once the account is
		// deactivated a sync signs out and unlocks, and stopping the sync cancels its alarm.
		runRac();
		parent("account?login=" + login + "&active=0");
		runRac();
		assertFalse(signedIn() || locked());
		String st = status(login);
		assertEquals(st.indexOf(rvNote), st.lastIndexOf(rvNote));
		new RACWakefulReceiver().stopRACService(app());
		assertNull(shadowOf(am).getNextScheduledAlarm());
	}
}

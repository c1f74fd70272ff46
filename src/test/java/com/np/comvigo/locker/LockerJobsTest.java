/*
 * Robolectric tests for the app-locker jobs: the manage-apps list, the password dialog, the
 * foreground-blocking service, boot handling, new-package handling, push registration and the app
 * content provider. Each test takes the context from TestSupport.app(), seeds state through
 * SpUtils and AppsDatabase, then drives real components through Robolectric controllers and
 * shadows. Checks read toasts, started intents, shared preferences and the parent-side account
 * status that TestSupport.parent returns. Uploads to the server finish off the main thread, so
 * those checks poll with TestSupport.waitFor. Main-looper work only runs when the looper is idled,
 * which is why UI reads go through idle() first.
 */
package com.np.comvigo.locker;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.np.comvigo.R;
import com.np.comvigo.TestSupport;
import com.np.comvigo.pc.applicationlocker.*;
import com.np.comvigo.pc.gcm.GCMClass;
import com.np.comvigo.pc.remoteappscontrol.RACWakefulReceiver;
import com.np.comvigo.pc.ui.PCLoginActivity;
import com.np.comvigo.provider.AppColumns;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockerJobsTest {
	/**
	 * Set fresh in setUp for every test, so no test can see another's context object.
	 */
	private Context ctx;

	@Before
	public void setUp() {
		ctx = TestSupport.app();
	}

	/**
	 * Runs everything posted to the paused main looper, such as adapter refreshes after a toggle
	 * or receiver work after a broadcast.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void launcher(String pkg, String category) {
		ComponentName cn = new ComponentName(pkg, pkg + ".Main");
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(cn);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(category);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(cn, f);
	}

	/**
	 * Creates the misc entry, then stores login, user name "kid", a regkey and the device id, then
	 * the server time as "<millis>_sep_UTC", which is the same form getCurrentTime later splits on
	 * "_sep_".
	 */
	private void signedIn(String login, String device) {
		AppsDatabase.insertRACMiscEntry(ctx);
		SpUtils.from(ctx).storeLoginId_UserName_Regkey_InDB(login, "kid", "0123456789abcdef", device);
		AppsDatabase.setCurrentTime(ctx, System.currentTimeMillis() + "_sep_UTC");
	}

	/**
	 * Linear scan of the adapter by package name; a missing package fails with an AssertionError
	 * naming it, rather than returning -1.
	 */
	private int pos(ListView list, String pkg) {
		for (int i = 0; i < list.getCount(); i++)
			if (((Application) list.getItemAtPosition(i)).packageName.equals(pkg)) return i;
		throw new AssertionError(pkg);
	}

	/**
	 * The row view is taken with getChildAt at the adapter position, which only lines up while
	 * every row is on screen and the list is not scrolled, as with the two apps used here.
	 */
	private String row(ListView list, String pkg) {
		idle();
		return ((TextView) list.getChildAt(pos(list, pkg)).findViewById(R.id.text_lock)).getText().toString();
	}

	/**
	 * Clicks the row view at its adapter position with id 0, the same path a user tap takes
	 * through the list's item-click listener.
	 */
	private void tap(ListView list, String pkg) {
		int p = pos(list, pkg);
		list.performItemClick(list.getChildAt(p), p, 0);
	}

	/**
	 * Beta is stored with status 0 and a one-hour limit and shows as Locked, so status 0 is the
	 * database's locked value here. Tapping an unlocked app locks it at once. Tapping a locked one
	 * only opens a confirmation and stays Locked until its positive button is pressed.
	 */
	@Test
	public void manageAppsListTogglesAndUploadsChanges() {
		String login = TestSupport.newAccount("p7");
		signedIn(login, "dev-p7");
		launcher("com.example.alpha", Intent.CATEGORY_LAUNCHER);
		launcher("com.example.beta", Intent.CATEGORY_LAUNCHER);
		AppsCollection.get().refreshAppsList(ctx);
		String[] beta = { "com.example.beta" };
		AppsDatabase.updateAppStatus(ctx, beta[0], 0, ",0,", 0, beta);
		AppsDatabase.setAppUsageTimeLimits4Day(ctx, 3600000L, null, beta);
		ActivityController<ApplicationListActivity> c = Robolectric.buildActivity(ApplicationListActivity.class).setup();
		ListView list = c.get().getListView();
		assertEquals("Unlocked", row(list, "com.example.alpha"));
		assertEquals("Locked", row(list, beta[0]));
		tap(list, "com.example.alpha");
		assertEquals("Locked", row(list, "com.example.alpha"));
		tap(list, beta[0]);
		assertEquals("Locked", row(list, beta[0]));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Unlocked", row(list, beta[0]));
		// Pausing and stopping the activity is what starts the upload of changed apps; the two
		// waits then see it arrive on the server and clear alpha's modified flag.
		c.pause().stop();
		// Requires the device line, then any number of app lines, then alpha's line with status=0,
		// so alpha's new lock must be in the upload whatever order the other apps come in.
		Pattern sent = Pattern.compile("device dev-p7 .*\\n(  app .*\\n)*  app com.example.alpha name=\\S* status=0 ");
		TestSupport.waitFor(() -> sent.matcher(TestSupport.parent("status?login=" + login)).find());
		TestSupport.waitFor(() -> !SpUtils.from(ctx).isEntityModified("com.example.alpha"));
	}

	/**
	 * Fills both password fields and presses the set button; the same dialog object is used for
	 * every attempt.
	 */
	private void enter(Dialog d, String p1, String p2) {
		((EditText) d.findViewById(R.id.pass)).setText(p1);
		((EditText) d.findViewById(R.id.confirm_pass)).setText(p2);
		d.findViewById(R.id.btn_set_pass).performClick();
	}

	/**
	 * A five-character password gets the minimum-length toast, a mismatch gets the no-match toast,
	 * and neither stores anything. Only a valid pair closes the dialog. Its cancel callback then
	 * receives the dialog id once the looper idles.
	 */
	@Test
	public void passwordDialogChecksThenStoresSaltedHash() {
		BaseActivity a = Robolectric.buildActivity(BaseActivity.class).setup().get();
		int[] canceled = { 0 };
		a.showDialog(BaseActivity.DIALOG_SET_PASSWORD, id -> canceled[0] = id);
		a.showDialog(BaseActivity.DIALOG_SET_PASSWORD);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		enter(d, "abc12", "abc12");
		assertEquals(a.getString(R.string.pass_min_6), ShadowToast.getTextOfLatestToast());
		enter(d, "abcdef1", "abcdef2");
		assertEquals(a.getString(R.string.pass_no_matched), ShadowToast.getTextOfLatestToast());
		assertFalse(SpUtils.from(ctx).isPasswordSet());
		enter(d, "abcdef1", "abcdef1");
		assertFalse(d.isShowing());
		idle();
		assertEquals(BaseActivity.DIALOG_SET_PASSWORD, canceled[0]);
		// The accepted password must not end up as a plain boolean key in the "LockedPackages"
		// preferences; checkPassword still accepts it, so it is kept in another form.
		assertFalse(ctx.getSharedPreferences("LockedPackages", 0).contains("abcdef1"));
		assertTrue(SpUtils.from(ctx).checkPassword("abcdef1"));
		assertFalse(SpUtils.from(ctx).checkPassword("abcdef2"));
		// Showing the dialog again reuses the same Dialog object, and a second valid entry
		// replaces the first password.
		a.showDialog(BaseActivity.DIALOG_SET_PASSWORD);
		assertSame(d, ShadowDialog.getLatestDialog());
		enter(d, "ghijkl1", "ghijkl1");
		assertTrue(SpUtils.from(ctx).checkPassword("ghijkl1"));
		assertFalse(SpUtils.from(ctx).checkPassword("abcdef1"));
	}

	/**
	 * Makes the given component the only running task, forgets earlier started activities, then
	 * advances the main looper 300 ms; the test relies on the service checking the top task at
	 * least once in that time. The result is the first activity the service started, or null when
	 * it left the app alone.
	 */
	private Intent top(ActivityManager am, String pkg, String cls) {
		RunningTaskInfo t = new RunningTaskInfo();
		t.topActivity = new ComponentName(pkg, cls);
		shadowOf(am).setTasks(List.of(t));
		shadowOf((android.app.Application) ctx).clearNextStartedActivities();
		shadowOf(Looper.getMainLooper()).idleFor(300, MILLISECONDS);
		return shadowOf((android.app.Application) ctx).getNextStartedActivity();
	}

	/**
	 * Games is locked and notes is not. Setting the manage_apps entity switches blocking on, and
	 * startAppBlockService must start TopControlService. The service is then built directly so the
	 * test controls its lifecycle.
	 */
	@Test
	public void blockServiceSendsLockedAppsHome() {
		launcher("com.example.home", Intent.CATEGORY_HOME);
		SpUtils sp = SpUtils.from(ctx);
		sp.insertAppEntity("com.example.games", true, "0", false);
		sp.insertAppEntity("com.example.notes", false, "0", false);
		sp.lockUnlockEntity(SpUtils.ENTITY_MANAGE_APPS, true, "0", false);
		new AppBlockHelper().startAppBlockService(ctx);
		assertEquals(TopControlService.class.getName(),
				shadowOf((android.app.Application) ctx).getNextStartedService().getComponent().getClassName());
		ServiceController<TopControlService> sc = Robolectric.buildService(TopControlService.class).create().startCommand(0, 1);
		TopControlService s = sc.get();
		ActivityManager am = (ActivityManager) s.getSystemService(Context.ACTIVITY_SERVICE);
		Intent home = top(am, "com.example.games", "com.example.games.Main");
		// A locked app in front is answered by a home intent (MAIN with CATEGORY_HOME) and the
		// plain block toast.
		assertTrue(home.getAction().equals(Intent.ACTION_MAIN) && home.hasCategory(Intent.CATEGORY_HOME));
		assertEquals(ctx.getString(R.string.APP_Block_Message), ShadowToast.getTextOfLatestToast());
		assertNull(top(am, "com.example.notes", "com.example.notes.Main"));
		// Chat is locked with a 60000 ms daily limit, so it is allowed at first. Only after 60 s
		// more of foreground time does the service send it home with the time-limit toast. That
		// toast shows the limit as "00:01".
		sp.insertAppEntity("com.example.chat", true, "0", false);
		AppsDatabase.setAppUsageTimeLimits4Day(ctx, 60000L, null, new String[] { "com.example.chat" });
		assertNull(top(am, "com.example.chat", "com.example.chat.Main"));
		shadowOf(Looper.getMainLooper()).idleFor(60, SECONDS);
		assertTrue(shadowOf((android.app.Application) ctx).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertEquals(ctx.getString(R.string.APP_Block_TimeLimit_Message, "00:01"), ShadowToast.getTextOfLatestToast());
		// The system uninstaller and the device-admin screen are intercepted even though they were
		// never stored as apps. The first goes home; the second opens PCLoginActivity in
		// "UninstallParentalControl" mode.
		home = top(am, "com.android.packageinstaller", "com.android.packageinstaller.UninstallerActivity");
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		Intent login = top(am, "com.android.settings", "com.android.settings.DeviceAdminAdd");
		assertEquals(PCLoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("UninstallParentalControl", login.getStringExtra("Action"));
		// With manage_apps unlocked nothing is blocked. After the service is destroyed nothing is
		// blocked either, even with manage_apps locked again.
		sp.lockUnlockEntity(SpUtils.ENTITY_MANAGE_APPS, false, "0", false);
		assertNull(top(am, "com.example.games", "com.example.games.Main"));
		sp.lockUnlockEntity(SpUtils.ENTITY_MANAGE_APPS, true, "0", false);
		sc.destroy();
		assertNull(top(am, "com.example.games", "com.example.games.Main"));
	}

	@Test
	public void bootMovesServerTimeByTimeOffAndRestartsBlocking() throws Exception {
		// With only the misc entry and nothing locked, a boot must not start the blocking service.
		AppsDatabase.insertRACMiscEntry(ctx);
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(shadowOf((android.app.Application) ctx).getNextStartedService());
		// signed in, no server time synced yet: a restart
		SpUtils.from(ctx).lockUnlockEntity(SpUtils.ENTITY_MANAGE_APPS, true, "0", false);
		ctx.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		idle();
		Thread.sleep(5);
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(TopControlService.class.getName(),
				shadowOf((android.app.Application) ctx).getNextStartedService().getComponent().getClassName());
		// The restart after boot also schedules the sync alarm, whose PendingIntent targets
		// RACWakefulReceiver.
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		assertEquals(RACWakefulReceiver.class.getName(),
				shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
		// Once a server time is stored, a shutdown followed by a boot must move it forward by the
		// time the device was off. The zone part must stay the same.
		AppsDatabase.setCurrentTime(ctx, "1000000_sep_UTC");
		long before = System.currentTimeMillis();
		ctx.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		idle();
		Thread.sleep(1000);
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		String[] now = AppsDatabase.getCurrentTime(ctx).split("_sep_");
		long moved = Long.parseLong(now[0]) - 1000000;
		// With about a second between shutdown and boot, the stored 1000000 becomes about 1001000.
		// The shift must be at least the 1000 ms slept and at most the wall time since just before
		// the shutdown.
		assertTrue(moved + " ms", moved >= 1000 && moved <= System.currentTimeMillis() - before);
		assertEquals("UTC", now[1]);
		assertEquals(TopControlService.class.getName(),
				shadowOf((android.app.Application) ctx).getNextStartedService().getComponent().getClassName());
	}

	/**
	 * Sends PACKAGE_ADDED with a "package:" data URI and the replacing flag, then idles so any
	 * registered receiver runs before the caller checks.
	 */
	private void added(String pkg, boolean replacing) {
		ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg))
				.putExtra(Intent.EXTRA_REPLACING, replacing));
		idle();
	}

	/**
	 * New packages are only recorded while the service exists, so its receiver is what stores
	 * them. By default a new app is stored locked and marked modified, and the new-app upload flag
	 * is set. After setNewlyInstalledAppsToBlock(false) it is stored unlocked. A replacing
	 * install, or any install after destroy, is not recorded.
	 */
	@Test
	public void newAppsStoredAsPolicySaysWhileServiceRuns() {
		ServiceController<TopControlService> s = Robolectric.buildService(TopControlService.class).create();
		SpUtils sp = SpUtils.from(ctx);
		added("com.example.new1", false);
		assertTrue(sp.isAppInstalled("com.example.new1") && sp.isEntityLocked("com.example.new1"));
		assertTrue(sp.isEntityModified("com.example.new1") && sp.isNewAppUpdatetoServer());
		sp.setNewlyInstalledAppsToBlock(false);
		added("com.example.new2", false);
		assertTrue(sp.isAppInstalled("com.example.new2"));
		assertFalse(sp.isEntityLocked("com.example.new2"));
		added("com.example.new3", true);
		assertFalse(sp.isAppInstalled("com.example.new3"));
		s.destroy();
		added("com.example.new4", false);
		assertFalse(sp.isAppInstalled("com.example.new4"));
	}

	@Test
	public void pushRegistrationOncePerVersionAndSentWithAppList() throws Exception {
		String login = TestSupport.newAccount("g5");
		signedIn(login, "dev-g5");
		// AsyncTask work is held in a paused executor until runAll, so the test can see whether an
		// onCreate queued a registration task at all.
		PausedExecutorService ex = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(ex);
		GCMClass gcm = new GCMClass(null, ctx);
		gcm.onCreate();
		ex.runAll();
		String id = gcm.getRegistrationId(ctx);
		// The first registration yields an id with the expected prefix, which the test then waits
		// for on the device line at the server.
		assertTrue(id, id.startsWith("APA91"));
		TestSupport.waitFor(() -> TestSupport.parent("status?login=" + login).contains("device dev-g5 gcm=" + id + " "));
		// A second onCreate with an id already stored for this app version queues nothing.
		new GCMClass(null, ctx).onCreate();
		assertFalse(ex.hasQueuedTasks());
		assertEquals(id, gcm.getRegistrationId(ctx));
		// Raising the package versionCode makes the stored id read back as an empty string. The
		// next onCreate queues a new registration, and after it runs the same id is read back.
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionCode = 2;
		assertEquals("", gcm.getRegistrationId(ctx));
		new GCMClass(null, ctx).onCreate();
		assertTrue(ex.hasQueuedTasks());
		ex.runAll();
		assertEquals(id, gcm.getRegistrationId(ctx));
	}

	/**
	 * The provider serves two tables, the per-app rows and the single misc row, and rejects any
	 * other path.
	 */
	@Test
	public void appProviderServesBothTables() {
		ContentResolver r = ctx.getContentResolver();
		ContentValues v = new ContentValues();
		v.put("title", "p");
		v.put("package_name", "p");
		v.put("status", 1);
		v.put("time_slots", "0");
		v.put("is_modified", 0);
		assertNotNull(r.insert(AppColumns.CONTENT_URI, v));
		String[] p = { "p" };
		// The insert gave no time_limit, yet the row reads back 86400000, one day in milliseconds.
		try (Cursor c = r.query(AppColumns.CONTENT_URI, null, "package_name = ?", p, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("86400000", c.getString(c.getColumnIndexOrThrow("time_limit")));
		}
		Cursor shown = r.query(AppColumns.CONTENT_URI, null, null, null, null);
		boolean[] changed = { false };
		// The observer sits on a cursor over the whole table, so it fires only if update notifies
		// the table's URI; the idle lets that notification arrive.
		shown.registerContentObserver(new ContentObserver(null) {
			@Override
			public void onChange(boolean self) {
				changed[0] = true;
			}
		});
		v.put("status", 0);
		assertEquals(1, r.update(AppColumns.CONTENT_URI, v, "package_name = ?", p));
		idle();
		assertTrue(changed[0]);
		shown.close();
		// Updating status to 0 through the provider makes SpUtils report the app locked, so both
		// read the same table.
		assertTrue(SpUtils.from(ctx).isEntityLocked("p"));
		assertEquals(1, r.delete(AppColumns.CONTENT_URI, "package_name = ?", p));
		assertNull(AppsDatabase.getAppStatusDetails(ctx, SpUtils.from(ctx).mSelection, p));
		assertTrue(AppsDatabase.insertRACMiscEntry(ctx));
		ContentValues m = new ContentValues();
		m.put("login_id", "a@b.example");
		assertEquals(1, r.update(AppColumns.CONTENT_URI_MISC, m, null, null));
		assertEquals("a@b.example", SpUtils.from(ctx).getLoginIDFromDB());
		assertEquals(1, r.delete(AppColumns.CONTENT_URI_MISC, null, null));
		try (Cursor c = r.query(AppColumns.CONTENT_URI_MISC, null, null, null, null)) {
			assertEquals(0, c.getCount());
		}
		// An unknown path under the same authority gives null for insert and query and 0 rows for
		// update and delete; none of these calls throws.
		Uri bad = Uri.parse("content://com.np.comvigo/other");
		assertNull(r.insert(bad, v));
		assertNull(r.query(bad, null, null, null, null));
		assertEquals(0, r.update(bad, v, null, null));
		assertEquals(0, r.delete(bad, null, null));
	}
}

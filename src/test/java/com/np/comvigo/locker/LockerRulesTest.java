/*
 * Rule tests for when an app counts as locked, which message explains it, how a new server day
 * resets usage, how old plain passwords are moved, and how credentials are compared. setUp creates
 * the misc entry and stores SUN_10 as the server time in UTC. Every expected slot, day name and
 * reset below follows from that fixed instant.
 */
package com.np.comvigo.locker;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.np.comvigo.R;
import com.np.comvigo.TestSupport;
import com.np.comvigo.pc.applicationlocker.AppsDatabase;
import com.np.comvigo.pc.applicationlocker.SpUtils;
import com.np.comvigo.pc.clientserver.CredentialsHelper;
import com.np.comvigo.pc.remoteappscontrol.RACUtils;

import java.time.Instant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockerRulesTest {
	/**
	 * Fixed instant used as the stored server time; the "Sunday" and "Monday" texts in the slot
	 * messages are worked out from it.
	 */
	private static final long SUN_10 = Instant.parse("2024-01-07T10:00:00Z").toEpochMilli();
	private Context ctx;
	private SpUtils sp;

	@Before
	public void setUp() {
		ctx = TestSupport.app();
		sp = SpUtils.from(ctx);
		AppsDatabase.insertRACMiscEntry(ctx);
		AppsDatabase.setCurrentTime(ctx, SUN_10 + "_sep_UTC");
	}

	/**
	 * The time-limit message with a limit given as "HH:MM".
	 */
	private String limitMessage(String hhmm) {
		return String.format(ctx.getString(R.string.APP_Block_TimeLimit_Message), hhmm);
	}

	/**
	 * The time already spent today by one package, read from its stored status details.
	 */
	private long spent(String pkg) {
		return AppsDatabase.getAppStatusDetails(ctx, sp.mSelection, new String[] { pkg }).timeSpent;
	}

	@Test
	public void lockStatusLimitAndTimeSlotsGiveTheirMessages() {
		// A locked app with no limit and slot list "0" is locked outright and gets the plain block
		// message.
		sp.insertAppEntity("a", true, "0", false);
		assertTrue(sp.isEntityLocked("a"));
		assertEquals(ctx.getString(R.string.APP_Block_Message), sp.getAppBlockMessage());

		String[] b = { "b" };
		// The first argument of setAppUsageTimeLimits4Day is the daily limit and the second the
		// time spent. A locked app with a 5400000 ms limit stays usable until the spent time
		// reaches it. It then gets the time-limit message with 5400000 ms shown as "01:30".
		sp.insertAppEntity("b", true, "0", false);
		AppsDatabase.setAppUsageTimeLimits4Day(ctx, 5400000L, null, b);
		assertFalse(sp.isEntityLocked("b"));
		AppsDatabase.setAppUsageTimeLimits4Day(ctx, null, 5400000L, b);
		assertTrue(sp.isEntityLocked("b"));
		assertEquals(limitMessage("01:30"), sp.getAppBlockMessage());

		// RACUtils.getCurrentTime turns the server instant and zone into a slot number, 21 here.
		// An unlocked app whose slot list ",5,21," holds that number is not locked.
		int now = RACUtils.getCurrentTime(SUN_10, "UTC");
		assertEquals(21, now);
		String[] c = { "c" };
		sp.insertAppEntity("c", false, ",5," + now + ",", false);
		assertFalse(sp.isEntityLocked("c"));
		// Use up to a one-hour limit locks the app even inside an allowed slot, and the limit
		// message wins.
		AppsDatabase.setAppUsageTimeLimits4Day(ctx, 3600000L, null, c);
		AppsDatabase.setAppUsageTimeLimits4Day(ctx, null, 3600000L, c);
		assertTrue(sp.isEntityLocked("c"));
		assertEquals(limitMessage("01:00"), sp.getAppBlockMessage());
		// Once the current slot is missing from the list, the app is locked and the message names
		// the next listed slot. With ",5,66," that is a Monday time. With only ",5," left, lower
		// than the current 21, it is a Sunday time again, so the search goes round the week.
		sp.lockUnlockEntity("c", false, ",5,66,", false);
		assertTrue(sp.isEntityLocked("c"));
		assertTrue(sp.getAppBlockMessage(), sp.getAppBlockMessage().contains("Monday - 08:30"));
		sp.lockUnlockEntity("c", false, ",5,", false);
		assertTrue(sp.isEntityLocked("c"));
		assertTrue(sp.getAppBlockMessage(), sp.getAppBlockMessage().contains("Sunday - 02:00"));
	}

	@Test
	public void newServerDayResetsTimeSpentAndNotifiedFlag() {
		// Spent time is 600000 ms of a one-hour limit and the notified flag is set. Moving the
		// server time on by one hour keeps both. Moving it on by 86400000 ms, a full day, clears
		// both and stores the new time exactly as given.
		String[] a = { "a" };
		sp.insertAppEntity("a", false, "0", false);
		AppsDatabase.setAppUsageTimeLimits4Day(ctx, 3600000L, null, a);
		AppsDatabase.setAppUsageTimeLimits4Day(ctx, null, 600000L, a);
		AppsDatabase.setRVAppsNotifiedToUserFlag(ctx, true);
		AppsDatabase.setCurrentTime(ctx, (SUN_10 + 3600000L) + "_sep_UTC");
		assertEquals(600000L, spent("a"));
		assertTrue(AppsDatabase.isRVAppsNotifiedToUser(ctx));
		AppsDatabase.setCurrentTime(ctx, (SUN_10 + 86400000L) + "_sep_UTC");
		assertEquals(0L, spent("a"));
		assertFalse(AppsDatabase.isRVAppsNotifiedToUser(ctx));
		assertEquals((SUN_10 + 86400000L) + "_sep_UTC", AppsDatabase.getCurrentTime(ctx));
	}

	@Test
	public void plainPasswordsAreMovedOnlyOnceOneWasSet() {
		SharedPreferences prefs = ctx.getSharedPreferences("LockedPackages", Context.MODE_PRIVATE);
		// lockUnlockEntity keeps a boolean under the entity key in "LockedPackages". checkPassword
		// must not accept that key as a password while no password is set.
		sp.lockUnlockEntity(SpUtils.ENTITY_MANAGE_APPS, true, "0", false);
		assertFalse(sp.checkPassword(SpUtils.ENTITY_MANAGE_APPS));
		assertTrue(prefs.getBoolean(SpUtils.ENTITY_MANAGE_APPS, false));
		// An older stored password is a boolean key equal to the password itself plus
		// "password_set". A wrong guess leaves it alone. The right one is accepted, its plain key
		// is removed, and it is still accepted afterwards in its new form.
		prefs.edit().putBoolean("oldpass1", true).putBoolean("password_set", true).commit();
		assertFalse(sp.checkPassword("other12"));
		assertTrue(sp.checkPassword("oldpass1"));
		assertFalse(prefs.contains("oldpass1"));
		assertTrue(sp.isPasswordSet() && sp.checkPassword("oldpass1"));
		// setPassword replaces whatever was stored, including the moved password.
		sp.setPassword("second2");
		assertTrue(sp.checkPassword("second2"));
		assertFalse(sp.checkPassword("oldpass1"));
		assertFalse(sp.checkPassword("wrong12"));
	}

	@Test
	public void credentialsCompareIgnoresLoginCaseAndUsernameOnlyOnLogin() {
		// Login is compared ignoring case and the password with case. The user name is compared,
		// ignoring case, only when the last argument is false; when it is true any user name
		// passes.
		CredentialsHelper h = new CredentialsHelper(ctx);
		h.setCredentials("Parent@Test.example", "Secret1", "Kid", "0");
		assertTrue(h.compareCredentials("parent@test.EXAMPLE", "Secret1", "someone", true));
		assertFalse(h.compareCredentials("parent@test.example", "SECRET1", "someone", true));
		assertFalse(h.compareCredentials("parent@test.example", "Secret1", "someone", false));
		assertTrue(h.compareCredentials("parent@test.example", "Secret1", "KID", false));
		assertFalse(h.compareCredentials("parent@test.example", "wrong", "Kid", true));
		assertFalse(h.compareCredentials("other@test.example", "Secret1", "Kid", true));
	}
}

/*
 * Static helpers that the test classes share. They give the application Context, wait for
 * conditions by repeatedly draining the main looper, create fresh accounts through
 * SoapClientToCustomerWS after StandInServers.start(), and make plain HTTP calls to the parent
 * endpoint. Replies from background work arrive through the main looper, so waitFor drives it
 * instead of only sleeping.
 */
package com.np.comvigo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.np.comvigo.utils.SoapClientToCustomerWS;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.StandInServers;

/** Shared steps of the tests: the stand-in servers, waiting for background replies, the parent's side. */
public final class TestSupport {

	private TestSupport() {
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (background replies come back through it). */
	public static void waitFor(BooleanSupplier condition) {
		// The wait gives up after 15 seconds, polling about every 20 ms. The final assert checks
		// once more, so a condition reached right at the deadline still passes.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and keeps polling until the deadline instead of
				// stopping early.
				Thread.currentThread().interrupt();
			}
		}
		assertTrue("condition not reached in time", condition.getAsBoolean());
	}

	/** Creates an account at the customer web service stand-in, as PCRegisterActivity does. */
	public static String newAccount(String name) {
		StandInServers.start();
		// nanoTime makes each login unique, so repeated runs never register an address that
		// already exists.
		String login = name + "-" + System.nanoTime() + "@test.example";
		// The test fails unless registerUser returns exactly 1.
		assertTrue(new SoapClientToCustomerWS().registerUser(login, login, login, app()) == 1);
		return login;
	}

	/** The parent's side of the apps-control stand-in, e.g. parent("account?login=..&active=0"). */
	public static String parent(String query) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://rac.example/parent/" + query).openConnection();
			// For statuses of 400 and above the error stream is read, so the body of a failed
			// reply is returned as text rather than thrown.
			try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			// Any URL, network or I/O failure fails the calling test as an AssertionError.
			throw new AssertionError(e);
		}
	}
}

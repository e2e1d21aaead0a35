package com.aldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aldabex.connection.Connector;
import com.aldabex.relay.Relay;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestCase {
	/**
	 * Connector and the toasts are reset so that each call sees only its own login. Opening Info
	 * sends the first request, and null means the login worked and the account list was filled.
	 */
	private static String firstRequestToast(String email, String password) {
		Connector.init();
		ShadowToast.reset();
		prefs().edit().putString("email", email).putString("password", password).commit();
		open(Info.class);
		await(() -> toast() != null || MT4Remote.accounts.length() > 0);
		return toast();
	}

	@Test
	public void eachRelayReplyGivesItsToast() throws Exception {
		assertNull(firstRequestToast("demo@example.com", "secret"));
		assertEquals("1001 1000", MT4Remote.accounts);
		assertTrue(Connector.connected && Connector.authenticated && Connector.connectorAvailable);

		assertEquals(str(R.string.connector_not_connected), firstRequestToast("offline@example.com", "secret"));
		assertEquals(str(R.string.auth_failed), firstRequestToast("demo@example.com", "wrong"));
		assertEquals(str(R.string.expired), firstRequestToast("old@example.com", "secret"));
		assertEquals(str(R.string.login_failed), firstRequestToast("busy@example.com", "secret"));
		// After the busy reply, Connector counts as not connected.
		assertFalse(Connector.connected);
		Relay.stop();
		try {
			assertEquals(str(R.string.server_down), firstRequestToast("demo@example.com", "secret"));
		} finally {
			// The Relay is restarted even if the assertion fails, since later tests need it
			// running.
			Relay.start();
		}
		assertFalse(Connector.running);
	}

	@Test
	public void unconfiguredSendsNoRequest() {
		open(Info.class);
		assertEquals("Fill in your account settings", Connector.errorString);
		// Without a stored configuration no socket is opened; only errorString is set.
		assertNull(Connector.socket);
		assertFalse(Connector.running);
	}
}

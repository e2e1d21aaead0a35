/*
 * Checks how Connector handles errors. Error replies appear in an alert after the connection_error
 * text, a second Get is refused while a request is still running, and a dropped socket is opened
 * again without any alert. Connector's state is static and is reset by AppTestCase before each
 * test.
 */
package com.aldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TableLayout;

import com.aldabex.connection.Connector;
import com.aldabex.relay.Relay;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ConnectionTest extends AppTestCase {
	@Test
	public void errorRepliesShowTheErrorDialog() {
		loginDemo();
		// The Relay has no account 9999, and its reply after "error: " is put into the alert.
		MT4Remote.selectedAccount = 9999;
		prefs().edit().putString("quotes9999", "EURUSD").commit();
		Quotes quotes = open(Quotes.class);
		await(() -> dialog() != null);
		assertEquals(str(R.string.connection_error) + "\nerror: unknown account 9999", dialog());
		assertFalse(Connector.running);

		ShadowDialog.reset();
		// Get returns true once it accepts the request; the Relay answers get_news with "Command
		// not processed", which is shown the same way.
		assertTrue(Connector.Get(quotes, "1001/get_news", "", false, quotes, quotes.getResources(), prefs()));
		await(() -> dialog() != null);
		assertEquals(str(R.string.connection_error) + "\nCommand not processed", dialog());
	}

	@Test
	public void aBusyConnectorRefusesASecondRequest() {
		loginDemo();
		Quotes quotes = open(Quotes.class);
		assertTrue(Connector.Get(quotes, "1001/get_info", "", false, quotes, quotes.getResources(), prefs()));
		// The first request is still running, so the immediate second one returns false and fills
		// errorString.
		assertFalse(Connector.Get(quotes, "1001/get_info", "", false, quotes, quotes.getResources(), prefs()));
		assertEquals("Connector context is busy", Connector.errorString);
	}

	@Test
	public void aLostConnectionIsMadeAgain() throws Exception {
		loginDemo();
		prefs().edit().putString("quotes1001", "EURUSD").commit();
		Quotes quotes = open(Quotes.class);
		TableLayout table = (TableLayout) quotes.findViewById(R.id.tableQuotes);
		await(() -> table.getChildCount() == 3);
		// Restarting the Relay drops the socket Connector holds. The refresh must fail once,
		// reconnect and fill both rows again, with failCounter within FAIL_LIMIT and no alert
		// shown.
		Relay.stop();
		Relay.start();
		quotes.findViewById(R.id.btnRefresh).performClick();
		await(() -> Connector.failCounter == 1 && Connector.connected && !Connector.running && table.getChildCount() == 3);
		assertTrue(Connector.failCounter <= Connector.FAIL_LIMIT);
		assertNull(dialog());
	}
}

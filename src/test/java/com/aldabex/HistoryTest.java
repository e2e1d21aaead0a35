/*
 * Checks the History table. The empty table has three header rows, and each closed order adds one
 * row. A record with too few fields is skipped and shows exactly one "Broken transmission." alert.
 */
package com.aldabex;

import static org.junit.Assert.assertEquals;

import android.widget.TableLayout;

import com.aldabex.relay.Relay;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HistoryTest extends AppTestCase {
	static TableLayout table(History history) {
		return (TableLayout) history.findViewById(R.id.tableHistoryOrders);
	}

	@Test
	public void showsARowPerClosedOrder() {
		loginDemo();
		// Two orders placed and closed on the Relay become two history rows, giving five rows with
		// the three headers.
		Relay.request("1001/send_order/EURUSD/BUY/0.1/0/3/0/0/price/price/off/0");
		Relay.request("1001/send_order/USDJPY/SELL/1/0/3/0/0/price/price/off/0");
		Relay.request("1001/close_all/all");
		History history = open(History.class);
		await(() -> table(history).getChildCount() == 5);
		assertEquals("SELL", QuotesTest.cell(table(history), 4, 0));
		// Row 4 is the second closed order, the USDJPY sell, with its profit in column 7 to two
		// decimals.
		assertEquals("-20.00", QuotesTest.cell(table(history), 4, 7));
	}

	@Test
	public void emptyKeepsTheHeadersAndABrokenRowGivesOneError() {
		loginDemo();
		History history = open(History.class);
		await(() -> !com.aldabex.connection.Connector.running);
		assertEquals(3, table(history).getChildCount());

		// Records are split on "&" and fields on "|". The first record has only three fields, so
		// only the second one adds a row.
		history.ProcessResult("5001|t|BUY&5002|t|SELL|0.1|EURUSD|1.1|0|0|0|5.00");
		assertEquals(4, table(history).getChildCount());
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof android.app.ProgressDialog)).count());
		assertEquals(str(R.string.connection_error) + "\nBroken transmission.", dialog());
	}
}

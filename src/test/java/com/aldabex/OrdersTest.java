/*
 * Checks the open orders table in portrait and landscape, and the close all flow, using orders
 * placed on the relay for account 1001 and QuotesTest.cell to read cells. The table's first two
 * children are not order rows, so the n-th order sits at child n+1: one order gives 3 children,
 * two give 4, none gives 2.
 */
package com.aldabex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.TableLayout;

import com.aldabex.relay.Relay;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;

public class OrdersTest extends AppTestCase {
	static TableLayout table(Orders orders) {
		return (TableLayout) orders.findViewById(R.id.tableOrders);
	}

	@Test
	public void showsARowPerOpenOrderAndEditOpensThatOrder() {
		loginDemo();
		Relay.request("1001/send_order/EURUSD/BUY/0.1/0/3/0/0/price/price/off/0");
		// The type is sent as Sell_Limit; the relay upper-cases it, so the row reads SELL_LIMIT.
		Relay.request("1001/send_order/GBPUSD/Sell_Limit/0.2/1.27000/3/20/40/pips/pips/off/0");
		Orders orders = open(Orders.class);
		await(() -> table(orders).getChildCount() == 4);
		// Portrait shows a toast pointing to landscape for more columns, and rows of 6 cells.
		assertEquals(str(R.string.more_in_landscape), toast());
		ViewGroup row = (ViewGroup) table(orders).getChildAt(3);
		assertEquals(6, row.getChildCount());
		assertEquals("SELL_LIMIT 0.2 GBPUSD 1.27000", QuotesTest.cell(table(orders), 3, 0) + " " + QuotesTest.cell(table(orders), 3, 1) + " "
				+ QuotesTest.cell(table(orders), 3, 2) + " " + QuotesTest.cell(table(orders), 3, 3));
		// Row 2 is ticket 5001, whose profit column shows -2.00 from the 2-pip spread at 0.1 lot.
		assertEquals("-2.00", QuotesTest.cell(table(orders), 2, 4));

		// The sixth cell opens OrderManage with that row's ticket as the ticket extra.
		row.getChildAt(5).performClick();
		Intent edit = shadowOf(orders).getNextStartedActivity();
		assertEquals(OrderManage.class.getName(), edit.getComponent().getClassName());
		assertEquals("5002", edit.getStringExtra("ticket"));
	}

	@Test
	public void landscapeShowsTheExtraColumns() {
		loginDemo();
		Relay.request("1001/send_order/EURUSD/BUY/0.1/0/3/20/0/pips/price/off/0");
		// Both quarter turns count as landscape; the screen is opened again for each so it lays
		// out under the new rotation.
		for (int rotation : new int[] {Surface.ROTATION_90, Surface.ROTATION_270}) {
			shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
			Orders orders = open(Orders.class);
			await(() -> table(orders).getChildCount() == 3);
			assertEquals(9, ((ViewGroup) table(orders).getChildAt(2)).getChildCount());
			// In landscape, column 4 holds the SL: 20 pips below the 1.08520 fill is 1.08520 -
			// 0.0020 = 1.08320.
			assertEquals("1.08320", QuotesTest.cell(table(orders), 2, 4));
		}
	}

	@Test
	public void closeAllAsksThenClosesEveryOrderAndReloads() {
		loginDemo();
		// With confirm_trades on, close all first asks in a dialog.
		prefs().edit().putBoolean("confirm_trades", true).commit();
		Relay.request("1001/send_order/EURUSD/BUY/0.1/0/3/0/0/price/price/off/0");
		Relay.request("1001/send_order/USDJPY/SELL/0.1/0/3/0/0/price/price/off/0");
		Orders orders = open(Orders.class);
		await(() -> table(orders).getChildCount() == 4);
		orders.findViewById(R.id.btnCloseAllOrders).performClick();
		assertEquals(str(R.string.confirmCloseAll) + " " + str(R.string.confirmCloseAllPositions), dialog());
		press(DialogInterface.BUTTON_POSITIVE);
		// Success is the order_ok dialog plus the table shrinking back to its two non-order rows.
		await(() -> str(R.string.order_ok).equals(dialog()) && table(orders).getChildCount() == 2);
		assertEquals(0, Relay.account("1001").orders.size());
		assertEquals(2, Relay.account("1001").history.size());
	}
}

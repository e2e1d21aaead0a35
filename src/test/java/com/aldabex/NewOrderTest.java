/*
 * Checks NewOrder's form. Validation checks price, then size, then symbols, and sends no order.
 * Stored defaults fill the form, a confirmation alert comes before sending, and the placed order
 * is on the Relay and in the Orders table after a refresh.
 */
package com.aldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.aldabex.relay.Relay;

import org.junit.Test;

public class NewOrderTest extends AppTestCase {
	@Test
	public void checksPriceThenSizeThenSymbols() {
		loginDemo();
		NewOrder screen = open(NewOrder.class);
		// No quotes are stored, so the screen warns about symbols as soon as it opens.
		assertEquals(str(R.string.no_symbols), toast());
		((Spinner) screen.findViewById(R.id.spinnerNewOrderType)).setSelection(2);
		screen.findViewById(R.id.btnNewOrderPlace).performClick();
		assertEquals(str(R.string.no_price), toast());
		((EditText) screen.findViewById(R.id.txtNewOrderPrice)).setText("1.08000");
		screen.findViewById(R.id.btnNewOrderPlace).performClick();
		assertEquals(str(R.string.no_size), toast());
		((EditText) screen.findViewById(R.id.txtNewOrderSize)).setText("0.1");
		screen.findViewById(R.id.btnNewOrderPlace).performClick();
		assertEquals(str(R.string.no_symbols), toast());
		assertEquals(0, Relay.account("1001").orders.size());
	}

	@Test
	public void placesAnOrderWithTheDefaultsAfterConfirmingAndOrdersListsIt() {
		loginDemo();
		prefs().edit().putString("quotes1001", "GBPUSD|EURUSD").putString("default_lot", "0.3").putString("default_sl", "20")
				.putString("default_tp", "40").putBoolean("confirm_trades", true).commit();
		Orders orders = open(Orders.class);
		await(() -> OrdersTest.table(orders).getChildCount() == 2);
		orders.findViewById(R.id.btnNewOrder).performClick();
		Intent intent = shadowOf(orders).getNextStartedActivity();
		NewOrder screen = open(NewOrder.class, intent);
		assertEquals("0.3", text(screen, R.id.txtNewOrderSize));
		// A stored default stop loss turns on pip mode for SL.
		assertTrue(((ToggleButton) screen.findViewById(R.id.btnNewOrderSLPips)).isChecked());
		assertEquals("40", text(screen, R.id.txtNewOrderTP));
		// The default type takes no price, so the price field is disabled.
		assertFalse(screen.findViewById(R.id.txtNewOrderPrice).isEnabled());
		((Spinner) screen.findViewById(R.id.spinnerNewOrderSymbol)).setSelection(1);
		screen.findViewById(R.id.btnNewOrderPlace).performClick();
		assertEquals("Place Buy EURUSD lot size 0.3 SL: 20 pips TP: 40 pips?", dialog());
		press(DialogInterface.BUTTON_POSITIVE);
		await(() -> str(R.string.order_ok).equals(dialog()));
		// The neutral button on the success alert closes the order screen.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(screen.isFinishing());

		Relay.Order o = Relay.account("1001").orders.get(0);
		assertEquals("BUY EURUSD 0.3", o.type + " " + o.symbol + " " + o.size);
		assertEquals(1.0852, o.price, 1e-9);
		// With a pip of 0.0001, the price 1.0852 minus 20 pips gives 1.0832, and plus 40 pips
		// gives 1.0892.
		assertEquals(1.0832, o.sl, 1e-9);
		assertEquals(1.0892, o.tp, 1e-9);
		orders.findViewById(R.id.btnRefreshOrders).performClick();
		// The table grows from two to three rows, and the new order's symbol is in column 2 of row
		// 2.
		await(() -> OrdersTest.table(orders).getChildCount() == 3);
		assertEquals("EURUSD", QuotesTest.cell(OrdersTest.table(orders), 2, 2));
	}
}

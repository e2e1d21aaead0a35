/*
 * Drives the order detail screen and its modify flow against orders placed directly on the relay
 * for account 1001, where tickets count up from 5001 in placement order. manage opens the detail
 * screen for a ticket and waits until the ticket field shows it, so later reads see that order.
 * The tests click buttons, open each started activity by hand from the shadow's next started
 * intent, and check dialogs, toasts and the relay account's order and history lists.
 */
package com.aldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.aldabex.relay.Relay;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class OrderManageTest extends AppTestCase {
	/**
	 * The wait on the ticket field lets callers read the other fields only once the screen shows
	 * this order.
	 */
	static OrderManage manage(String ticket) {
		OrderManage screen = open(OrderManage.class, new Intent(RuntimeEnvironment.getApplication(), OrderManage.class).putExtra("ticket", ticket));
		await(() -> text(screen, R.id.ModifyOrderTicket).equals(ticket));
		return screen;
	}

	@Test
	public void showsTheOrderAndClosingGivesTheProfitOrDeleted() {
		loginDemo();
		// A market BUY of 0.1 lot fills at the ask, 1.08520, as ticket 5001; the next line places
		// a pending BUY_STOP, ticket 5002, which earns no profit.
		Relay.request("1001/send_order/EURUSD/BUY/0.1/0/3/0/0/price/price/off/0");
		Relay.request("1001/send_order/GBPUSD/BUY_STOP/0.2/1.27000/3/0/0/price/price/off/0");
		OrderManage screen = manage("5001");
		// Profit -2.00 traced: the buy opened at ask 1.08520 and would close at bid 1.08500, a
		// move of -0.0002, which is -2 pips times 0.1 lot times 10 per pip per lot. SL and TP read
		// 0 because both were sent as 0.
		String[] expected = {"BUY", "0.1", "EURUSD", "1.08520", "0.00000", "0.00000", "off", "0.00", "-2.00", "EURUSD", "1.08500 1.08520"};
		int[] ids = {R.id.ModifyOrderType, R.id.ModifyOrderSize, R.id.ModifyOrderSymbol, R.id.ModifyOrderPrice, R.id.ModifyOrderStopLoss,
				R.id.ModifyOrderTakeProfit, R.id.ModifyOrderTS, R.id.ModifyOrderSwap, R.id.ModifyOrderProfit,
				R.id.ModifyOrderCurrentQuotesSymbol, R.id.ModifyOrderCurrentQuotes};
		for (int i = 0; i < ids.length; i++) assertEquals(expected[i], text(screen, ids[i]));

		// Closing a market order shows its profit in a dialog, and the neutral button both
		// dismisses it and finishes the screen.
		screen.findViewById(R.id.btnModifyOrderClose).performClick();
		await(() -> dialog() != null);
		assertEquals(str(R.string.order_closed) + "\n" + str(R.string.profit) + ":-2.00", dialog());
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(screen.isFinishing());

		OrderManage pending = manage("5002");
		// A pending order is deleted rather than closed, so nothing is added to history: only 5001
		// is there, and no open orders remain.
		pending.findViewById(R.id.btnModifyOrderClose).performClick();
		await(() -> str(R.string.order_deleted).equals(dialog()));
		assertEquals(1, Relay.account("1001").history.size());
		assertEquals(0, Relay.account("1001").orders.size());
	}

	@Test
	public void modifySetsStopLossInPipsFromTheOpenPriceAndTakeProfitAsAPrice() {
		loginDemo();
		Relay.request("1001/send_order/EURUSD/BUY/0.1/0/3/0/0/price/price/off/0");
		OrderManage screen = manage("5001");
		screen.findViewById(R.id.btnModifyOrderModify).performClick();
		// The modify screen is opened from the intent the click started, so the test holds it and
		// can type into it.
		ModifyOrder modify = open(ModifyOrder.class, shadowOf(screen).getNextStartedActivity());
		assertEquals("1.08520", text(modify, R.id.txtModifyOrderPrice));

		modify.findViewById(R.id.btnModifyOrderSLPips).performClick();
		Intent askPips = shadowOf(modify).getNextStartedActivity();
		ModifyOrderPips pips = open(ModifyOrderPips.class, askPips);
		assertEquals(str(R.string.modifyOrderLabelSL), text(pips, R.id.lblModifyOrderSetPipsLabel));
		((EditText) pips.findViewById(R.id.txtModifyOrderSetPipsValue)).setText("15");
		pips.findViewById(R.id.btnModifyOrderSetPips).performClick();
		// The pips screen answers through an activity result, which is handed back to the modify
		// screen with receiveResult because nothing passes results between activities opened by
		// hand.
		shadowOf(modify).receiveResult(askPips, shadowOf(pips).getResultCode(), shadowOf(pips).getResultIntent());
		assertEquals("15 pips", text(modify, R.id.txtModifyOrderSL));
		((EditText) modify.findViewById(R.id.txtModifyOrderTP)).setText("1.09000");
		((android.widget.ToggleButton) modify.findViewById(R.id.btnModifyOrderTS)).setChecked(true);
		modify.findViewById(R.id.btnModifyOrderSend).performClick();
		await(() -> str(R.string.order_ok).equals(dialog()));

		Relay.Order o = Relay.account("1001").orders.get(0);
		// 1.0837 is the open price 1.08520 minus 15 pips of 0.0001; measured from the current bid
		// 1.08500 it would be 1.08350, so this pins the open price as the base.
		assertEquals(1.0837, o.sl, 1e-9);
		assertEquals(1.09, o.tp, 1e-9);
		assertTrue(o.trailing);
		screen.findViewById(R.id.btnModifyOrderRefresh).performClick();
		// After refresh the trailing column reads on 15: the relay reports the SL distance from
		// the open price, |1.08520 - 1.08370| / 0.0001 = 15.
		await(() -> text(screen, R.id.ModifyOrderTS).equals("on 15"));
		assertEquals("1.08370", text(screen, R.id.ModifyOrderStopLoss));
	}

	@Test
	public void modifyWithoutAPriceAsksForOne() {
		loginDemo();
		// A BUY_LIMIT is pending, so its price can be edited; emptying the price must stop the
		// send.
		Relay.request("1001/send_order/EURUSD/BUY_LIMIT/0.1/1.08000/3/0/0/price/price/off/0");
		OrderManage screen = manage("5001");
		screen.findViewById(R.id.btnModifyOrderModify).performClick();
		ModifyOrder modify = open(ModifyOrder.class, shadowOf(screen).getNextStartedActivity());
		((EditText) modify.findViewById(R.id.txtModifyOrderPrice)).setText("");
		modify.findViewById(R.id.btnModifyOrderSend).performClick();
		// Checked with no await, so the toast is expected straight from the click.
		assertEquals(str(R.string.no_price), toast());
	}
}

/*
 * Checks the quotes table built from the symbols saved for account 1001, and the toast shown when
 * none are saved. cell reads the text at a row and column and is shared with OrdersTest.
 */
package com.aldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;

public class QuotesTest extends AppTestCase {
	static String cell(TableLayout table, int row, int col) {
		return ((TextView) ((ViewGroup) table.getChildAt(row)).getChildAt(col)).getText().toString();
	}

	@Test
	public void showsARowPerSavedSymbolWithBidAndAsk() {
		loginDemo();
		prefs().edit().putString("quotes1001", "EURUSD|USDJPY").commit();
		Quotes quotes = open(Quotes.class);
		TableLayout table = (TableLayout) quotes.findViewById(R.id.tableQuotes);
		// Two symbols give four children: two leading rows, then one row per symbol from child 2.
		await(() -> table.getChildCount() == 4);
		assertEquals("EURUSD 1.08500 1.08520", cell(table, 2, 0) + " " + cell(table, 2, 1) + " " + cell(table, 2, 2));
		// USDJPY has a bid above 20, so the relay prints three decimals instead of five.
		assertEquals("USDJPY 151.200 151.220", cell(table, 3, 0) + " " + cell(table, 3, 1) + " " + cell(table, 3, 2));
		assertNull(dialog());
	}

	@Test
	public void withoutSavedSymbolsAsksForThem() {
		loginDemo();
		Quotes quotes = open(Quotes.class);
		assertEquals(str(R.string.no_symbols2), toast());
		assertEquals(2, ((TableLayout) quotes.findViewById(R.id.tableQuotes)).getChildCount());
	}
}

/*
 * Edits the symbol list saved for account 1001, kept in the prefs as pipe-separated symbols under
 * quotes1001: a typed symbol goes to the front and the field is cleared, and a long press removes
 * the symbol at that position.
 */
package com.aldabex;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

public class QuotesSettingsTest extends AppTestCase {
	@Test
	public void addsTypedSymbolsOnTopAndLongPressRemoves() {
		loginDemo();
		prefs().edit().putString("quotes1001", "EURUSD|GBPUSD").commit();
		QuotesSettings screen = open(QuotesSettings.class);
		ListView list = (ListView) screen.findViewById(R.id.listQuotes);
		assertEquals(2, list.getAdapter().getCount());
		((EditText) screen.findViewById(R.id.txtNewQuote)).setText("USDJPY");
		screen.findViewById(R.id.btnAddQuote).performClick();
		assertEquals("USDJPY|EURUSD|GBPUSD", prefs().getString("quotes1001", ""));
		assertEquals("", text(screen, R.id.txtNewQuote));

		// Position 1 after the add is EURUSD, so it is removed and USDJPY|GBPUSD remains.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		assertEquals("USDJPY|GBPUSD", prefs().getString("quotes1001", ""));
		assertEquals(2, list.getAdapter().getCount());
	}
}

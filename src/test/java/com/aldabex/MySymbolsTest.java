/*
 * Checks that MySymbols lists the account's symbols sorted, pre-checks the stored ones, and stores
 * the checked symbols pipe-joined in sorted order together with the number listed.
 */
package com.aldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

public class MySymbolsTest extends AppTestCase {
	@Test
	public void listsTheAccountsSymbolsSortedAndSavesTheCheckedOnes() {
		loginDemo();
		prefs().edit().putString("quotes1001", "GBPUSD").commit();
		MySymbols screen = open(MySymbols.class);
		ListView list = (ListView) screen.findViewById(R.id.MySymbolsListView);
		await(() -> list.getAdapter() != null);
		String[] sorted = {"AUDUSD", "EURUSD", "GBPUSD", "USDJPY"};
		assertEquals(sorted.length, list.getAdapter().getCount());
		for (int i = 0; i < sorted.length; i++) assertEquals(sorted[i], list.getAdapter().getItem(i));
		// GBPUSD comes from the stored quotes and sits at position 2 of the sorted list.
		assertTrue(list.isItemChecked(2));
		assertFalse(list.isItemChecked(0));

		list.performItemClick(null, 3, 3);
		list.performItemClick(null, 0, 0);
		// Checking USDJPY and then AUDUSD still stores them in list order, not click order.
		assertEquals("AUDUSD|GBPUSD|USDJPY", prefs().getString("quotes1001", ""));
		// The count stored is the four symbols listed, not the three that were checked.
		assertEquals(4, prefs().getInt("iSymbolsCount1001", 0));
	}
}

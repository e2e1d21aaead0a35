/*
 * Checks that save writes the typed fields and checked boxes to the shared prefs under their keys,
 * marks the app configured and applies the auto refresh delay, and that cancel puts the saved
 * values back into the fields without writing the edits.
 */
package com.aldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;

public class SettingsTest extends AppTestCase {
	private static void type(SettingsActivity s, int id, String value) {
		((EditText) s.findViewById(id)).setText(value);
	}

	@Test
	public void saveStoresEveryFieldAndCancelReloadsThem() {
		SettingsActivity s = open(SettingsActivity.class);
		// Slippage shows 3 before any save, so the screen fills in a default for it.
		assertEquals("3", text(s, R.id.txtSlippage));
		type(s, R.id.txtEmail, "demo@example.com");
		type(s, R.id.txtPassword, "secret");
		type(s, R.id.txtSlippage, "5");
		type(s, R.id.txtDefaultLotSize, "0.1");
		type(s, R.id.txtDefaultTP, "40");
		type(s, R.id.txtDefaultSL, "20");
		type(s, R.id.txtAutoRefresh, "15");
		for (int id : new int[] {R.id.chkEnableChartTrading, R.id.chkECNBroker, R.id.chkConfirmTrades, R.id.chkAlwaysShowLoading})
			((CheckBox) s.findViewById(id)).setChecked(true);
		s.findViewById(R.id.btnSave).performClick();

		SharedPreferences p = prefs();
		assertEquals("demo@example.com", p.getString("email", ""));
		assertEquals("secret", p.getString("password", ""));
		assertEquals("5", p.getString("slippage", ""));
		assertEquals("0.1", p.getString("default_lot", ""));
		assertEquals("40", p.getString("default_tp", ""));
		assertEquals("20", p.getString("default_sl", ""));
		assertEquals("15", p.getString("autorefresh", ""));
		assertTrue(p.getBoolean("trade_from_chart", false) && p.getBoolean("ECN_Broker", false)
				&& p.getBoolean("confirm_trades", false) && p.getBoolean("show_loading", false));
		// configured set to 1 is what makes the app open on Account info instead of Settings, as
		// StartTest checks.
		assertEquals(1, p.getInt("configured", 0));
		// Save applies the delay to the running app at once, not only to the prefs.
		assertEquals(15, MT4Remote.autoRefreshDelay);
		assertEquals(str(R.string.settings_saved), toast());

		type(s, R.id.txtEmail, "other@example.com");
		((CheckBox) s.findViewById(R.id.chkECNBroker)).setChecked(false);
		// Cancel reloads the fields from the prefs: the email typed after saving and the unchecked
		// ECN box both revert.
		s.findViewById(R.id.btnCancel).performClick();
		assertEquals("demo@example.com", text(s, R.id.txtEmail));
		assertTrue(((CheckBox) s.findViewById(R.id.chkECNBroker)).isChecked());
		assertEquals(str(R.string.settings_canceled), toast());
		// The prefs still hold the saved email, so cancel wrote nothing.
		assertFalse(p.getString("email", "").equals("other@example.com"));
	}
}

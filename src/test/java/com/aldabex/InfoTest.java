/*
 * Checks the Info screen: the account spinner, the fields shown for the selected account, the
 * upgrade alert for non-demo accounts, and the refresh countdown. Each expected value is read back
 * from the Relay's account, so the test doesn't depend on fixed numbers.
 */
package com.aldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.Spinner;

import com.aldabex.relay.Relay;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class InfoTest extends AppTestCase {
	@Test
	public void listsEachAccountOnceAndShowsTheSelectedOne() {
		// The test expects two spinner entries for this user, one per distinct account.
		login("twice@example.com");
		Info info = open(Info.class);
		await(() -> text(info, R.id.txtCompany).length() > 0);
		Spinner accounts = (Spinner) info.findViewById(R.id.spinnerSelectAccount);
		assertEquals(2, accounts.getCount());
		String first = accounts.getSelectedItem().toString();
		assertEquals(first, text(info, R.id.txtNumber));
		// Finds the position of the entry that is not selected, whatever order the spinner lists
		// the accounts in.
		int other = first.equals("1001") ? 1 : 0;
		for (int i = 0; i < 2; i++) if (!accounts.getItemAtPosition(i).equals(first)) other = i;

		accounts.setSelection(other);
		await(() -> !text(info, R.id.txtNumber).equals(first));
		String shown = text(info, R.id.txtNumber);
		Relay.Account a = Relay.account(shown);
		assertEquals(a.company, text(info, R.id.txtCompany));
		assertEquals(a.name, text(info, R.id.txtName));
		assertEquals(a.currency, text(info, R.id.txtCurrency));
		assertEquals(str(a.demo.equals("1") ? R.string.demo : R.string.real), text(info, R.id.txtType));
		// The balance is shown with two decimals, formatted as in the US locale.
		assertEquals(String.format(java.util.Locale.US, "%.2f", a.balance), text(info, R.id.txtBalance));
	}

	@Test
	public void demoAccountOnCurrentVersionsRaisesNoAlertButOtherVersionsDo() {
		loginDemo();
		// The account list is cleared, so the spinner's order of 1001 and 1000 is unknown and is
		// looked up below.
		MT4Remote.accounts = "";
		Info info = open(Info.class);
		Spinner accounts = (Spinner) info.findViewById(R.id.spinnerSelectAccount);
		await(() -> text(info, R.id.txtCompany).length() > 0);
		int demo = accounts.getItemAtPosition(0).equals("1001") ? 0 : 1;
		// Switching to 1001 first can raise dialogs on the way, so they are cleared before
		// checking that the demo account raises none.
		if (!accounts.getSelectedItem().equals("1001")) {
			accounts.setSelection(demo);
			await(() -> text(info, R.id.txtNumber).equals("1001"));
			ShadowDialog.reset();
		}
		assertEquals(str(R.string.demo), text(info, R.id.txtType));
		assertNull(dialog());
		ShadowDialog.reset();

		// A non-zero delay makes Info refresh by itself, so the balance change below shows without
		// a click.
		MT4Remote.autoRefreshDelay = 1;
		accounts.setSelection(1 - demo);
		await(() -> text(info, R.id.txtNumber).equals("1000"));
		assertEquals(str(R.string.real), text(info, R.id.txtType));
		assertTrue(dialog().startsWith(str(R.string.upgrade_required1) + "1.9"));
		// The next refreshes of the same account raise no further alert.
		Relay.account("1000").balance = 2600;
		await(() -> text(info, R.id.txtBalance).equals("2600.00"));
		// Several refreshes of account 1000 still leave a single alert.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && !(d instanceof ProgressDialog)).count());
	}

	@Test
	public void refreshCountsDownAndFetchesAgain() {
		loginDemo();
		MT4Remote.autoRefreshDelay = 1;
		Info info = open(Info.class);
		await(() -> text(info, R.id.txtBalance).length() > 0);
		info.findViewById(R.id.btnRefreshInfo).performClick();
		// With auto refresh on, the button label shows a countdown in parentheses after the
		// refresh text.
		await(() -> text(info, R.id.btnRefreshInfo).startsWith(str(R.string.refresh) + " ("));
		Relay.account(text(info, R.id.txtNumber)).balance = 12345.5;
		await(() -> text(info, R.id.txtBalance).equals("12345.50"));
	}
}

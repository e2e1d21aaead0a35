/*
 * Tests the banner-hiding screen and the licence requests the main screen sends when it opens. The
 * first test presses HideBanner's register and clear buttons, then checks the stored preferences
 * and the status text. The second opens MT4Remote three times with different stored preferences
 * and reads LicenceServer.licenceRequests. AppTestCase empties that list before each test, so
 * indexes 0 and 1 are this test's first and second requests.
 */
package com.aldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.aldabex.relay.LicenceServer;

import org.junit.Test;

public class BannerTest extends AppTestCase {
	@Test
	public void hideBannerStoresOrClearsTheEmail() {
		HideBanner screen = open(HideBanner.class);
		assertEquals(str(R.string.hideBannerStatusUnregistered), text(screen, R.id.txtHideBannerStatus));
		// The flag is set to true first, so the assertion below shows that pressing Register
		// resets it to false.
		prefs().edit().putBoolean("registered", true).commit();
		((EditText) screen.findViewById(R.id.txtHideBannerEmail)).setText("fan@example.com");
		screen.findViewById(R.id.btnHideBannerRegister).performClick();
		assertEquals("fan@example.com", prefs().getString("email", ""));
		assertFalse(prefs().getBoolean("registered", true));
		assertEquals(str(R.string.hideBannerStatusRestart), text(screen, R.id.txtHideBannerStatus));

		screen.findViewById(R.id.btnHideBannerClear).performClick();
		// Clear stores the literal "empty" instead of removing the key, while the text field
		// itself is emptied.
		assertEquals("empty", prefs().getString("email", ""));
		assertEquals("", text(screen, R.id.txtHideBannerEmail));
		assertEquals(str(R.string.hideBannerStatusUnregistered), text(screen, R.id.txtHideBannerStatus));
	}

	@Test
	public void atStartTheLicenceServerRefusesAndTheBannerStays() {
		MT4Remote app = open(MT4Remote.class);
		// With no email stored, opening the main screen sends no licence request and the banner
		// stays visible.
		assertTrue(LicenceServer.licenceRequests.isEmpty());
		assertEquals(View.VISIBLE, app.findViewById(R.id.ad).getVisibility());

		prefs().edit().putString("email", "fan@example.com").commit();
		MT4Remote registering = open(MT4Remote.class);
		// The register request runs off the main thread, so the looper is pumped until the refusal
		// toast appears.
		await(() -> toast() != null);
		assertEquals(str(R.string.register_fail), toast());
		assertEquals("register", LicenceServer.licenceRequests.get(0).get("command"));
		assertEquals("fan@example.com", LicenceServer.licenceRequests.get(0).get("email"));
		assertEquals(View.VISIBLE, registering.findViewById(R.id.ad).getVisibility());
		assertFalse(prefs().getBoolean("hideBanner", true));

		// With registered and hideBanner both true, the next start sends verify instead of
		// register; the refusal turns hideBanner back to false. It is entry 1 because the second
		// open's register request is entry 0.
		prefs().edit().putBoolean("registered", true).putBoolean("hideBanner", true).commit();
		open(MT4Remote.class);
		await(() -> str(R.string.verification_fail).equals(toast()));
		assertEquals("verify", LicenceServer.licenceRequests.get(1).get("command"));
		assertFalse(prefs().getBoolean("hideBanner", true));
	}
}

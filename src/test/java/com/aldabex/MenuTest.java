/*
 * Checks that the main and Quotes screens both offer the hide-banner and about menu items, looked
 * up by MT4Remote's MENU_ ids, and that they start HideBanner and About. Quotes adds its own
 * settings item at position 0. The about screen's text is gathered from its view tree to confirm
 * that the version string is shown.
 */
package com.aldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

public class MenuTest extends AppTestCase {
	@Test
	public void hideBannerAndAboutOpenTheirScreens() {
		MT4Remote app = open(MT4Remote.class);
		RoboMenu menu = new RoboMenu(RuntimeEnvironment.getApplication());
		// The menu is built into a RoboMenu so that item titles can be read by id.
		app.onCreateOptionsMenu(menu);
		assertEquals(str(R.string.hideBanner), menu.findItem(MT4Remote.MENU_BANNER).getTitle());
		assertEquals(str(R.string.about), menu.findItem(MT4Remote.MENU_ABOUT).getTitle());

		shadowOf(app).clickMenuItem(MT4Remote.MENU_BANNER);
		assertEquals(HideBanner.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(app).clickMenuItem(MT4Remote.MENU_ABOUT);
		About about = open(About.class, shadowOf(app).getNextStartedActivity());
		StringBuilder shown = new StringBuilder();
		// Given the decor view and a builder, collect is expected to append the text shown on the
		// screen, including the version string.
		StartApp.collect(about.getWindow().getDecorView(), shown);
		assertTrue(shown.toString().contains(str(R.string.version)));
	}

	@Test
	public void quotesMenuOpensQuotesSettings() {
		loginDemo();
		Quotes quotes = open(Quotes.class);
		RoboMenu menu = new RoboMenu(RuntimeEnvironment.getApplication());
		quotes.onCreateOptionsMenu(menu);
		// Quotes puts its settings item first, before the shared banner and about items.
		assertEquals(str(R.string.quotes_settings_header), menu.getItem(0).getTitle());
		shadowOf(quotes).clickMenuItem(menu.getItem(0).getItemId());
		assertEquals(QuotesSettings.class.getName(), shadowOf(quotes).getNextStartedActivity().getComponent().getClassName());

		assertEquals(str(R.string.hideBanner), menu.findItem(MT4Remote.MENU_BANNER).getTitle());
		assertEquals(str(R.string.about), menu.findItem(MT4Remote.MENU_ABOUT).getTitle());
		shadowOf(quotes).clickMenuItem(MT4Remote.MENU_BANNER);
		assertEquals(HideBanner.class.getName(), shadowOf(quotes).getNextStartedActivity().getComponent().getClassName());
		shadowOf(quotes).clickMenuItem(MT4Remote.MENU_ABOUT);
		assertEquals(About.class.getName(), shadowOf(quotes).getNextStartedActivity().getComponent().getClassName());
	}
}

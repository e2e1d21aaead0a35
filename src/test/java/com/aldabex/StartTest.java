/*
 * Checks that the app builds five tabs, each with a label, an icon and a target screen, opens on
 * Settings until the configured pref is 1 and then on Account info, and copies the auto refresh
 * and loading prefs into static fields when opened.
 */
package com.aldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowTabHost;

public class StartTest extends AppTestCase {
	@Test
	public void buildsFiveTabsAndShowsSettingsUntilConfigured() {
		// Set before opening, since the static fields are checked right after the app opens.
		prefs().edit().putString("autorefresh", "7").putBoolean("show_loading", true).commit();
		MT4Remote app = open(MT4Remote.class);
		ShadowTabHost tabs = shadowOf(app.getTabHost());
		String[] labels = {"Account info", "Quotes", "Orders", "Charts", "Settings"};
		Class<?>[] screens = {Info.class, Quotes.class, Orders.class, Charts.class, SettingsActivity.class};
		for (int i = 0; i < 5; i++) {
			TabHost.TabSpec spec = tabs.getSpecByTag(labels[i]);
			assertEquals(labels[i], shadowOf(spec).getIndicatorLabel());
			assertNotNull(shadowOf(spec).getIndicatorIcon());
			assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
		assertEquals("Settings", shadowOf(tabs.getCurrentTabSpec()).getIndicatorLabel());
		assertEquals(7, MT4Remote.autoRefreshDelay);
		assertEquals(true, MT4Remote.alwaysShowLoading);

		// Opened again after the change because the start tab is picked when the app opens.
		prefs().edit().putInt("configured", 1).commit();
		app = open(MT4Remote.class);
		assertEquals("Account info", shadowOf(shadowOf(app.getTabHost()).getCurrentTabSpec()).getIndicatorLabel());

		// Settings saved with an empty auto refresh: the app still starts, with auto refresh off.
		prefs().edit().putString("autorefresh", "").commit();
		open(MT4Remote.class);
		assertEquals(0, MT4Remote.autoRefreshDelay);
	}
}

/*
 * Opens the app's tab host, prints the tab labels, then shows the current tab, Settings while
 * nothing is configured, fills in the sign-in fields and saves. Opening the app again lands on the
 * account tab, which it opens, waits for the balance and a toast, and prints. show opens the
 * activity a tab points to; print writes a screen's visible text through collect and saves a PNG
 * of it under target.
 */
package com.aldabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The README's start: launches MT4Remote as a user would, in Robolectric against the relay
 * stand-in, and prints and pictures the screens it shows. Not part of the test run.
 */
public class StartApp extends AppTestCase {
	static final String EMAIL = "demo@example.com", PASSWORD = "secret";

	@Test
	public void start() throws Exception {
		ShadowTabHost tabs = shadowOf(open(MT4Remote.class).getTabHost());
		StringBuilder labels = new StringBuilder("Tabs:");
		for (String tag : new String[] {"Account info", "Quotes", "Orders", "Charts", "Settings"})
			labels.append(" [").append(shadowOf(tabs.getSpecByTag(tag)).getIndicatorLabel()).append("]");
		System.out.println(labels);

		TabHost.TabSpec shown = tabs.getCurrentTabSpec();
		SettingsActivity settings = (SettingsActivity) show(shown, "start-settings.png");
		((EditText) settings.findViewById(R.id.txtEmail)).setText(EMAIL);
		((EditText) settings.findViewById(R.id.txtPassword)).setText(PASSWORD);
		settings.findViewById(R.id.btnSave).performClick();
		System.out.println("Saved the settings of " + EMAIL);

		// Opened again because the start tab is chosen at open from the saved settings; after the
		// save it is Account info.
		tabs = shadowOf(open(MT4Remote.class).getTabHost());
		Info info = open(Info.class, shadowOf(tabs.getCurrentTabSpec()).getContentAsIntent());
		// Waits for the balance text, the sign that the account info came back from the relay.
		await(() -> text(info, R.id.txtBalance).length() > 0);
		print(info, shadowOf(tabs.getCurrentTabSpec()).getIndicatorLabel(), "start-account-info.png");
		await(() -> toast() != null);
		System.out.println("Toast: " + toast());
	}

	static Activity show(TabHost.TabSpec spec, String picture) throws Exception {
		// The tab carries only an intent, so the activity class is looked up from its component
		// name before opening it.
		Activity screen = open(Class.forName(shadowOf(spec).getContentAsIntent().getComponent().getClassName()).asSubclass(Activity.class),
				shadowOf(spec).getContentAsIntent());
		print(screen, shadowOf(spec).getIndicatorLabel(), picture);
		return screen;
	}

	static void print(Activity screen, String title, String picture) throws Exception {
		StringBuilder out = new StringBuilder("== " + title + " ==\n");
		collect(screen.getWindow().getDecorView(), out);
		System.out.print(out);
		View root = screen.getWindow().getDecorView();
		// The picture takes the decor view's laid-out size and draws the whole window into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream file = new FileOutputStream("target/" + picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
		}
		System.out.println("Picture: target/" + picture);
	}

	static void collect(View v, StringBuilder out) {
		// Returning on a hidden view also skips all of its children.
		if (v.getVisibility() != View.VISIBLE) return;
		// A spinner prints only its selected item; its children are not walked.
		if (v instanceof Spinner && ((Spinner) v).getSelectedItem() != null) out.append("  [").append(((Spinner) v).getSelectedItem()).append(" v]\n");
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// Text takes precedence over the hint, and a hint is shown in parentheses.
			String s = t.getText().length() > 0 ? t.getText().toString() : t.getHint() != null ? "(" + t.getHint() + ")" : "";
			// The check box test comes first because a CompoundButton is also a Button, and the
			// else keeps it out of the bracket form. An empty EditText or button with no hint
			// still prints as [].
			if (v instanceof CompoundButton) s = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + s;
			else if (v instanceof EditText || v instanceof Button) s = "[" + s + "]";
			if (!s.isEmpty()) out.append("  ").append(s).append('\n');
		}
		if (v instanceof ViewGroup && !(v instanceof Spinner))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}
}

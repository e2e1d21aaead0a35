package com.aldabex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.aldabex.connection.Connector;
import com.aldabex.relay.LicenceServer;
import com.aldabex.relay.Relay;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Shared set-up: the app's static state is reset, as at a fresh start of the process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	@Before
	public void resetApp() throws Exception {
		if (Connector.socket != null) Connector.socket.close();
		Connector.socket = null;
		Connector.init();
		MT4Remote.accounts = "";
		MT4Remote.selectedAccount = 0;
		MT4Remote.autoRefreshDelay = 0;
		MT4Remote.alwaysShowLoading = false;
		MT4Remote.refreshChartList = false;
		Relay.start();
		Relay.reload();
		LicenceServer.start();
		LicenceServer.licenceRequests.clear();
	}

	/** Lets a request still in flight finish here, so that its reply does not reach the next test. */
	@After
	public void finishRequests() {
		try { await(() -> !Connector.running); } catch (AssertionError e) { Connector.dirtyRelease(); }
	}

	/** Stores what the Settings screen stores for a user of the relay stand-in. */
	static void login(String email) {
		prefs().edit().putString("email", email).putString("password", "secret").putInt("configured", 1).commit();
	}

	/** Logs in as the example user with the first account selected, as the Account info tab leaves it. */
	static void loginDemo() {
		login("demo@example.com");
		MT4Remote.accounts = "1001 1000";
		MT4Remote.selectedAccount = 1001;
	}

	static SharedPreferences prefs() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(MT4Remote.PREFS_NAME, 0);
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	/** Runs the main looper until the condition holds; background tasks run on their own threads. */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The latest alert shown, progress dialogs aside. */
	static AlertDialog alert() {
		AlertDialog alert = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) alert = (AlertDialog) d;
		return alert;
	}

	static String dialog() {
		return alert() == null ? null : shadowOf(alert()).getMessage().toString();
	}

	/** Presses a button of the latest alert, as DialogInterface.BUTTON_POSITIVE. */
	static void press(int button) {
		alert().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}

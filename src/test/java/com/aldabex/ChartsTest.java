/*
 * Drives the chart screens against the Relay for account 1001, which loginDemo selects. Charts
 * lists one button per open chart, ShowChart shows the chart picture, and ChartOptions,
 * ChartOptionsZoom, ChartOptionsTF and NewChart are screens whose result code the test passes back
 * to the screen that started them. The helpers chain together: charts() waits for the list,
 * started() reads the intent a click launched, showChart waits for the bitmap, tap opens the
 * options, and choose opens a screen, presses one button and delivers the result through
 * receiveResult. Activities are only recorded as started, so each one is opened by hand from the
 * recorded intent.
 */
package com.aldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.aldabex.connection.Connector;
import com.aldabex.relay.Relay;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

public class ChartsTest extends AppTestCase {
	/**
	 * Three rows are awaited because the two starting charts sit at rows 1 and 2 (EURUSD H1 and
	 * GBPUSD M15), so row 0 holds no chart button.
	 */
	static Charts charts() {
		Charts charts = open(Charts.class);
		TableLayout table = (TableLayout) charts.findViewById(R.id.tableCharts);
		await(() -> table.getChildCount() == 3);
		return charts;
	}

	/**
	 * The chart button is the first child of its table row.
	 */
	static View chartButton(Charts charts, int row) {
		return ((ViewGroup) ((TableLayout) charts.findViewById(R.id.tableCharts)).getChildAt(row)).getChildAt(0);
	}

	/**
	 * Each call takes the next recorded start off the screen's shadow, so calls must follow the
	 * order in which the screens were started.
	 */
	static Intent started(android.app.Activity screen, Class<?> expected) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	/**
	 * Returns null until the image view has a drawable, which lets the awaits wait for the picture
	 * fetched in the background.
	 */
	static Bitmap shown(ShowChart chart) {
		ImageView image = (ImageView) chart.findViewById(R.id.imgChart);
		return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	/** Opens the chart and waits for its picture. */
	static ShowChart showChart(Intent intent) {
		ShowChart chart = open(ShowChart.class, intent);
		await(() -> shown(chart) != null);
		return chart;
	}

	/**
	 * A single touch-down at (10, 10) is enough to start ChartOptions; the recorded intent is
	 * returned so that it can be passed to choose.
	 */
	static Intent tap(ShowChart chart) {
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		return started(chart, ChartOptions.class);
	}

	/** Presses a button on a screen that returns its id as the result, and hands the result back. */
	static void choose(ShowChart chart, Intent asked, Class<? extends android.app.Activity> screen, int button) {
		// The screen is opened with the very intent the chart recorded, so extras such as the
		// symbol reach it.
		android.app.Activity options = open(screen, asked);
		options.findViewById(button).performClick();
		// The data intent is null, so the chart sees only the result code.
		shadowOf(chart).receiveResult(asked, shadowOf(options).getResultCode(), null);
	}

	@Test
	public void listsAButtonPerOpenChartAndOpensIt() {
		loginDemo();
		Charts charts = charts();
		assertEquals("EURUSD H1", ((android.widget.Button) chartButton(charts, 1)).getText().toString());
		chartButton(charts, 2).performClick();
		Intent show = started(charts, ShowChart.class);
		// The URL is built as account/get_screen/handle/, with the handle also passed as its own
		// extra.
		assertEquals(70002, show.getIntExtra("handle", 0));
		assertEquals("1001/get_screen/70002/", show.getStringExtra("URL"));
		assertEquals("GBPUSD M15", show.getStringExtra("symbol") + " " + show.getStringExtra("timeframe"));

		Relay.request("1001/new_chart/USDJPY/M5");
		// The chart added on the Relay side appears as a fourth row only after this menu item
		// fetches the list again.
		shadowOf(charts).clickMenuItem(android.view.Menu.FIRST + 5);
		await(() -> ((TableLayout) charts.findViewById(R.id.tableCharts)).getChildCount() == 4);
		assertEquals("USDJPY M5", ((android.widget.Button) chartButton(charts, 3)).getText().toString());
	}

	@Test
	public void newChartNeedsATimeframeThenOpensTheNewChart() {
		loginDemo();
		// This stored list feeds NewChart's symbol spinner, so position 1 below is USDJPY.
		prefs().edit().putString("quotes1001", "EURUSD|USDJPY").commit();
		Charts charts = charts();
		charts.findViewById(R.id.btnChartsNewChart).performClick();
		Intent ask = started(charts, NewChart.class);
		NewChart screen = open(NewChart.class, ask);
		screen.findViewById(R.id.btnNewChart).performClick();
		// Pressing before a timeframe is picked only shows a toast; the result code is checked
		// only after the second press.
		assertEquals(str(R.string.select_timeframe), toast());
		screen.findViewById(R.id.RadioH4).performClick();
		((android.widget.Spinner) screen.findViewById(R.id.SpinnerSymbol)).setSelection(1);
		screen.findViewById(R.id.btnNewChart).performClick();
		assertEquals(3, shadowOf(screen).getResultCode());

		// Given result 3, Charts opens the new chart itself. Its handle 70003 follows 70001 and
		// 70002, and the Relay stores it as the third chart with H4.
		shadowOf(charts).receiveResult(ask, 3, null);
		await(() -> shadowOf(charts).peekNextStartedActivity() != null);
		Intent show = started(charts, ShowChart.class);
		assertEquals(70003, show.getIntExtra("handle", 0));
		assertEquals("USDJPY H4", show.getStringExtra("symbol") + " " + show.getStringExtra("timeframe"));
		assertEquals("H4", Relay.account("1001").charts.get(2).timeframe);
	}

	@Test
	public void showsTheImageAtTheScreensSizeAndATapOpensTheOptions() {
		loginDemo();
		Charts charts = charts();
		chartButton(charts, 1).performClick();
		// The controller is kept so that pause and resume can be driven later.
		ActivityController<ShowChart> screen = Robolectric.buildActivity(ShowChart.class, started(charts, ShowChart.class)).setup();
		ShowChart chart = screen.get();
		await(() -> shown(chart) != null);
		DisplayMetrics dm = chart.getResources().getDisplayMetrics();
		// The bitmap matches the display size in pixels, so the picture is requested at the
		// screen's size.
		assertEquals(dm.widthPixels, shown(chart).getWidth());
		assertEquals(dm.heightPixels, shown(chart).getHeight());
		assertEquals(str(R.string.chart_options_toast), toast());
		Intent options = tap(chart);
		assertEquals("EURUSD", options.getStringExtra("symbol"));

		// The screen stays on while the chart is shown, not while it is in the background.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		screen.pause();
		assertFalse(lock.isHeld());
		screen.resume();
		assertTrue(lock.isHeld());
	}

	@Test
	public void optionsChangeModeZoomAndTimeframeAndStepThroughTheCharts() {
		loginDemo();
		Charts charts = charts();
		chartButton(charts, 1).performClick();
		Intent showIntent = started(charts, ShowChart.class);
		ShowChart chart = showChart(showIntent);
		Bitmap first = shown(chart);

		// After candles the request URL ends /-1/1. After zoom 4 it ends /4/1, so the last segment
		// set by the candle choice carries over into the zoom request.
		choose(chart, tap(chart), ChartOptions.class, R.id.btnCandle);
		// Awaits are on object identity, because each fetch puts a new bitmap in the view.
		await(() -> shown(chart) != first);
		assertTrue(Connector.URL.endsWith("/-1/1"));
		Bitmap candles = shown(chart);
		assertFalse(candles.sameAs(first));

		choose(chart, tap(chart), ChartOptions.class, R.id.btnChartOptionsScale);
		// ChartOptionsZoom is read from the chart's shadow: the chart starts it after it receives
		// the options result.
		choose(chart, started(chart, ChartOptionsZoom.class), ChartOptionsZoom.class, R.id.btnScale4);
		await(() -> shown(chart) != candles);
		assertTrue(Connector.URL.endsWith("/4/1"));

		Bitmap zoomed = shown(chart);
		choose(chart, tap(chart), ChartOptions.class, R.id.btnChartOptionsTF);
		choose(chart, started(chart, ChartOptionsTF.class), ChartOptionsTF.class, R.id.btnTFD1);
		await(() -> shown(chart) != zoomed);
		// A timeframe change is written to the Relay's first chart and sets
		// MT4Remote.refreshChartList, so Charts knows its list is stale.
		assertEquals("D1", Relay.account("1001").charts.get(0).timeframe);
		assertTrue(MT4Remote.refreshChartList);
		assertFalse(shown(chart).sameAs(zoomed));

		// Prev makes the chart finish with a result code. With two charts, Charts turns that code
		// from handle 70001 into 70002, and code 2 from 70002 gives 70001 again.
		choose(chart, tap(chart), ChartOptions.class, R.id.btnPrev);
		assertTrue(chart.isFinishing());
		shadowOf(charts).receiveResult(showIntent, shadowOf(chart).getResultCode(), null);
		Intent prev = started(charts, ShowChart.class);
		assertEquals(70002, prev.getIntExtra("handle", 0));
		shadowOf(charts).receiveResult(prev, 2, null);
		assertEquals(70001, started(charts, ShowChart.class).getIntExtra("handle", 0));
	}

	@Test
	public void tradesFromTheChartOnlyWithChartTradingAndADefaultLot() {
		loginDemo();
		// Built by hand with the same extras Charts puts in, so no chart list has to be fetched.
		Intent showIntent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ShowChart.class)
				.putExtra("URL", "1001/get_screen/70001/").putExtra("handle", 70001).putExtra("symbol", "EURUSD").putExtra("timeframe", "H1");
		ChartOptions hidden = open(ChartOptions.class, tap(showChart(showIntent)));
		// Without the trade_from_chart preference, the trading buttons are hidden.
		assertEquals(View.GONE, hidden.findViewById(R.id.btnBuyFromChart).getVisibility());

		prefs().edit().putBoolean("trade_from_chart", true).putString("default_lot", "0.5").putString("default_sl", "10").commit();
		// A GBPUSD order is placed first, so the test can show that close-all from the EURUSD
		// chart leaves it open.
		Relay.request("1001/send_order/GBPUSD/BUY/0.1/0/3/0/0/price/price/off/0");
		ShowChart chart = showChart(showIntent);
		ChartOptions options = open(ChartOptions.class, tap(chart));
		assertEquals(View.VISIBLE, options.findViewById(R.id.btnSellFromChart).getVisibility());
		// TP shows 0 because default_tp was never stored.
		assertEquals("Size: 0.5 TP: 0 SL: 10", text(options, R.id.txtTradingInfoChart));
		for (int button : new int[] {R.id.btnBuyFromChart, R.id.btnSellFromChart}) {
			choose(chart, tap(chart), ChartOptions.class, button);
			await(() -> str(R.string.order_ok).equals(dialog()));
			// Old dialogs are cleared so that the next await matches only the next order's alert.
			org.robolectric.shadows.ShadowDialog.reset();
		}
		Relay.Account a = Relay.account("1001");
		assertEquals("BUY EURUSD 0.5", a.orders.get(1).type + " " + a.orders.get(1).symbol + " " + a.orders.get(1).size);
		// NewOrderTest's buy at 1.0852 with 20 pips gives 1.0832, so a pip is 0.0001 here, and 10
		// pips below 1.0852 gives 1.0842.
		assertEquals(1.0842, a.orders.get(1).sl, 1e-9);
		assertEquals("SELL", a.orders.get(2).type);

		choose(chart, tap(chart), ChartOptions.class, R.id.btnCloseAllFromChart);
		await(() -> str(R.string.order_ok).equals(dialog()));
		// Only the GBPUSD order is left, and the two EURUSD orders have moved into the history.
		assertEquals(1, a.orders.size());
		assertEquals("GBPUSD", a.orders.get(0).symbol);
		assertEquals(2, a.history.size());
	}
}

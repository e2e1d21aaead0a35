/*
 * Shows the chart options screen, returns the id of whichever button the user presses as the
 * activity result code, and finishes at once. onCreate binds the buttons and sets the title from
 * the symbol and timeframe extras. It then reads the shared MT4Preferences to decide whether the
 * buy, sell and close-all buttons and the trading info line appear. Every button with a listener
 * shares the same one, so the caller tells the choice apart only by the resource id it receives.
 */
package com.aldabex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

// Chart options: chart type, navigation, refresh, zoom, timeframe and trading from the chart
public class ChartOptions extends Activity {
	/**
	 * Buttons looked up in onCreate; buy, sell and close-all are hidden and get no listener when
	 * trading from the chart is off or its defaults are bad.
	 */
	Button btnBar, btnCandle, btnLine, btnPrev, btnNext, btnClose, btnRefresh, btnAutoRefresh,
	btnBuy, btnSell, btnCloseAll, btnChangeZoom, btnChangeTF;
	TextView info, title;
	boolean enable_trade;
	Context ctx;
	/**
	 * Trading defaults read from preferences; they stay 0 when trading is off, and a lot that
	 * parses to 0 also turns trading off.
	 */
	double default_lot = 0;
	int default_tp = 0;
	int default_sl = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chart_options);
		btnBar = (Button) findViewById(R.id.btnBar);
		btnCandle = (Button) findViewById(R.id.btnCandle);
		btnLine = (Button) findViewById(R.id.btnLine);
		btnPrev = (Button) findViewById(R.id.btnPrev);
		btnNext = (Button) findViewById(R.id.btnNext);
		btnClose = (Button) findViewById(R.id.btnChartClose);
		btnRefresh = (Button) findViewById(R.id.btnRefreshChart);
		btnAutoRefresh = (Button) findViewById(R.id.btnAutoRefresh);
		btnBuy = (Button) findViewById(R.id.btnBuyFromChart);
		btnSell = (Button) findViewById(R.id.btnSellFromChart);
		btnCloseAll =(Button) findViewById(R.id.btnCloseAllFromChart);
		info = (TextView) findViewById(R.id.txtTradingInfoChart);
		btnChangeZoom = (Button) findViewById(R.id.btnChartOptionsScale);
		btnChangeTF = (Button) findViewById(R.id.btnChartOptionsTF);
		ctx = this;
		
		// MULTIPLY tints the existing button background rather than replacing it; the navigation
		// buttons get green and the trade buttons all share one other colour.
		btnPrev.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
		btnNext.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
		btnBuy.getBackground().setColorFilter(0xFFFF5500, PorterDuff.Mode.MULTIPLY);
		btnSell.getBackground().setColorFilter(0xFFFF5500, PorterDuff.Mode.MULTIPLY);
		btnCloseAll.getBackground().setColorFilter(0xFFFF5500, PorterDuff.Mode.MULTIPLY);

		Bundle extras = getIntent().getExtras();
	
		if(extras != null)
		{
			String symbol = extras.getString("symbol");
			String timeframe = extras.getString("timeframe");
			// The title is the symbol and timeframe joined by one space.
			ChartOptions.this.setTitle(symbol + " " + timeframe);
		}
	
		SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
		
		// Trading is attempted only if the flag is set and a default lot string is present;
		// otherwise the else branch hides the info line and trade buttons.
		enable_trade = settings.getBoolean("trade_from_chart", false);
		String temp = settings.getString("default_lot", "");
		if (enable_trade && !temp.equals("")) {
			try {
				default_lot = Double.parseDouble(temp);
				temp = settings.getString("default_tp", "0");
				// An empty take-profit or stop-loss setting counts as 0, while an unparsable one
				// throws and lands in the catch block.
				if (temp.equals("")) temp = "0";
				default_tp = Integer.parseInt(temp);
				temp = settings.getString("default_sl", "0");
				if (temp.equals("")) temp = "0";
				default_sl = Integer.parseInt(temp);
				Resources res = getResources();
				String size = res.getString(R.string.size);
				String tp = res.getString(R.string.tp);
				String sl = res.getString(R.string.sl);
				// A lot of 0 disables trading and hides the info line, so the text set just below
				// is never seen.
				if (default_lot == 0) {
					enable_trade = false;
					info.setVisibility(View.GONE);
					btnBuy.setVisibility(View.GONE);
					btnSell.setVisibility(View.GONE);
					btnCloseAll.setVisibility(View.GONE);
				}
				// With lot "0.1", an empty take-profit and stop-loss "50", the line reads "<size>:
				// 0.1 <tp>: 0 <sl>: 50", using the localized labels.
				info.setText(size + ": " + default_lot + " " + tp + ": " + default_tp + " " + sl + ": " + default_sl);
			} catch (Exception e) {
				// A bad number in any default lands here; unlike the zero-lot case, the info line
				// stays visible to show the error while the trade buttons are hidden.
				enable_trade = false;
				info.setText("Error in configuration (check your defaults)");
				btnBuy.setVisibility(View.GONE);
				btnSell.setVisibility(View.GONE);
				btnCloseAll.setVisibility(View.GONE);
			}
		} else {
			info.setVisibility(View.GONE);
			btnBuy.setVisibility(View.GONE);
			btnSell.setVisibility(View.GONE);
			btnCloseAll.setVisibility(View.GONE);
		}
	
		// The listener field has no initializer, so it must be assigned here, before the
		// setOnClickListener calls below, or they would register null. Returning the view id lets
		// the caller map each button to its action.
		OptionsClickListener = new View.OnClickListener() {

			public void onClick(View v)
			{
				setResult(v.getId());
				finish();
			}
		};
		
		btnBar.setOnClickListener(OptionsClickListener);
		btnCandle.setOnClickListener(OptionsClickListener);
		btnLine.setOnClickListener(OptionsClickListener);
		btnPrev.setOnClickListener(OptionsClickListener);
		btnNext.setOnClickListener(OptionsClickListener);
		btnClose.setOnClickListener(OptionsClickListener);
		btnRefresh.setOnClickListener(OptionsClickListener);
		btnAutoRefresh.setOnClickListener(OptionsClickListener);
		// Trade buttons get the listener only when trading survived the checks above, so hidden
		// buttons never report a result.
		if (enable_trade) {
			btnBuy.setOnClickListener(OptionsClickListener);
			btnSell.setOnClickListener(OptionsClickListener);
			btnCloseAll.setOnClickListener(OptionsClickListener);
		}
		btnChangeZoom.setOnClickListener(OptionsClickListener);
		btnChangeTF.setOnClickListener(OptionsClickListener);


	}
	
	private View.OnClickListener OptionsClickListener;
}

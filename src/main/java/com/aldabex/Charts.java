/*
 * Lists the charts open on the selected account and lets the user open one, step to the previous
 * or next chart, or create a new one. getCharts and openNewChart send requests through
 * Connector.Get with a tag. ProcessResult compares Connector.extra against those same tags: chart
 * lists go to ShowCharts, and new chart handles go to OpenNewChartPause. The list lives in the
 * shared MT4Remote.charts. currentChartHandle records the last chart opened, so onActivityResult
 * can move to its neighbour when a started activity returns code 1 or 2.
 */
package com.aldabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.aldabex.connection.Connector;

import java.util.ArrayList;

// Chart list: gets the open charts and opens, browses and creates charts
public class Charts extends Activity implements MT4IntentTemplate {
	TableLayout tl;
	Context ctx;
	Button btnnewChart;
	/**
	 * Stays -1 until a chart is opened; showPrevChart and showNextChart do nothing while it is not
	 * positive.
	 */
	int currentChartHandle = -1;
	/**
	 * Data for a chart being created: openNewChart fills the symbol and timeframe, ProcessResult
	 * fills the handle, and OpenNewChartPause reads all three afterwards.
	 */
	String newSymbol;
	String newTF;
	int newHandle;      
	/**
	 * Menu.FIRST is 1, so this id is 6, clear of MT4Remote.MENU_BANNER (3) and
	 * MT4Remote.MENU_ABOUT (11) handled in onOptionsItemSelected.
	 */
	private static final int MENU_CHARTS = Menu.FIRST + 5;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charts);
		// Each creation starts with an empty shared chart list, which ShowCharts and
		// OpenNewChartPause then fill.
		MT4Remote.charts = new ArrayList<MT4Remote.ChartsInfo>();
		ctx = this;
		btnnewChart = (Button) findViewById(R.id.btnChartsNewChart);
		tl = (TableLayout) findViewById(R.id.tableCharts);
		btnnewChart.getBackground().setColorFilter(0xFFFF5500, PorterDuff.Mode.MULTIPLY);
		btnnewChart.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent().setClass(ctx, NewChart.class);
				startActivityForResult(intent, 0);

			}
		});  
		getCharts();

	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	private void getCharts() {
		int c = tl.getChildCount();
		// Keeps the table's first child and drops every chart row before the reply rebuilds them.
		tl.removeViews(1, c-1);
		
		SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
		Resources res = getResources();
		
		String url;
		int account = MT4Remote.selectedAccount;
		MT4Remote.charts.clear();
		// For account 12345 the request path is "12345/get_charts"; the "get_charts" tag is what
		// ProcessResult matches to route the reply to ShowCharts.
		url = String.valueOf(account) + "/" + "get_charts";
		Connector.Get(this, url, "get_charts", false, ctx, res, settings);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_CHARTS, 0, R.string.get_charts);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The banner and about ids come from MT4Remote; any other item returns false.
		switch (item.getItemId()) {
		case MT4Remote.MENU_BANNER:
			Intent intent;

			intent = new Intent().setClass(this, HideBanner.class);
			startActivity(intent);	
			return true;
		case MT4Remote.MENU_ABOUT:
			intent = new Intent().setClass(this, About.class);
			startActivity(intent);	
			return true;
		case MENU_CHARTS:
			getCharts();
			return true;

		}
		return false;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 steps back, 2 steps forward and 3 creates a chart. Any other code reloads
		// the list only if a new chart was created since the last reload, then clears that flag.
		if (resultCode == 1) {
			showPrevChart();
		} else if (resultCode == 2){
			showNextChart();
		} else if (resultCode ==3){
			openNewChart();
		} else if (MT4Remote.refreshChartList) {
			getCharts();
			MT4Remote.refreshChartList = false;
		}
	}

	private void openNewChart() {
		SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
		// Kept in fields because OpenNewChartPause needs them later to record the new chart.
		newSymbol = settings.getString("new_symbol", "");
		newTF = settings.getString("new_symbol_tf", "");
		Resources res = getResources();
	
		String url;
		int account = MT4Remote.selectedAccount;

		// For example, account 12345, symbol X and timeframe H1 give "12345/new_chart/X/H1".
		url = String.valueOf(account) + "/" + "new_chart/" + newSymbol + "/" + newTF;

		Connector.Get(this, url, "new_chart", false, ctx, res, settings);

	
	}

	private void showNextChart() {
		int account = MT4Remote.selectedAccount;
		int count = -1;

		// The loop stops at the index of the current chart. If that handle is absent, the loop
		// ends at the last index, so the step below wraps to index 0.
		if (currentChartHandle > 0) {

			for (MT4Remote.ChartsInfo chart : MT4Remote.charts) {
				count++;
				if (chart.handle == currentChartHandle) {
					break;
				}
			}
			// Wraps around: with three charts, index 2 moves to 0 and index 0 moves to 1.
			if (count == MT4Remote.charts.size() - 1){
				count = 0;
			} else {
				count++;
			}
			if (count >= 0) {
				MT4Remote.ChartsInfo nextChart = MT4Remote.charts.get(count);
				if (nextChart.handle > 0){
					String url = String.valueOf(account) + "/" + "get_screen/" + nextChart.handle + "/";
					
					Intent intent = new Intent().setClass(ctx, ShowChart.class);
					intent.putExtra("URL", url);
					intent.putExtra("handle", nextChart.handle);
					intent.putExtra("symbol", nextChart.symbol);
					intent.putExtra("timeframe", nextChart.tf);
					// Updated before launching so the next step starts from the chart now shown.
					currentChartHandle = nextChart.handle;
				    startActivityForResult(intent, 0);
				}
			}
		}
	
	}

	private void showPrevChart() {
		int account = MT4Remote.selectedAccount;
		int count = -1;

		if (currentChartHandle > 0) {

			for (MT4Remote.ChartsInfo chart : MT4Remote.charts) {
				count++;
				if (chart.handle == currentChartHandle) {
					break;
				}
			}
			// Wraps the other way: with three charts, index 0 moves to 2 and index 2 moves to 1.
			if (count == 0){
				count = MT4Remote.charts.size() - 1;
			} else {
				count--;
			}
			// With an empty list the index has dropped to -2 by here, so nothing is opened.
			if (count >= 0) {
				MT4Remote.ChartsInfo prevChart = MT4Remote.charts.get(count);
				if (prevChart.handle > 0){
					String url = String.valueOf(account) + "/" + "get_screen/" + prevChart.handle + "/";

					Intent intent = new Intent().setClass(ctx, ShowChart.class);
					intent.putExtra("URL", url);
					intent.putExtra("handle", prevChart.handle);
					intent.putExtra("symbol", prevChart.symbol);
					intent.putExtra("timeframe", prevChart.tf);
					currentChartHandle = prevChart.handle;
				    startActivityForResult(intent, 0);
				}
			}
		}
	
	}

	
	private void ShowCharts(String result){
		int c = tl.getChildCount();
		tl.removeViews(1, c - 1);

		// records are separated by '|', fields within a record by ' ': symbol timeframe handle
		TextUtils.StringSplitter splitRecords = new TextUtils.SimpleStringSplitter('|');
		splitRecords.setString(result);
		try {
			for(String q : splitRecords){
				MT4Remote.ChartsInfo chart = new MT4Remote.ChartsInfo();
				TableRow tr = new TableRow(ctx);
				tr.setGravity(Gravity.CENTER_HORIZONTAL);
			
				TextUtils.StringSplitter splitData = new TextUtils.SimpleStringSplitter(' ');
				splitData.setString(q);
				// SimpleStringSplitter's iterator() returns the splitter itself, so each next()
				// call takes the following field; "X H1 123" gives symbol X, timeframe H1 and
				// handle 123.
				chart.symbol = splitData.iterator().next();
				chart.tf = splitData.iterator().next();
				chart.handle = Integer.parseInt(splitData.iterator().next());
				// The chart joins the shared list before its button is built, so charts parsed
				// before a failing record stay listed.
				MT4Remote.charts.add(chart);

				String chartName = chart.symbol + " " + chart.tf;

				final Button b = new Button(ctx);
				b.setText(chartName);
				// The handle doubles as the view id, which the click handler reads back to build
				// the screen URL; symbol and timeframe are recovered by splitting the button text.
				b.setId(chart.handle);
				b.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						String url;
						Button b = (Button) v;
						String name = b.getText().toString();
						TextUtils.StringSplitter splitData = new TextUtils.SimpleStringSplitter(' ');
						splitData.setString(name);
						String sym = splitData.iterator().next();
						String timeframe = splitData.iterator().next();
						int account = MT4Remote.selectedAccount;

						url = String.valueOf(account) + "/" + "get_screen/" + v.getId() + "/";

						Intent intent = new Intent().setClass(ctx, ShowChart.class);
						intent.putExtra("URL", url);
						intent.putExtra("handle", v.getId());
						intent.putExtra("symbol", sym);
						intent.putExtra("timeframe", timeframe);
						// Remembered so prev and next navigation can find this chart's position in
						// the list.
						currentChartHandle = v.getId();
					    startActivityForResult(intent, 0);

					}
				});

				tr.addView(b);

				tl.addView(tr);
			}
		} catch(Exception e) {
			Resources res = getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(res.getString(R.string.connection_error) + "\n" + result)
			.setCancelable(false)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} 

	} 

	public void ProcessBitmap(Bitmap bm){

		
	}

	public void ProcessResult(String result){
		// A new_chart reply must be the chart's handle as a decimal number. The flag makes a later
		// onActivityResult with any other result code reload the list.
		if (Connector.extra.equals("new_chart")) {
			newHandle = Integer.parseInt(result);
			new OpenNewChartPause().execute();
			MT4Remote.refreshChartList = true;
		}
		if (Connector.extra.equals("get_charts")) {
			ShowCharts(result);
        }
		
	}

	// Waits three seconds with a progress dialog before showing the newly opened chart
	private class OpenNewChartPause extends AsyncTask<Void, Void, Void>{
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			Resources res = getResources();

			dialog = new ProgressDialog(ctx);
			// Cancelling the dialog cancels the task, which interrupts the sleeps and leads to
			// onCancelled dismissing the dialog instead of opening the chart.
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					OpenNewChartPause.this.cancel(true);
				}
			});
			dialog.setTitle("");
			dialog.setIndeterminate(false); 
			// A maximum of 3 matches the three one-second steps, and each publishProgress advances
			// the bar by one.
			dialog.setMax(3);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setProgress(0);
			dialog.setMessage(res.getString(R.string.opening_new_chart));
			dialog.show();
		}    

		protected void onProgressUpdate(Void... values) {
			dialog.incrementProgressBy(1);
			super.onProgressUpdate(values);
		}

		protected void onCancelled(){
			dialog.dismiss();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// An interrupt from cancellation ends the wait early; the empty catch lets the method
			// return normally.
			try {
				Thread.sleep(1000);
				publishProgress();
				Thread.sleep(1000);
				publishProgress();
				Thread.sleep(1000);
				publishProgress();
			} catch (InterruptedException e) {

			}
			return null;
		}    


		protected void onPostExecute(Void res) {	
			try {
				dialog.dismiss();
				int account = MT4Remote.selectedAccount;

				String url = String.valueOf(account) + "/" + "get_screen/" + newHandle + "/";
				
				// Adds the new chart to the shared list directly so prev and next navigation
				// include it before the list is reloaded.
				MT4Remote.ChartsInfo chart = new MT4Remote.ChartsInfo();
				chart.symbol = newSymbol;
				chart.tf = newTF;
				chart.handle = newHandle;
				MT4Remote.charts.add(chart);

				Intent intent = new Intent().setClass(ctx, ShowChart.class);
				intent.putExtra("URL", url);
				intent.putExtra("handle", newHandle);
				intent.putExtra("symbol", newSymbol);
				intent.putExtra("timeframe", newTF);
				currentChartHandle = newHandle;
			    startActivityForResult(intent, 0);
			} catch (Exception e) {}

	}

 }
}

/*
 * Shows bid and ask quotes for the symbols saved for the selected account, refreshing them on a
 * countdown, and offers menu entries for settings, banner hiding and about. RefreshListener builds
 * the get_quotes request from preferences and sends it through Connector.Get; ProcessResult draws
 * the reply with PrintQuotes and then starts an AutoRefreshPause countdown whose end calls
 * RefreshListener again. autoRefreshRunning, cleared in onPause and onDestroy, stops that loop,
 * and onResume restarts it after a pause.
 */
package com.aldabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.TextView;
import android.widget.Toast;

import com.aldabex.connection.Connector;

public class Quotes extends Activity implements MT4IntentTemplate {
	/**
	 * Menu item ids; onOptionsItemSelected matches on these values.
	 */
	private static final int MENU_QUOTES = Menu.FIRST;
	private static final int MENU_HIDE_BANNER = Menu.FIRST + 2;
	private static final int MENU_ABOUT = Menu.FIRST + 10;	
	TableLayout tl;	
	MT4IntentTemplate TheIntent;
	View.OnClickListener RefreshListener;
	Button btnRefresh, btnMySymbols;
	Context ctx;
	boolean firstTimeLoading = true;
	boolean autoRefreshRunning = true;
	AutoRefreshPause autoRefreshPause;

	protected void onPause() {
		autoRefreshRunning = false;
		try { autoRefreshPause.cancel(true); } catch (Exception ex){}

		super.onPause();
	}
	
	protected void onDestroy() {
		autoRefreshRunning = false;
		try { autoRefreshPause.cancel(true); } catch (Exception ex){}

		super.onDestroy();
	}

	protected void onResume() {
		// Every resume clears the data rows, keeping the first two children; a new fetch follows
		// only when returning from a pause.
		int cc = tl.getChildCount();
		tl.removeViews(2, cc - 2);
		if (!autoRefreshRunning) {
			autoRefreshRunning = true;
	        RefreshListener.onClick(null);
		}
		super.onResume();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quotes);

        TheIntent = this;
        btnRefresh = (Button)findViewById(R.id.btnRefresh);
        btnMySymbols = (Button)findViewById(R.id.btnQuotesMySymbols);
        tl = (TableLayout)findViewById(R.id.tableQuotes);
        ctx = this;
        
        // Shared by the Refresh button, onCreate, onResume and the countdown end, the last three
        // passing null as the view.
        RefreshListener = new View.OnClickListener() {
        	public void onClick(View v) {
				try { autoRefreshPause.cancel(true); } catch (Exception ex){}
				SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
			    int account = MT4Remote.selectedAccount;
			    // Symbols are stored per account under "quotes" plus the account number,
			    // '|'-separated; an empty value means there is nothing to fetch.
			    String _quotes = settings.getString("quotes" + account, "");
				if (_quotes.equals("")) {
					int duration = Toast.LENGTH_LONG;
					CharSequence text = getResources().getString(R.string.no_symbols2);
					Toast toast = Toast.makeText(ctx, text, duration);
					toast.show();
				} else {
					// e.g. account 7 with "EURUSD|GBPUSD" requests "7/get_quotes/EURUSD&GBPUSD".
					String urlquotes = _quotes.replace('|', '&');
				    Resources res = getResources();
				    if (account != 0) {
				        String url = account + "/" + "get_quotes/" + urlquotes;
				        // The tag is empty because ProcessResult here handles every reply the same
				        // way.
				        Connector.Get(TheIntent, url, "", false, ctx, res, settings);
				    } else {
				    	// not configured
				        int duration = Toast.LENGTH_SHORT;
				        CharSequence text = res.getString(R.string.connection_lost);
				        Toast toast = Toast.makeText(ctx, text, duration);
				        toast.show();
				    }
				}
            }
        };
        btnRefresh.setOnClickListener(RefreshListener);
        
        btnMySymbols.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try { autoRefreshPause.cancel(true); } catch (Exception ex){}
				Intent intent = new Intent().setClass(ctx, MySymbols.class);
				startActivityForResult(intent, 0);
			}
		});

        RefreshListener.onClick(null);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_QUOTES, 0, R.string.quotes_settings_header);
		menu.add(0, MENU_HIDE_BANNER, 1, R.string.hideBanner);
		menu.add(0, MENU_ABOUT, 2, R.string.about)
			.setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = false;
		Intent intent;

		// Returns true only for the three known items; any other id falls through and returns
		// false.
		switch (item.getItemId()) {
		case MENU_QUOTES:
			intent = new Intent().setClass(this, QuotesSettings.class);
			startActivity(intent);
			r = true;
			break;

		case MENU_HIDE_BANNER:
			intent = new Intent().setClass(this, HideBanner.class);
			startActivity(intent);
			r = true;
			break;

		case MENU_ABOUT:
			intent = new Intent().setClass(this, About.class);
			startActivity(intent);
			r = true;
			break;	
		}
		return r;
	}

	 @Override
	 public void ProcessBitmap(Bitmap bitmap) { }
	
	 @Override
	 public void ProcessResult(String result) {
		// Any exception from drawing or starting the countdown is caught and ignored, and then no
		// new countdown starts.
		try {
			PrintQuotes(result);
			// Cancels any pending countdown first so only one runs; a delay of 0 turns auto
			// refresh off.
			if(autoRefreshRunning && MT4Remote.autoRefreshDelay > 0) {
				try { autoRefreshPause.cancel(true); } catch (Exception ex){}
				autoRefreshPause = new AutoRefreshPause();
				autoRefreshPause.execute();
			}
		} catch (Exception ex) {
		}
	}

	protected void PrintQuotes(String result)
	{
		int cc = tl.getChildCount();
		tl.removeViews(2, cc - 2);
		int i = 0;
		TextUtils.StringSplitter ss;
		ss = new TextUtils.SimpleStringSplitter('&');
		// Reply rows are '&'-separated, each row being symbol, bid and ask separated by single
		// spaces.
		ss.setString(result);
		try {
			for (String q:ss)
			{	
				i++;
				int c = Color.rgb(34, 34, 34);
				TableRow tr = new TableRow(ctx);
				TextUtils.StringSplitter ss0;
				ss0 = new TextUtils.SimpleStringSplitter(' ');
				ss0.setString(q);
				// iterator() returns the splitter itself, so each next() reads the following
				// space-separated field.
				String sym = ss0.iterator().next();
				String bid = ss0.iterator().next();
				String ask = ss0.iterator().next();
		        TextView txt = new TextView(ctx);
		        txt.setText(sym);
		        txt.setPadding(3, 3, 3, 3);
		        // Odd rows get the dark grey background on every cell, giving alternate shading.
		        if ((i % 2) != 0) { txt.setBackgroundColor(c); }
		        tr.addView(txt, 0);
		        txt = new TextView(ctx);
		        txt.setText(bid);
		        txt.setGravity(Gravity.RIGHT);
		        txt.setPadding(3, 3, 3, 3);
		        if ((i % 2) != 0) { txt.setBackgroundColor(c); }
		        tr.addView(txt, 1);
		        txt = new TextView(ctx);
		        txt.setText(ask);
		        txt.setGravity(Gravity.RIGHT);
		        txt.setPadding(3, 3, 3, 3);
		        if ((i % 2) != 0) { txt.setBackgroundColor(c); }
		        tr.addView(txt, 2);
		        // Appended at the end, below the two kept children.
		        tl.addView(tr);
			}
		} catch (Exception ex) {
			// Any failure while building rows shows the connection_error text followed by the raw
			// reply; rows added before the failure stay in the table.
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

	/**
	 * Countdown between refreshes, ticking once a second from MT4Remote.autoRefreshDelay to 0, so
	 * a delay of 3 shows 3, 2, 1, 0 over four seconds before refetching.
	 */
	private class AutoRefreshPause extends AsyncTask<Void, Integer, Void> {
	    @Override
	    protected void onPreExecute() {
	    	
	    }

	    @Override
	    protected Void doInBackground(Void... params) {
	        try {
	        	for (int i = MT4Remote.autoRefreshDelay; i >= 0; i--) {
	                // cancel(true) interrupts this sleep; the exception is caught, and a cancelled
	                // task runs no onPostExecute.
	                Thread.sleep(1000);
		            this.publishProgress(i);
	        	}
	        	return null;
	        } catch (Exception ex) { return null; }
	    }

	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	    	Resources res = getResources();
	    	btnRefresh.setText(res.getString(R.string.refresh) + " (" + progress[0] + ")");
	        super.onProgressUpdate(progress);
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	// Checked again because the activity may have paused while the countdown ran.
	    	if (autoRefreshRunning) {
	    		RefreshListener.onClick(null);
	    	}
	        super.onPostExecute(result);
	    }

	}
}

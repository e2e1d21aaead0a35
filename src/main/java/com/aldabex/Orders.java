/*
 * Shows the open orders of the selected account in a table, lets the user close all of them, open
 * a new one, view history or edit one, and refreshes the table on a countdown. Requests go out
 * through Connector.Get with a tag, either "show_orders" or "send_order", and ProcessResult
 * compares Connector.extra with these tags to decide whether to redraw the table or confirm a sent
 * order. Each redraw starts a fresh AutoRefreshPause countdown whose end fetches orders again, so
 * fetch, draw and countdown form a loop. autoRefreshRunning, cleared in onPause and onDestroy,
 * breaks that loop, and every button cancels the pending countdown before acting.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.aldabex.connection.Connector;

public class Orders extends Activity implements MT4IntentTemplate {
	TableLayout tl;
	/**
	 * Passed to every Connector.Get call in this class; onCreate sets it to this activity before
	 * the first request.
	 */
	MT4IntentTemplate TheIntent;
	Button btnRefresh, btnNewOrder, btnHistory, btnCloseAllOrders;
	Context ctx;
	String url;
	String message;
	/**
	 * True until the portrait hint toast has been shown once for this activity instance.
	 */
	boolean first;
	/**
	 * Display rotation read in updateLayout; 0 selects the narrow orders_p layout, and PrintOrders
	 * then leaves out the sl, tp and swap columns.
	 */
	int orientation;
	boolean firstTimeLoading = true;
	/**
	 * Starts true so the first onResume after onCreate does not fetch again; onPause clears it,
	 * which both stops the countdown loop and lets the next onResume fetch.
	 */
	boolean autoRefreshRunning = true;
	AutoRefreshPause autoRefreshPause;

	/**
	 * Inflates the layout for the current rotation and rebinds every view field and listener;
	 * since setContentView replaces all views, callers must refill the table afterwards.
	 */
	void updateLayout(){	
		WindowManager winMan = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
		orientation = winMan.getDefaultDisplay().getOrientation();
		if (orientation == 0) {	setContentView(R.layout.orders_p); }
		else {	setContentView(R.layout.orders); }
		
		btnRefresh = (Button)findViewById(R.id.btnRefreshOrders);
		tl = (TableLayout)findViewById(R.id.tableOrders);
		btnNewOrder = (Button) findViewById(R.id.btnNewOrder);
		btnHistory = (Button) findViewById(R.id.btnHistory);
		btnCloseAllOrders = (Button) findViewById(R.id.btnCloseAllOrders);
		ctx = this;
	
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The try absorbs the NullPointerException raised when no countdown has started
				// yet; cancelling keeps a running countdown from firing a second fetch.
				try { autoRefreshPause.cancel(true); } catch (Exception ex){}
    			get_orders();
			}
		});

		btnHistory.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try { autoRefreshPause.cancel(true); } catch (Exception ex){}
				Intent intent = new Intent().setClass(ctx, History.class);
				startActivityForResult(intent, 0);
			}
		});

		btnNewOrder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try { autoRefreshPause.cancel(true); } catch (Exception ex){}
				SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
				// New orders are allowed only once the "configured" preference is nonzero;
				// otherwise the connection_lost toast is shown and nothing opens.
				int configured = settings.getInt("configured", 0);
				if (configured != 0) {
					// configured
					Intent intent = new Intent().setClass(ctx, NewOrder.class);
					startActivityForResult(intent, 0);
				} else {
					// not configured
					int duration = Toast.LENGTH_SHORT;
					CharSequence text = getResources().getString(R.string.connection_lost);
					Toast toast = Toast.makeText(ctx, text, duration);
					toast.show();
				}
			}
		});

		btnCloseAllOrders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try { autoRefreshPause.cancel(true); } catch (Exception ex){}
				execute_closeAll();
			}
		});

	}
	
	/**
	 * Builds the request path from the selected account, e.g. account 12 gives "12/close_all/all",
	 * and sends it tagged "send_order" so ProcessResult shows the success dialog and refetches.
	 * The path is kept in the url field because the dialog's Yes handler runs later and reads it
	 * from there.
	 */
	void execute_closeAll()
	{
        SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
        int account = MT4Remote.selectedAccount;

        url = account + "/" + "close_all/all";
		
		Resources res = getResources();
		message = res.getString(R.string.confirmCloseAll) + " " + res.getString(R.string.confirmCloseAllPositions);
		// With confirm_trades off, the default, the request is sent at once; with it on, nothing
		// is sent unless the user taps Yes.
		boolean confirmTrades = settings.getBoolean("confirm_trades", false);
		if (confirmTrades) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(message)
			       .setCancelable(false)
			       .setPositiveButton(res.getString(R.string.confirmYes), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	    Resources res = getResources();
					        SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
					        Connector.Get(TheIntent, url, "send_order", false, ctx, res, settings);
			                dialog.dismiss();
			           }
			       })
			       .setNegativeButton(R.string.confirmNo, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.dismiss();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		} else {
        	Connector.Get(TheIntent, url, "send_order", false, ctx, res, settings);
    	}
	}
			
	protected void onPause() {
		// Clearing the flag stops onPostExecute from fetching and makes the next onResume fetch
		// again.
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
		// Refetches only when returning from a pause; after onCreate the flag is still true, so
		// the fetch done there is not repeated.
		if (!autoRefreshRunning) {
			autoRefreshRunning = true;
	        get_orders();
		}
		super.onResume();
	}

	/**
	 * Requests the order list for the selected account tagged "show_orders"; account 0 means none
	 * is selected, so only a toast is shown and no request or countdown starts.
	 */
	protected void get_orders() {
        SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
        Resources res = getResources();
        int account = MT4Remote.selectedAccount;

        if (MT4Remote.selectedAccount != 0) {
	        String url = account + "/" + "get_orders";
	        Connector.Get(TheIntent, url, "show_orders", false, ctx, res, settings);
        } else {
        	// not configured
            int duration = Toast.LENGTH_SHORT;
            CharSequence text = res.getString(R.string.connection_lost);
            Toast toast = Toast.makeText(ctx, text, duration);
            toast.show();
        }
	}
	/**
	 * Countdown between refreshes: it ticks once a second from MT4Remote.autoRefreshDelay down to
	 * 0, so a delay of 5 shows 5, 4, 3, 2, 1, 0 over six seconds, then fetches orders.
	 */
	private class AutoRefreshPause extends AsyncTask<Void, Integer, Void> {

	    @Override
	    protected void onPreExecute() {
	    	
	    }

	    @Override
	    protected Void doInBackground(Void... params) {
	        try {
	        	for (int i = MT4Remote.autoRefreshDelay; i >= 0; i--) {
	                // cancel(true) interrupts this sleep; the exception is caught and the task
	                // ends, and a cancelled AsyncTask runs no onPostExecute.
	                Thread.sleep(1000);
		            this.publishProgress(i);
	        	}
	        	return null;
	        } catch (Exception ex) { return null; }
	    }

	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	    	Resources res = getResources();
	    	// Runs on the UI thread, so it can relabel the button with the refresh string followed
	    	// by the seconds left in parentheses.
	    	btnRefresh.setText(res.getString(R.string.refresh) + " (" + progress[0] + ")");
	        super.onProgressUpdate(progress);
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	// Checked again here because the activity may have paused while the countdown ran.
	    	if (autoRefreshRunning) {
	    		get_orders();
	    	}
	        super.onPostExecute(result);
	    }

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The activity handles rotation itself; the new layout brings an empty table, so orders
		// are fetched again.
		updateLayout();
		SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
		Resources res = getResources();
        int account = MT4Remote.selectedAccount;
		if (MT4Remote.selectedAccount != 0) {
			String url = account + "/" + "get_orders";
			Connector.Get(TheIntent, url, "show_orders", false, ctx, res, settings);
		} else {
			// not configured
			int duration = Toast.LENGTH_SHORT;
			CharSequence text = res.getString(R.string.connection_lost);
			Toast toast = Toast.makeText(ctx, text, duration);
			toast.show();
		}
    }

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TheIntent = this;
        first = true;
        
        updateLayout();
        SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
        Resources res = getResources();
        int account = MT4Remote.selectedAccount;
        if (MT4Remote.selectedAccount != 0) {
	        String url = account + "/" + "get_orders";
	        Connector.Get(TheIntent, url, "show_orders", false, ctx, res, settings);
        } else {
        	// not configured
            int duration = Toast.LENGTH_SHORT;
            CharSequence text = res.getString(R.string.connection_lost);
            Toast toast = Toast.makeText(ctx, text, duration);
            toast.show();
        }
    }


	@Override
	public void ProcessResult(String result) { 
        if (Connector.extra.equals("show_orders")) {
        	// The reply "empty" becomes "", which the splitter turns into no rows, so the table is
        	// simply cleared.
        	if (result.equals("empty")) { result = ""; }
        	PrintOrders(result);
        	// The landscape hint appears only at rotation 0 and only on the first drawn reply.
        	if (orientation == 0 && first) {
        		first = false;
        		Resources res = getResources();
        		int duration = Toast.LENGTH_SHORT;
        		CharSequence text = res.getString(R.string.more_in_landscape);
        		Toast toast = Toast.makeText(ctx, text, duration);
        		toast.show();
        	}
			// Starts one new countdown per drawn reply after cancelling any pending one, so a
			// single countdown runs at a time; a delay of 0 turns auto refresh off.
			if(autoRefreshRunning && MT4Remote.autoRefreshDelay > 0) {
				try { autoRefreshPause.cancel(true); } catch (Exception ex){}
				autoRefreshPause = new AutoRefreshPause();
				autoRefreshPause.execute();
			}		
        }
        if (Connector.extra.equals("send_order")) {
        	Resources res = getResources();
      		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
      		builder.setMessage(res.getString(R.string.order_ok))
			       .setCancelable(false)
			       .setNeutralButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
      		AlertDialog alert = builder.create();
      		alert.show();
        	// Refetches so the table reflects the order just sent.
        	get_orders();
        }
	}

	@Override
	public void ProcessBitmap(Bitmap bitmap) { }

	/**
	 * The reply has rows separated by '&', and each row is ten '|'-separated fields in this order:
	 * ticket, time, type, size, symbol, price, sl, tp, swap, profit.
	 */
	private void PrintOrders(String result)
	{
		// Keeps the first two children of the table and removes every data row.
		int cc = tl.getChildCount();
		tl.removeViews(2, cc-2);
		int i = 0;
		TextUtils.StringSplitter ss;
		ss = new TextUtils.SimpleStringSplitter('&');
		ss.setString(result);
		// updateLayout reassigns tl to a newly inflated table, so the rows built below go into
		// that table.
		updateLayout();
		// Rows are inserted from index 2, below the two kept children.
		int idx = 2;
		int col;
		for (String q:ss)
		{	
			i++;
			// Odd rows, the 1st, 3rd and so on, get this dark grey on every cell, giving alternate
			// shading.
			int c = Color.rgb(34, 34, 34);
			col = 0;
			TableRow tr = new TableRow(ctx);
			
			TextUtils.StringSplitter ss0;
			ss0 = new TextUtils.SimpleStringSplitter('|');
			ss0.setString(q);
			// SimpleStringSplitter.iterator() returns the splitter itself, so each next() reads
			// the following '|' field in the documented order.
			String ticket = ss0.iterator().next();
			String time = ss0.iterator().next();
			String type = ss0.iterator().next();
			String size = ss0.iterator().next();
			String symbol = ss0.iterator().next();
			String price = ss0.iterator().next();
			String sl = ss0.iterator().next();
			String tp = ss0.iterator().next();
			String swap = ss0.iterator().next();
			String profit = ss0.iterator().next();
			
            TextView txt = new TextView(ctx);
            txt.setText(type);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            txt.setPadding(1, 1, 1, 1);
            if ((i % 2) != 0) { txt.setBackgroundColor(c); }
            tr.addView(txt, col++);
            
            txt = new TextView(ctx);
            txt.setText(size);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            txt.setGravity(Gravity.RIGHT);
            txt.setPadding(1, 1, 1, 1);
            if ((i % 2) != 0) { txt.setBackgroundColor(c); }
            tr.addView(txt, col++);
            
            txt = new TextView(ctx);
            txt.setText(symbol);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            txt.setGravity(Gravity.RIGHT);
            txt.setPadding(1, 1, 1, 1);
            if ((i % 2) != 0) { txt.setBackgroundColor(c); }
            tr.addView(txt, col++);
            
            txt = new TextView(ctx);
            txt.setText(price);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            txt.setGravity(Gravity.RIGHT);
            txt.setPadding(1, 1, 1, 1);
            if ((i % 2) != 0) { txt.setBackgroundColor(c); }
            tr.addView(txt, col++);
            
            // extra fields are shown with the wide layout, at any rotation but 0
            if (orientation != 0) {
	            txt = new TextView(ctx);
	            txt.setText(sl);
	            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
	            txt.setGravity(Gravity.RIGHT);
	            txt.setPadding(1, 1, 1, 1);
	            if ((i % 2) != 0) { txt.setBackgroundColor(c); }
	            tr.addView(txt, col++);
	            
	            txt = new TextView(ctx);
	            txt.setText(tp);
	            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
	            txt.setGravity(Gravity.RIGHT);
	            txt.setPadding(1, 1, 1, 1);
	            if ((i % 2) != 0) { txt.setBackgroundColor(c); }
	            tr.addView(txt, col++);
	            
	            txt = new TextView(ctx);
	            txt.setText(swap);
	            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
	            txt.setGravity(Gravity.RIGHT);
	            txt.setPadding(1, 1, 1, 1);
	            if ((i % 2) != 0) { txt.setBackgroundColor(c); }
	            tr.addView(txt, col++);
            }
            
            txt = new TextView(ctx);
            txt.setText(profit);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            txt.setGravity(Gravity.RIGHT);
            txt.setPadding(1, 1, 1, 1);
            if ((i % 2) != 0) { txt.setBackgroundColor(c); }
            tr.addView(txt, col++);
            
            // Each row ends with an Edit button, after six cells at rotation 0 or nine otherwise.
            Button btn = new Button(ctx);
            Resources res = getResources();
            btn.setText(res.getString(R.string.edit));
            // The ticket is stored as the button's view id so btnEditListener can read it back; a
            // ticket that is not an integer makes parseInt throw.
            btn.setId(Integer.parseInt(ticket));
            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            btn.setOnClickListener(btnEditListener);
            tr.addView(btn, col++);

            tl.addView(tr, idx++);
		}
	}
	
	/**
	 * Shared by every Edit button: it stops the countdown and opens OrderManage with the ticket,
	 * taken from the view id, as a string extra.
	 */
	private View.OnClickListener btnEditListener = new View.OnClickListener() {
		public void onClick(View v) {
			try { autoRefreshPause.cancel(true); } catch (Exception ex){}
			int ticket = v.getId();
			Intent intent = new Intent().setClass(ctx, OrderManage.class);
			intent.putExtra("ticket", Integer.toString(ticket));
			startActivityForResult(intent, 0);
		}
	};
}

package com.aldabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.aldabex.connection.Connector;

public class OrderManage extends Activity implements MT4IntentTemplate {
	boolean firstTimeLoading = true;
	TextView ticket;
	TextView time;
	TextView type;
	TextView size;
	TextView symbol;
	TextView price;
	TextView sl;
	TextView tp;
	TextView ts;
	TextView swap;
	TextView profit;
	TextView quotesSymbol;
	TextView quotes;
	
	/**
	 * Holds the request path last built: onCreate sets it to account/get_order/ticket, and the
	 * Close button replaces it with account/close_order/ticket, which the confirmation dialog's
	 * Yes handler reads later.
	 */
	String url;
	String message;
	Button btnRefresh;
	Button btnBack;
	Button btnClose;
	Button btnModify;	
	Context ctx;
	/**
	 * Always set to this activity, so the anonymous listeners can pass the activity to Connector
	 * as the receiver of the reply, since inside them "this" is the listener.
	 */
	MT4IntentTemplate TheIntent; 
	/**
	 * True while the screen is in the foreground; onPause and onDestroy clear it, and onResume
	 * uses a false value as the cue to fetch again and restart the countdown.
	 */
	boolean autoRefreshRunning = true;
	/**
	 * Current countdown task; it stays null until the first get_order reply starts one, which is
	 * why every cancel call is wrapped in a catch-all try.
	 */
	AutoRefreshPause autoRefreshPause;
	
	@Override
	protected void onPause() {
		// With the flag cleared, a get_order reply that arrives while paused updates the view but
		// starts no new countdown.
		autoRefreshRunning = false;
		try {
			this.autoRefreshPause.cancel(true);
		} catch (Exception e) {
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		autoRefreshRunning = false;
		try {
			this.autoRefreshPause.cancel(true);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// On first start the flag is already true and onCreate sends the first request, so only a
		// return from a pause fetches here, avoiding a duplicate request.
		if (!autoRefreshRunning) {
			autoRefreshRunning = true;
			getInfo();
		}
		super.onResume();
	}

	/**
	 * Builds the get_order path in a local, so this.url keeps whatever it holds, such as a
	 * close_order path. For example, account 3 and ticket "12345" give "3/get_order/12345". The
	 * request is asynchronous; the reply comes back through ProcessResult. With no extras, nothing
	 * is sent and the countdown is not restarted.
	 */
	protected void getInfo() {
		SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
		int account = MT4Remote.selectedAccount;
		Resources res = this.getResources();
		
		String url = account + "/" + "get_order/";

		Bundle extras = getIntent().getExtras(); 
		if(extras !=null)
		{
			String ticket = extras.getString("ticket");
			url += ticket;
			Connector.Get(this, url, "get_order", false, this.ctx, res, settings);
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_manage);
        TheIntent = this;
        
        // get controls' instances
        this.ticket = (TextView) findViewById(R.id.ModifyOrderTicket);
        this.time = (TextView) findViewById(R.id.ModifyOrderTime);
        this.type = (TextView) findViewById(R.id.ModifyOrderType);
        this.size = (TextView) findViewById(R.id.ModifyOrderSize);
        this.symbol = (TextView) findViewById(R.id.ModifyOrderSymbol);
        this.price = (TextView) findViewById(R.id.ModifyOrderPrice);
        this.sl = (TextView) findViewById(R.id.ModifyOrderStopLoss);
        this.tp = (TextView) findViewById(R.id.ModifyOrderTakeProfit);
        this.ts = (TextView) findViewById(R.id.ModifyOrderTS);
        this.swap = (TextView) findViewById(R.id.ModifyOrderSwap);
        this.profit = (TextView) findViewById(R.id.ModifyOrderProfit);
        this.quotesSymbol = (TextView) findViewById(R.id.ModifyOrderCurrentQuotesSymbol);
        this.quotes = (TextView) findViewById(R.id.ModifyOrderCurrentQuotes);
        this.btnRefresh = (Button) findViewById(R.id.btnModifyOrderRefresh); 
        this.btnBack = (Button) findViewById(R.id.btnModifyOrderBack); 
        this.btnClose = (Button) findViewById(R.id.btnModifyOrderClose);
        this.btnModify = (Button) findViewById(R.id.btnModifyOrderModify);
        	
		// ctx is used by the dialogs and by Connector, so it must be set before the first request
		// below.
		this.ctx = this;
		SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
		int account = MT4Remote.selectedAccount;
		this.url = account + "/" + "get_order/";
		Resources res = this.getResources();
		// Same request as getInfo, but the path is kept in the field.
		Bundle extras = getIntent().getExtras(); 
		if(extras !=null)
		{
			String ticket = extras.getString("ticket");
			this.url += ticket;
			Connector.Get(this, this.url, "get_order", false, this.ctx, res, settings);
		}
			
        // Click on refresh button
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
    			try {
    				// Stops the running countdown so a manual refresh does not overlap it; the
    				// reply to getInfo starts a new one.
    				autoRefreshPause.cancel(true);
    			} catch (Exception e) {}
    			getInfo();
            }
        });        
        
        // Click on close button
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    			try {
    				// The countdown is stopped so no refresh fires while the confirmation dialog
    				// is open or the close request is pending.
    				autoRefreshPause.cancel(true);
    			} catch (Exception e) {}
                SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
        		int account = MT4Remote.selectedAccount;
                OrderManage.this.url = account + "/" + "close_order/";
				Bundle extras = getIntent().getExtras(); 
				if(extras !=null)
				{
					String ticket = extras.getString("ticket");
					OrderManage.this.url += ticket;
					Resources res = OrderManage.this.getResources();
					OrderManage.this.message = res.getString(R.string.confirmClose) + " " + ticket + "?";
					// The preference defaults to false, so without it the close request goes out
					// at once with no dialog.
					boolean confirmTrades = settings.getBoolean("confirm_trades", false);
					if (confirmTrades) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
						builder.setMessage(OrderManage.this.message)
								.setCancelable(false)
								.setPositiveButton(res.getString(R.string.confirmYes),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												Resources res = OrderManage.this.getResources();
												SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
												// Sends the close_order path stored in the field
												// above; the reply arrives in ProcessResult with the
												// close_order tag.
												Connector.Get(TheIntent, OrderManage.this.url, "close_order", false, OrderManage.this.ctx, res, settings);
												dialog.dismiss();
											}
										})
								.setNegativeButton(R.string.confirmNo, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// The countdown was cancelled for Close; this fetch starts it again.
										getInfo();
									}
								});
						final AlertDialog alert = builder.create();
						alert.show();
					} else {
						Connector.Get(TheIntent, OrderManage.this.url, "close_order", false, OrderManage.this.ctx, res, settings);
					}
				}
            }
        });
        
        // Click on back button
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    			try {
    				autoRefreshPause.cancel(true);
    			} catch (Exception e) {}
                // go back
            	OrderManage.this.finish();
            }        	
        });

        // Click on modify button
        btnModify.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    			try {
    				// Stops the countdown before leaving; onPause also clears the flag, and
    				// onResume fetches fresh data when this screen returns.
    				autoRefreshPause.cancel(true);
    			} catch (Exception e) {}
                // go to ModifyOrder
            	Intent intent = new Intent().setClass(ctx, ModifyOrder.class);
            	// Values are taken from the displayed text, so they are exactly as PrintOrder last
            	// rendered them.
            	intent.putExtra("ticket", OrderManage.this.ticket.getText().toString());
            	intent.putExtra("type", OrderManage.this.type.getText().toString());
            	intent.putExtra("symbol", OrderManage.this.symbol.getText().toString());
            	intent.putExtra("price", OrderManage.this.price.getText().toString());
            	intent.putExtra("size", OrderManage.this.size.getText().toString());
            	intent.putExtra("sl", OrderManage.this.sl.getText().toString());
            	intent.putExtra("tp", OrderManage.this.tp.getText().toString());
            	// PrintOrder leaves the trailing-stop text as "off" or as two joined fields, so
            	// only the first two characters are checked here.
            	if (OrderManage.this.ts.getText().subSequence(0, 2).equals("on")) {
                	intent.putExtra("ts", "on");
            	} else {
                	intent.putExtra("ts", "off");
            	}
            	// onActivityResult only forwards to super, so the result is ignored; the view is
            	// refreshed by onResume instead.
            	startActivityForResult(intent, 0);
            }        	
        });
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
	}
    
    /**
     * Expects at least 13 pipe-separated fields: ticket, time, type, size, symbol, price, stop
     * loss, take profit, two trailing-stop fields, swap, profit and quotes. With fewer, next()
     * throws; ProcessResult swallows it, and the countdown is not restarted.
     */
    private void PrintOrder(String result) {
    	TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
    	String _ticket;
    	String _time;
    	String _type;
    	String _size;
    	String _symbol;
    	String _price;
    	String _sl;
    	String _tp;
    	String _ts;
    	String _swap;
    	String _profit;
    	String _quotes;
    	
		splitter.setString(result);
		// iterator() returns the splitter itself, so each call continues after the previous field
		// instead of starting over.
		_ticket = splitter.iterator().next();
		_time = splitter.iterator().next();
		_type = splitter.iterator().next();
		_size = splitter.iterator().next();
		_symbol = splitter.iterator().next();
		_price = splitter.iterator().next();
		_sl = splitter.iterator().next();
		_tp = splitter.iterator().next();
		_ts = splitter.iterator().next();
		// The two trailing-stop fields are joined with a space, e.g. "on" and "20" become "on 20".
		_ts += " " + splitter.iterator().next();
		_swap = splitter.iterator().next();
		_profit = splitter.iterator().next();
		_quotes = splitter.iterator().next();
		// Any value after "off" is dropped, e.g. "off 0" becomes "off".
		if (_ts.startsWith("off")) {
			_ts = "off";
		}
	    ticket.setText(_ticket);
	    time.setText(_time);
	    type.setText(_type);
	    size.setText(_size);
	    symbol.setText(_symbol);
	    price.setText(_price);
	    sl.setText(_sl);
	    tp.setText(_tp);
	    ts.setText(_ts);
	    swap.setText(_swap);
	    profit.setText(_profit);
	    quotesSymbol.setText(_symbol);
	    quotes.setText(_quotes);
    }	

    /**
     * Counts down once per second, showing the remaining seconds on the Refresh button, then
     * fetches the order again. With autoRefreshDelay 5 it sleeps six times and shows 5 down to 0,
     * about six seconds in all.
     */
    private class AutoRefreshPause extends AsyncTask<Void, Integer, Void> {

        protected void onPreExecute() {
            
        }

		@Override
		protected Void doInBackground(Void... params) {
			try {
				for (int i = MT4Remote.autoRefreshDelay; i >= 0; i--) {
					Thread.sleep(1000);
					publishProgress(i);
				}
			} catch (Exception e) {
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			Resources res = OrderManage.this.getResources();
			OrderManage.this.btnRefresh.setText(res.getString(R.string.refresh) + " (" + progress[0] + ")");
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Void result) {
			// Skips the fetch if the screen was paused or destroyed while counting.
			if (OrderManage.this.autoRefreshRunning) {
				getInfo();
			}
			super.onPostExecute(result);
		}		
    }
	
	@Override
	public void ProcessBitmap(Bitmap result) {		
	}
		
    @Override
	public void ProcessResult(String result) {
		// Connector.extra names the request type, and the branch taken depends on its value when
		// the reply is delivered.
		if(Connector.extra.equals("get_order"))
		{
	    	try {
	    		PrintOrder(result);
				if (autoRefreshRunning) {
					// A delay of zero or less turns auto refresh off; the order is then shown only
					// on demand.
					if (MT4Remote.autoRefreshDelay > 0) {
						try {
							// Cancels any earlier countdown so only one task ever drives the
							// button label.
							autoRefreshPause.cancel(true);
						} catch (Exception e) {}
						this.autoRefreshPause = new AutoRefreshPause();
						this.autoRefreshPause.execute();
					}
				}
	    	} catch (Exception e) {
	    	}
		}

		if(Connector.extra.equals("close_order"))
		{
            Resources res = OrderManage.this.getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			String msg;
			// A reply starting with "deleted" gets its own message; any other reply text is shown
			// as the profit.
			if (result.startsWith("deleted")) {
				msg = res.getString(R.string.order_deleted);
			} else {
				msg = res.getString(R.string.order_closed) +"\n"+ res.getString(R.string.profit) +":"+ result;
			}
			builder.setMessage(msg).setCancelable(false)
			       .setNeutralButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			        	   // Returns RESULT_CANCELED to the caller and closes this screen once the
			        	   // result is acknowledged.
			        	   OrderManage.this.setResult(RESULT_CANCELED);
				           OrderManage.this.finish(); 
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		}
    }
}

/*
 * Shows a full-screen chart image for one symbol and lets the user change its look or timeframe,
 * or trade on that symbol. onCreate and refreshChart build the chart request from the launching
 * intent's URL plus screen size, scale and mode, and pass it to Connector.Get. ProcessBitmap puts
 * a received image on screen and may start the next automatic refresh. A touch opens ChartOptions,
 * and onActivityResult routes the pressed button's id to chart settings, to the zoom or timeframe
 * pickers, or to order methods that build request paths into the shared url field. ProcessResult
 * handles text replies: it either confirms an order or, after a timeframe change, waits about
 * three seconds before reloading the chart.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.aldabex.connection.Connector;

/**
 * The activity is its own MT4IntentTemplate and passes itself as TheIntent to every Connector.Get
 * call it makes.
 */
public class ShowChart extends Activity implements MT4IntentTemplate
{
	/**
	 * Display width and height in pixels, read once in onCreate; they form the first two segments
	 * after the base URL in every chart request.
	 */
	int screen_x;
	int screen_y;
	/**
	 * Holds the last order or close-all path built by execute_buy, execute_sell or
	 * execute_closeAll. The confirmation dialog's Yes handler reads this field only when clicked,
	 * so it must keep that value until then. onCreate and refreshChart use local variables of the
	 * same name and leave it untouched.
	 */
	String url;
    Context ctx;
    String message;
    String symbol;
    String timeframe;
    /**
     * Read from the intent extras and used only as the third segment of the change_timeframe path.
     */
    int handle;
    MT4IntentTemplate TheIntent;
    PowerManager pm;
    PowerManager.WakeLock wl;
    AutoRefreshPause autoRefreshPause;
    /**
     * Both stay -1 until the user picks a scale (0 to 5) or a mode (0 bar, 1 candle, 2 line); the
     * value is sent as it stands in the chart path.
     */
    int chart_scale = -1;
    int chart_mode = -1;
    boolean firstTime = true;
    /**
     * Set by change_timeFrame so that ProcessResult treats the next text reply as a timeframe
     * change rather than an order. ChangeTFPause clears it when it finishes or is cancelled.
     */
    boolean changingTF = false;
    /**
     * Set only by the Auto Refresh button and cleared by any touch. ProcessBitmap and
     * AutoRefreshPause both check it before continuing the refresh loop.
     */
    boolean autoRefreshRunning = false;
    
    /**
     * Request codes for the three option screens, so onActivityResult can tell which picker
     * returned.
     */
    protected static final int CHART_OPTIONS = 1337;
    protected static final int CHART_OPTIONS_ZOOM = 1338;
    protected static final int CHART_OPTIONS_TF = 1339;
       
    
    
    
    @Override
	protected void onDestroy() {    	
    	// The isHeld check matters because onPause has usually released the lock already, and
    	// releasing an unheld wake lock throws.
    	if(wl.isHeld())
    		wl.release();
    	super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		if(wl.isHeld())
			wl.release();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs right after onCreate, which has already acquired the lock. Without this
		// check the reference-counted lock would be taken twice, and the single release in onPause
		// would not free it.
		if(!wl.isHeld())
			wl.acquire();
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState);
    	TheIntent = this;
    	
    	// Window features must be requested before setContentView, so this order is required.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
        setContentView(R.layout.chart);
        
        ctx = this;
        
        pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,"autorefresh");
		// The screen-bright wake lock is held from here while the chart is in the foreground:
		// released at onPause and taken again at onResume, so the screen stays on while it is shown.
		wl.acquire();
		
		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    
	    screen_y = dm.heightPixels;
    	screen_x = dm.widthPixels;
    	
		// Reset here so the first chart request carries -1 for both scale and mode.
		chart_mode = -1;
    	chart_scale = -1;
		
		Resources res = getResources();
		// The order methods read their defaults and flags from this same preferences file.
		SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
		
		
		Bundle extras = getIntent().getExtras();			
		    
		if (extras != null) 
		{
				// This local shadows the url field. With a 480x800 screen and base URL B, the
				// request becomes B + "480/800/-1/-1".
				String url = extras.getString("URL");
				symbol = extras.getString("symbol");				
				timeframe = extras.getString("timeframe");
				
				handle = extras.getInt("handle");
				
				url = url + Integer.toString(screen_x) + "/" + Integer.toString(screen_y) + 
											 "/" + Integer.toString(chart_scale) + "/" +
												   Integer.toString(chart_mode);
				
				// Chart requests pass true as the fourth argument; order and timeframe requests
				// pass false.
				Connector.Get(TheIntent, url, "" , true, ctx, res, settings);
		}
	}
    
    @Override 
    public boolean onTouchEvent(MotionEvent event)
    {
    	// Any touch stops auto refresh before anything else happens.
    	autoRefreshRunning = false;
    	
    	try
    	{
    		// autoRefreshPause is null until the first timer starts, so the call sits in a try.
    		// cancel(true) interrupts a sleeping task, and onPostExecute then does not run, so no
    		// refresh follows.
    		autoRefreshPause.cancel(true);
    	}
    	catch(Exception e){}
    	
    	switch (event.getAction() )
    	{
		    // Only the initial press opens the options screen; other touch actions fall through to
		    // the default handling.
		    case MotionEvent.ACTION_DOWN:
		    	
		    	Intent intent = new Intent().setClass(ctx, ChartOptions.class);
		    	intent.putExtra("symbol", symbol);
		    	intent.putExtra("timeframe", timeframe);
				startActivityForResult(intent,CHART_OPTIONS); 
		        break;
		          	
    	}
    	
    	return super.onTouchEvent(event);
    }


   
     
     protected void onActivityResult(int requestCode, int resultCode, Intent data) 
     {		     	
    	super.onActivityResult(requestCode,resultCode,data); 
	     // resultCode here is the id of the button pressed in the picker, not the usual RESULT_OK
	     // or RESULT_CANCELED.
	     if(requestCode == CHART_OPTIONS)
	     {
	    	 switch(resultCode)
	    	 {
		         // Prev and Next close the chart with result code 1 or 2 respectively.
		         case R.id.btnPrev:
		        		setResult(1);
		        		finish();
		        		break;
		         case R.id.btnBar:        	 
		        	 chart_mode = 0;
		        	 refreshChart();
		        	 break;
		         case R.id.btnCandle:
		        	 chart_mode = 1;
		        	 refreshChart();
		        	 break;
		         case R.id.btnLine:
		        	 chart_mode = 2;
		        	 refreshChart();
		        	 break;
		         case R.id.btnNext:
		        	 setResult(2);
		        	 finish();
		        	 break;
		         // The nested pickers report back through the CHART_OPTIONS_ZOOM and
		         // CHART_OPTIONS_TF branches below.
		         case R.id.btnChartOptionsScale:
		        	 Intent intent = new Intent().setClass(ctx, ChartOptionsZoom.class);
		        	 startActivityForResult(intent,CHART_OPTIONS_ZOOM);
		        	 break;
		         case R.id.btnChartOptionsTF:
		        	 Intent intent2 = new Intent().setClass(ctx, ChartOptionsTF.class);
		        	 startActivityForResult(intent2,CHART_OPTIONS_TF);
		        	 break;
		         case R.id.btnBuyFromChart: execute_buy(); break;
		         case R.id.btnSellFromChart: execute_sell(); break;
		         case R.id.btnCloseAllFromChart: execute_closeAll(); break;
		         case R.id.btnRefreshChart: refreshChart(); break;
		         // The flag is set before the request so that ProcessBitmap, on the next image,
		         // starts the refresh timer.
		         case R.id.btnAutoRefresh: autoRefreshRunning = true; refreshChart(); break;
		         case R.id.btnChartClose: finish(); break;
		     }
	     }
	     
	     if(requestCode == CHART_OPTIONS_ZOOM)
	     {
	    	 switch(resultCode)
	    	 {
		         // Each scale button maps to a value from 0 to 5, which becomes the third number
		         // in the chart path.
		         case R.id.btnScale0:        	 
		             chart_scale = 0;
		             refreshChart();
		             break;
		         case R.id.btnScale1:
		             chart_scale = 1;
		             refreshChart();
		             break;
		         case R.id.btnScale2:
		            chart_scale = 2;
		            refreshChart();
		            break;
		         case R.id.btnScale3:
		             chart_scale = 3;
		             refreshChart();
		             break;
		         case R.id.btnScale4:
		             chart_scale = 4;
		             refreshChart();
		             break;
		         case R.id.btnScale5:
		             chart_scale = 5;
		             refreshChart();
		             break;           	
	    	 }
	    }
	     
	     if(requestCode == CHART_OPTIONS_TF)
	     {
	    	 switch(resultCode)
	    	 {
		         // The timeframe label is sent verbatim as the last path segment.
		         case R.id.btnTFM1:        	 
		        	 change_timeFrame("M1");
		        	 break;
		         case R.id.btnTFM5:
		        	 change_timeFrame("M5");
		        	 break;
		         case R.id.btnTFM15:
		        	 change_timeFrame("M15");
		        	 break;
		         case R.id.btnTFM30:
		        	 change_timeFrame("M30");
		        	 break;
		         case R.id.btnTFH1:
		        	 change_timeFrame("H1");
		        	 break;
		         case R.id.btnTFH4:
		        	 change_timeFrame("H4");
		        	 break;
		         case R.id.btnTFD1:
		        	 change_timeFrame("D1");
		        	 break;
		         case R.id.btnTFW1:
		        	 change_timeFrame("W1");
		        	 break;
		         case R.id.btnTFMN1:
		        	 change_timeFrame("MN1");
		        	 break;
		         
	    	 }
	    }
}
     
     
     /**
      * Example: account 5, handle 12 and "H1" give "5/change_timeframe/12/H1". changingTF is set
      * before the request so that ProcessResult sees it. timeframe is updated locally so that the
      * next ChartOptions screen receives the new value.
      */
     void change_timeFrame(String period)
     {
    	SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
 		Resources res = getResources();
 
 		int account = MT4Remote.selectedAccount;
		
    	String url = Integer.toString(account) + "/" + "change_timeframe/";
		
		url = url + Integer.toString(handle) + "/" + period;
		
		changingTF = true;
		timeframe = period;
		
		Connector.Get(TheIntent, url, "" , false, ctx, res, settings);		
     }
     
     
     /**
      * Rebuilds the chart path from the intent's base URL with the current scale and mode; the
      * screen size is the one measured in onCreate. Refreshes from the options screen,
      * AutoRefreshPause and ChangeTFPause all come through here.
      */
     void refreshChart()
     {
    	SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
 		Resources res = getResources();
 			
		Bundle extras = getIntent().getExtras();			
		    
		if (extras != null) 
		{
				String url = extras.getString("URL");
				
				url = url + Integer.toString(screen_x) + "/" + Integer.toString(screen_y) + 
											 "/" + Integer.toString(chart_scale) + "/" +
												   Integer.toString(chart_mode);
				
				Connector.Get(TheIntent, url, "" , true, ctx, res, settings);
		}
     }
     
     /**
      * Builds a market SELL using the saved default lot, SL and TP. It sends the order at once, or
      * only after a Yes in a dialog when confirm_trades is on.
      */
     void execute_sell()
{
	String _type = "SELL";
		
	SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
	
	String temp = settings.getString("default_lot", "");
	
	double default_lot = Double.parseDouble(temp);
				
    // An empty saved value becomes "0", so parseInt gets a number and the order goes out with no
    // TP distance.
    temp = settings.getString("default_tp", "0");
    
    if(temp.equals(""))
        temp = "0";
    
    int default_tp = Integer.parseInt(temp);
				
	temp = settings.getString("default_sl", "0");
	
	if(temp.equals(""))
	    temp = "0";
	
    int default_sl = Integer.parseInt(temp);
    
    int account = MT4Remote.selectedAccount;

	// Written to the field, not a local variable, because the dialog's Yes handler reads it later.
	url = Integer.toString(account) + "/" + "send_order/";
				
	String _price = "0";
	String sl_mode = "pips";
	String tp_mode = "pips";
	String ts_mode = "off"; 
	
	String ecnBroker;
	
	boolean isECNBroker = settings.getBoolean("ECN_Broker", false);
	
	if(isECNBroker)
	   ecnBroker = "1";
	else
	   ecnBroker = "0";
					
	// Example: account 5, symbol EURUSD, lot 0.1, slippage left at "3", SL and TP 0, no ECN flag
	// gives "5/send_order/EURUSD/SELL/0.1/0/3/0/0/pips/pips/off/0". Price is always "0" here.
	url = url + this.symbol + "/" + _type + "/" +
	default_lot + "/" + _price +"/" + settings.getString("slippage", "3") + "/" +
	default_sl + "/" + default_tp + "/" + sl_mode + "/" + tp_mode + "/" + ts_mode + "/" + ecnBroker;		
	
				
	Resources res = getResources();
    message = res.getString(R.string.confirmSell) + " " + this.symbol + " " + res.getString(R.string.confirmLotSize) + " " + default_lot + " SL: " + default_sl +
		 " " + sl_mode + " TP: " + default_tp + " " + tp_mode + "?";
    
    
    boolean confirmTrades = settings.getBoolean("confirm_trades", false);
    
    // With confirm_trades off, the order goes straight to Connector.Get without a dialog.
    if(confirmTrades)
    {
    	 AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
         builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(res.getString(R.string.confirmYes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) 
                    {
                    	SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);	
                		Resources res = getResources();
                		Connector.Get(TheIntent, url, "" , false, ctx, res, settings);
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
    }
    else
    {
    	Connector.Get(TheIntent, url, "" , false, ctx, res, settings);
    }
}
     
     /**
      * Same steps and path layout as execute_sell, with type BUY and the confirmBuy text. Here the
      * dialog is dismissed before the request is sent.
      */
     void execute_buy()
     {
    	String _type = "BUY";
			
    	SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
		
    	String temp = settings.getString("default_lot", "");
		
    	double default_lot = Double.parseDouble(temp);
					
    	temp = settings.getString("default_tp", "0");
	    
    	if(temp.equals(""))
    	    temp = "0";
	    
    	int default_tp = Integer.parseInt(temp);
					
        temp = settings.getString("default_sl", "0");
        
        if(temp.equals(""))
        	temp = "0";
        
        int default_sl = Integer.parseInt(temp);
        
        int account = MT4Remote.selectedAccount;

        url = Integer.toString(account) + "/" + "send_order/";
					
    	String _price = "0";
    	String sl_mode = "pips";
    	String tp_mode = "pips";
    	String ts_mode = "off"; 
    		
    	String ecnBroker;
    		
        boolean isECNBroker = settings.getBoolean("ECN_Broker", false);
    		   	    		
    	if(isECNBroker)
    		ecnBroker = "1";
    	else
    		ecnBroker = "0";
    						
    	url = url + this.symbol + "/" + _type + "/" +
        default_lot + "/" + _price +"/" + settings.getString("slippage", "3") + "/" +
        default_sl + "/" + default_tp + "/" + sl_mode + "/" + tp_mode + "/" + ts_mode + "/" + ecnBroker;
    						
    	Resources res = getResources();		
    	this.message = res.getString(R.string.confirmBuy) + " " + this.symbol + " " + res.getString(R.string.confirmLotSize) + " " + default_lot + " SL: " + default_sl +
        	 " " + sl_mode + " TP: " + default_tp + " " + tp_mode + "?";
    	
    	boolean confirmTrades = settings.getBoolean("confirm_trades", false);
    	
    	if(confirmTrades)
    	   {
    			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage(message)
                   .setCancelable(false)
                   .setPositiveButton(res.getString(R.string.confirmYes), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) 
                       {
                       	dialog.dismiss();
                       	SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
                   		Resources res = getResources();
                   		Connector.Get(TheIntent, url, "" , false, ctx, res, settings);             
                       }
                   })
                   .setNegativeButton(R.string.confirmNo, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.dismiss();
                       }
                   });
            AlertDialog alert = builder.create();
    		alert.show();
    	   }
    	else 
    	   {
    			Connector.Get(TheIntent, url, "" , false, ctx, res, settings);		    			
    	   }
    	}
     
     /**
      * Closes all positions on this symbol; for example, account 5 and EURUSD give
      * "5/close_all/EURUSD". Confirmation follows the same confirm_trades rule as the order
      * methods.
      */
     void execute_closeAll()
     {
    	 SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
    	 	
    	 int account = MT4Remote.selectedAccount;
     	
    	 url = Integer.toString(account) + "/" + "close_all/" + this.symbol;
     	
    	 Resources res = getResources();
    	 
    	 message = res.getString(R.string.confirmCloseAll) + " " + this.symbol + " " + res.getString(R.string.confirmCloseAllPositions);
     	
    	 boolean confirmTrades = settings.getBoolean("confirm_trades", false);
     	
    	 if(confirmTrades)
    	 {
    		 AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
             builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(res.getString(R.string.confirmYes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) 
                        {
                        	SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);	
                    		Resources res = getResources();
                    		Connector.Get(TheIntent, url, "" , false, ctx, res, settings);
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
    	 	}
    	 else
    	 {
    		 Connector.Get(TheIntent, url, "" , false, ctx, res, settings);		    			
    	 }
    	 
     }
     
     /**
      * Replaces the imgChart image with each new bitmap.
      */
     private void ShowBitmap(Bitmap img)
 	{
 		Resources res = getResources();		
 		ImageView image = (ImageView) findViewById(R.id.imgChart);
 		image.setImageBitmap(img);
 		// The hint about tapping for options is shown once per activity instance.
 		if(this.firstTime)
 		{	
 			int duration= Toast.LENGTH_SHORT;
 			CharSequence text = res.getString(R.string.chart_options_toast);
 			Toast toast= Toast.makeText(this.ctx, text, duration);
 			toast.show();
 			this.firstTime = false;
 		}
 	}     
     
     
     
     /**
      * Any exception while showing the image or starting the timer is swallowed, so a failed
      * refresh leaves the previous image in place.
      */
     public void ProcessBitmap(Bitmap bitmap)
 	{   		
 		try
 		{
 			ShowBitmap(bitmap);
 			if(autoRefreshRunning && MT4Remote.autoRefreshDelay > 0)
 			{
 				try
 		    	{
 		    		// Any earlier timer is cancelled before a new one starts, so at most one
 		    		// AutoRefreshPause is waiting at a time.
 		    		autoRefreshPause.cancel(true);
 		    	}
 		    	catch(Exception e){}
 				autoRefreshPause = new AutoRefreshPause();    			
 				autoRefreshPause.execute();
 			}
 		}
 		catch(Exception e )
 		{ 				
 		}
 	}
 	
 	/**
 	 * Outside a timeframe change, every text reply is answered with the order_ok dialog. During
 	 * one, the pause and progress dialog run before the chart reloads.
 	 */
 	public void ProcessResult(String result)
 	{
 		Resources res = getResources();
 		if(!changingTF)
 		{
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
 		}
 		else
 		{
 			// Sets the static MT4Remote.refreshChartList flag before the pause starts.
 			MT4Remote.refreshChartList = true;
 			try
 	    	{
 	    		new ChangeTFPause().execute();
 	    	}   
 	    	catch(Exception e){}
 		}
 	}
 	
 	
 	
 	/**
 	 * One wait in the auto refresh loop. ProcessBitmap starts it, it calls refreshChart after the
 	 * delay, and the next image starts it again.
 	 */
 	private class AutoRefreshPause extends AsyncTask<Void, Void, Void>
 	{

 		@Override
 		protected void onPreExecute() 
 		{	
 		}
 		
 		@Override
 		protected Void doInBackground(Void... params) 
 		{
 			if(autoRefreshRunning)
 			{
 				try
 				{
 					// The delay is in seconds; for example, autoRefreshDelay 5 sleeps 5000 ms. An
 					// interrupt from cancel(true) ends the sleep early.
 					Thread.sleep(MT4Remote.autoRefreshDelay*1000);
 				}
 				catch(InterruptedException e)
 				{			
 				}
 			}
 			
 			return null;
 		}
 		
 		protected void onPostExecute(Void result) 
 		{
 			// The flag is checked again because a touch during the sleep may have cleared it.
 			if(autoRefreshRunning)
 				refreshChart();    				
 			
 			super.onPostExecute(result);
 		}
 	}
     
     
     /**
      * Shows a three-step progress dialog for about three seconds, then reloads the chart with the
      * new timeframe.
      */
     private class ChangeTFPause extends AsyncTask<Void, Void, Void>
 	{
 		ProgressDialog dialog;
 		@Override
 		protected void onPreExecute() 
 		{	
 			Resources res = getResources();    			    			
 			dialog = new ProgressDialog(ctx);
 			// A cancelable dialog lets the user abandon the wait; the cancel listener below
 			// handles that case.
 			dialog.setCancelable(true);    			
 			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
 			{
 				public void onCancel(DialogInterface dialog) 
 				{
 					// Cancelling the dialog cancels the task. onPostExecute then never runs, so
 					// no refresh follows; changingTF is reset here for the next order reply.
 					changingTF = false;
 					cancel(true);    					
 				}
 			});
 			dialog.setTitle("");
 			dialog.setIndeterminate(false);
 			// The maximum of 3 matches the three publishProgress calls in doInBackground.
 			dialog.setMax(3);
 			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
 			dialog.setProgress(0);
 			dialog.setMessage(res.getString(R.string.changingTF));
 			dialog.show();
 		}
 		
 		
 		
 		protected void onProgressUpdate(Void... values) 
 		{
 			// Each call moves the bar by one step; for example, after the second sleep it shows 2
 			// of 3.
 			dialog.incrementProgressBy(1);
 			super.onProgressUpdate(values);
 		}
 		
 				
 

 		/**
 		 * Runs instead of onPostExecute when the task is cancelled, so the dialog is closed here.
 		 */
 		protected void onCancelled() 
 	    {
 	        dialog.dismiss();
 	    }
 		
 		
 		@Override
 		protected Void doInBackground(Void... params) 
 		{
 			// Three one-second steps, one progress tick each
 			try
 			{
 				Thread.sleep(1000);
 				publishProgress(); 
 				Thread.sleep(1000);
 				publishProgress(); 
 				Thread.sleep(1000);
 				publishProgress(); 
 			}
 			catch(InterruptedException e)
 			{			
 			}
 			
 			return null;
 		}
 		
 		
 		/**
 		 * The dialog is closed and changingTF is reset before refreshChart, so a later order reply
 		 * is handled as an order again.
 		 */
 		protected void onPostExecute(Void result) 
 		{
 			try
 			{
 				dialog.dismiss();
 				changingTF = false;
 				refreshChart();
 			}
 			catch(Exception e)
 			{
 				
 			}
 		}
 		
 	}    
 	    
}

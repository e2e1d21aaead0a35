/*
 * Shows an existing order from the intent extras and lets the user change its price, SL and TP,
 * then sends the change as a slash-separated modify_order path through Connector.Get. SL and TP
 * can each be an absolute price typed in the field or a pips distance chosen in ModifyOrderPips.
 * onActivityResult switches a side into pips mode, and touching or typing in that field switches
 * it back. Send builds the path from the fields and these flags, optionally after a confirmation
 * dialog. The activity hands itself to Connector.Get as the MT4IntentTemplate, and ProcessResult
 * shows an order_ok dialog whose button closes the screen.
 */
package com.aldabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.aldabex.connection.Connector;

/**
 *		Modify order activity
 *
 */
public class ModifyOrder extends Activity implements MT4IntentTemplate {
	
	Button btnCancel, btnModify, btnModifySLPips, btnModifyTPPips;
	ToggleButton btnTS;
	EditText txtTicket, txtType, txtSymbol, txtPrice, txtSize, txtSL, txtTP;
	/**
	 * url and message are fields rather than locals because the confirmation dialog's Yes listener
	 * reads url after the send handler has returned.
	 */
	String ticket, type, symbol, price, size, sl, tp, ts, url, message;
	TextView lblPrice;
	Context ctx;
	/**
	 * When sl_pips or tp_pips is true, the field shows "N pips" and the value sent comes from
	 * sl_pips_value or tp_pips_value. The *_open flags pick "open" instead of "current" as the
	 * reference. sl_pips and tp_pips are Boolean objects that onCreate sets to false before any
	 * listener can read them.
	 */
	Boolean sl_pips, tp_pips, sl_pips_open = false, tp_pips_open = false;
	String sl_pips_value, tp_pips_value;
	/**
	 * Holds this activity so the anonymous listeners can pass it to Connector.Get, because inside
	 * an inner class this would be the listener.
	 */
	MT4IntentTemplate TheIntent;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modifyorder);
        
        TheIntent = this;
        
        lblPrice = (TextView)findViewById(R.id.lblModifyOrderPrice);
        
        txtTicket = (EditText)findViewById(R.id.txtModifyOrderTicket);
        txtType = (EditText)findViewById(R.id.txtModifyOrderType);
        txtSymbol = (EditText)findViewById(R.id.txtModifyOrderSymbol);
        txtPrice = (EditText)findViewById(R.id.txtModifyOrderPrice);
        txtSize = (EditText)findViewById(R.id.txtModifyOrderSize);
        txtSL = (EditText)findViewById(R.id.txtModifyOrderSL);
        txtTP = (EditText)findViewById(R.id.txtModifyOrderTP);
        
        btnModify = (Button)findViewById(R.id.btnModifyOrderSend);
        btnCancel = (Button)findViewById(R.id.btnModifyOrderCancel);        
        btnModifySLPips = (Button)findViewById(R.id.btnModifyOrderSLPips); 
        btnModifyTPPips = (Button)findViewById(R.id.btnModifyOrderTPPips); 
        btnTS = (ToggleButton)findViewById(R.id.btnModifyOrderTS);
        
        ctx = this;
        sl_pips = false;
		tp_pips = false;
        
        // Expected string extras are ticket, type, symbol, price, size, sl, tp and ts. type and
        // symbol are upper-cased so the BUY/SELL comparisons below match.
        Bundle extras = getIntent().getExtras();	
		if(extras != null)
		{
			ticket = extras.getString("ticket");
			type = extras.getString("type").toUpperCase();
			symbol = extras.getString("symbol").toUpperCase();
			price = extras.getString("price");
			size = extras.getString("size");
			sl = extras.getString("sl");
			tp = extras.getString("tp");
			ts = extras.getString("ts");
		}
		
		txtTicket.setText(ticket);
		txtType.setText(type);
		txtSymbol.setText(symbol);
		txtPrice.setText(price);
		txtSize.setText(size);
		txtSL.setText(sl);
		txtTP.setText(tp);
		
		// Only the exact string "on" checks btnTS, and any other value leaves it unchecked.
		if(ts.equals("on")) btnTS.setChecked(true);
		else btnTS.setChecked(false);
		
		// for instant orders there is no price
		if(type.equals("BUY") || type.equals("SELL"))
		{
			// The price field is only disabled, so its text from the extra is still sent, and an
			// empty price extra still triggers the no_price toast.
			txtPrice.setEnabled(false);			
		}
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// Touching SL leaves pips mode through checkSLPipsStatus. Returning false leaves the event
		// unconsumed, so the field still gets focus and input.
		txtSL.setOnTouchListener(new View.OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				checkSLPipsStatus();
				return false;
			}
		});
		
		txtSL.setOnKeyListener(new View.OnKeyListener() {			
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				checkSLPipsStatus();
				return false;
			}
		});
		
		txtTP.setOnTouchListener(new View.OnTouchListener() {			
			public boolean onTouch(View v, MotionEvent event) {
				checkTPPipsStatus();
				return false;
			}
		});
		
		txtTP.setOnKeyListener(new View.OnKeyListener() {			
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				checkTPPipsStatus();
				return false;
			}
		});
		
		// Request code 0 is not checked in onActivityResult, which tells SL from TP by the
		// returned "type" extra instead.
		btnModifySLPips.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	Intent myIntent = new Intent().setClass(ctx, ModifyOrderPips.class);
		    	myIntent.putExtra("modifySL", true);
				startActivityForResult(myIntent, 0);
			}
		});
		
		btnModifyTPPips.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	Intent myIntent = new Intent().setClass(ctx, ModifyOrderPips.class);
		    	myIntent.putExtra("modifySL", false);
				startActivityForResult(myIntent, 0);
			}
		});
		
		btnModify.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Resources res = getResources();
				
				// With an empty price nothing is sent, and only the no_price toast appears.
				if(txtPrice.getText().toString().equals(""))
				{
					int duration = Toast.LENGTH_SHORT;

					CharSequence text = res.getString(R.string.no_price);

					Toast toast = Toast.makeText(ctx, text, duration);
					toast.show();
				} else {	
					
					SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
					
					int account = MT4Remote.selectedAccount;
					
					// prepare url to send
					url = account+"/"+"modify_order/";
					
					String _price = txtPrice.getText().toString();
					String _sl = "", _tp = "";
					
					// check SL
					if(sl_pips)
					{
						_sl = sl_pips_value;
					} else {
						_sl = txtSL.getText().toString();
					}
					
					// check TP
					if(tp_pips)
					{
						_tp = tp_pips_value;
					} else {
						_tp = txtTP.getText().toString();
					}
					
					// Empty values go out as "0", including a pips value that was confirmed empty
					// in ModifyOrderPips.
					if(_sl.equals("")) _sl = "0";
					if(_tp.equals("")) _tp = "0";
					
					String _sl_mode, _tp_mode; 
					if(sl_pips) _sl_mode = "pips"; else _sl_mode = "price"; 
					if(tp_pips) _tp_mode = "pips"; else _tp_mode = "price";
					
					String _sl_type, _tp_type;
					if(sl_pips_open) _sl_type = "open"; else _sl_type = "current";
					if(tp_pips_open) _tp_type = "open"; else _tp_type = "current";
					
					String _ts_mode;
					// Example: account 2, ticket 123, price 1.1000, SL 20 pips from open, empty TP
					// in price mode and the toggle off give
					// "2/modify_order/123/1.1000/20/0/pips/open/price/current/off".
					if(btnTS.isChecked()) _ts_mode = "on"; else _ts_mode = "off";
					
					// add exchanged values to parameters
					url = url + ticket + "/" + _price + "/" + _sl + "/" + _tp + 
					"/" + _sl_mode + "/" + _sl_type + "/" + _tp_mode  + "/" + _tp_type +
					"/" + _ts_mode;
					
					// "pips" is appended only to a pips-mode value, so for the example above the
					// text ends " SL: 20 pips TP: 0 ?".
					message = res.getString(R.string.confirmModify)+" "+ticket+" "+" "+" SL: "+_sl+" "+(_sl_mode.equals("pips") ? _sl_mode : "")+" TP: "+_tp+" "+(_tp_mode.equals("pips") ? _tp_mode : "")+"?";
					
					// confirm_trades defaults to false, so unless it has been enabled the request
					// is sent at once.
					boolean confirmTrades = settings.getBoolean("confirm_trades", false);
					
					if(confirmTrades == true)
					{
						// now pop up a confirmation dialog
						AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			    		builder.setMessage(message)
			    		       .setCancelable(false)
			    		       .setPositiveButton(res.getString(R.string.confirmYes), new DialogInterface.OnClickListener() {
			    		           // Sends whatever url holds when Yes is pressed. The dialog is
			    		           // not cancelable, so only Yes or No dismisses it.
			    		           public void onClick(DialogInterface dialog, int id) {	
			    		        	   Resources res = getResources();
			    		        	   SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
			    		        	   
			    		        	   Connector.Get(TheIntent, url, "", false, ctx, res, settings);
			    		        	   dialog.dismiss();
			    		           }
			    		       })
			    		       .setNegativeButton(R.string.confirmNo, new DialogInterface.OnClickListener() {
			    		           public void onClick(DialogInterface dialog, int id) {
			    		                dialog.dismiss();
			    		           }
			    		       });
			    		
			    		builder.create().show();
					} else {
						Connector.Get(TheIntent, url, "", false, ctx, res, settings);
					}
				}				
			}
		});
    }
    
    // checks if TP value entered was already in pips mode,
    // and if so sets the flag back to false, so that the 
    // value that will be entered will be processed in standard way
    protected void checkTPPipsStatus() {
		// Clearing the text removes the "N pips" label so a price can be typed. tp_pips_value
		// keeps its old value but is ignored while tp_pips is false. Repeated touch or key events
		// clear the field only on the first call.
		if(tp_pips)
		{
			tp_pips = false;
			txtTP.setText("");
		}
		
	}
    
    // checks if SL value entered was already in pips mode,
    // and if so sets the flag back to false, so that the 
    // value that will be entered will be processed in standard way
    protected void checkSLPipsStatus() {
    	// Same as checkTPPipsStatus for the SL field, using sl_pips and txtSL.
    	if(sl_pips)
		{
			sl_pips = false;
			txtSL.setText("");
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // ModifyOrderPips returns RESULT_FIRST_USER only from its Modify button, always with
        // extras. Its cancel and the back key both give RESULT_CANCELED, so they leave SL and TP
        // untouched.
        if(resultCode == RESULT_FIRST_USER) // pips were set correctly
        {        	
    		// value is the raw text from ModifyOrderPips and may be empty.
    		String value = data.getExtras().getString("value");
    		String price = data.getExtras().getString("price");
            
    		if(data.getExtras().getString("type").equals("SL"))
    		{
    			sl_pips = true; // turn on sl pips mode
    			sl_pips_value = value;
    			
    			// Any price other than "open" selects the current-price reference.
    			if(price.equals("open"))
    			{
    				sl_pips_open = true;
    			} else {
    				sl_pips_open = false;
    			}
    			
    			// Setting the text from code here does not call the key listener, so pips mode
    			// stays on until the user touches or types in the field.
    			txtSL.setText(value+" pips");
    		} else { // tp set
    			tp_pips = true; // turn on tp pips mode
    			tp_pips_value = value;
    			
    			if(price.equals("open"))
    			{
    				tp_pips_open = true;
    			} else {
    				tp_pips_open = false;
    			}
    			
    			txtTP.setText(value+" pips");
    		}
        }
    }
    
    // processes BMP response from MT4, not used
    public void ProcessBitmap(Bitmap bmp)
	{
    }
    
    // processes the response to the modify order request
    public void ProcessResult(String EAData)
	{
    	// EAData is not inspected, so every response shows the same order_ok message.
    	Resources res = getResources();
     	
    	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(res.getString(R.string.order_ok))
			   .setCancelable(false)
		       .setNeutralButton("OK", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// Closing the activity after OK returns the user to the screen that opened it.
					finish();
				}
			});

		AlertDialog alert = builder.create();
		alert.show();
    }
}

/*
 * Builds the new-order form and turns it into a request path for Connector.Get. onCreate fills the
 * type spinner from string resources and the symbol spinner from the account's pipe-separated
 * quotes in preferences, then applies the default lot, TP and SL. The place button checks the
 * inputs and builds the shared url field. It then sends the request at once, or only after a Yes
 * in a confirmation dialog when confirm_trades is set. The activity passes itself as the
 * MT4IntentTemplate, and its ProcessResult shows a success dialog and closes the screen.
 */
package com.aldabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.aldabex.connection.Connector;

/*
 * This view creates the new order screen
 */
public class NewOrder extends Activity implements MT4IntentTemplate
{
	Spinner spinnerType, spinnerSymbol;
	EditText txtPrice, txtSize, txtSL, txtTP;
	Button btnPlace, btnCancel;
	ToggleButton btnSLPips, btnTPPips, btnTS;	
	/**
	 * This activity itself, handed to Connector.Get as the MT4IntentTemplate argument from inside
	 * the anonymous listeners.
	 */
	MT4IntentTemplate TheIntent;
	/**
	 * Request path built by the place handler; the confirmation dialog's Yes handler reads it
	 * later, so it must be set before the dialog is shown.
	 */
	String url;
	Context ctx;	
	String message;
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
	    super.onCreate(savedInstanceState);	    
	    setContentView(R.layout.neworder);

	    TheIntent = this;
	    spinnerType = (Spinner) findViewById(R.id.spinnerNewOrderType);
	    spinnerSymbol = (Spinner) findViewById(R.id.spinnerNewOrderSymbol);
	    txtPrice = (EditText) findViewById(R.id.txtNewOrderPrice);
	    txtSize = (EditText) findViewById(R.id.txtNewOrderSize);   
	    txtSL = (EditText) findViewById(R.id.txtNewOrderSL);   
	    txtTP = (EditText) findViewById(R.id.txtNewOrderTP);   
	    btnPlace = (Button) findViewById(R.id.btnNewOrderPlace);	    
	    btnCancel = (Button) findViewById(R.id.btnNewOrderCancel);
	    btnSLPips = (ToggleButton) findViewById(R.id.btnNewOrderSLPips);
	    btnTPPips = (ToggleButton) findViewById(R.id.btnNewOrderTPPips);
	    btnTS = (ToggleButton) findViewById(R.id.btnNewOrderTS);
		
		ctx = this;
		Resources res = getResources();
	    ArrayAdapter<CharSequence> adapterType = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
	    // The first two entries are market orders whose price field gets disabled; the other four
	    // are pending types, and the place handler requires a price for them.
	    adapterType.add(res.getString(R.string.buy));
	    adapterType.add(res.getString(R.string.sell));
	    adapterType.add(res.getString(R.string.buy_limit));
	    adapterType.add(res.getString(R.string.buy_stop));
	    adapterType.add(res.getString(R.string.sell_limit));
	    adapterType.add(res.getString(R.string.sell_stop));	
	    
	    adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinnerType.setAdapter(adapterType);	    
	    spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				Resources res = getResources();
				String selected = (String)spinnerType.getSelectedItem();
				// The choice is identified by comparing its displayed text with the resource
				// strings, not by its position in the list.
				if(selected.equals(res.getString(R.string.buy)) || selected.equals(res.getString(R.string.sell))){
					txtPrice.setEnabled(false);
					txtPrice.setClickable(false);
				}else{
					txtPrice.setEnabled(true);
					txtPrice.setClickable(true);
				}
			}
			public void onNothingSelected(AdapterView<?> arg0){
				return;
			}
	    });
	  		
	    ArrayAdapter<CharSequence> adapterSymbol = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
		int account = MT4Remote.selectedAccount;
		//get quotes from preferences
		String _quotes = settings.getString("quotes"+String.valueOf(account),  "");
		// The place button stays enabled here even with no symbols; the place handler checks the
		// spinner count instead.
		if(_quotes.equals("")){
			CharSequence text = res.getString(R.string.no_symbols);
			int duration = Toast.LENGTH_LONG;
			Toast.makeText(ctx, text, duration).show();
		}
		
				
		//split quotes and populate spinner		
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
		splitter.setString(_quotes);
		
		for (String q: splitter)adapterSymbol.add(q);			
		adapterSymbol.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinnerSymbol.setAdapter(adapterSymbol);
	    
	    //bind cancel button
	    btnCancel.setOnClickListener(new Button.OnClickListener() {			
			public void onClick(View v){ finish(); }
	    });
	    
	    btnPlace.setOnClickListener(new Button.OnClickListener() {			
			public void onClick(View v)
			{
				Resources res = getResources();
				String selected = (String)spinnerType.getSelectedItem();
				
				// A price is required only for the four pending types; an empty price on a market
				// order passes and is later sent as "0".
				if(txtPrice.getText().toString().equals("")
						&& (selected.equals(res.getString(R.string.buy_limit)) 
								|| selected.equals(res.getString(R.string.buy_stop)) 
									|| selected.equals(res.getString(R.string.sell_limit)) 
										|| selected.equals(res.getString(R.string.sell_stop)))
					)
				{
					int duration = Toast.LENGTH_SHORT;
					CharSequence text = res.getString(R.string.no_price);
					Toast toast = Toast.makeText(ctx, text, duration);
					toast.show();
				}else if(txtSize.getText().toString().equals("")){
					int duration = Toast.LENGTH_SHORT;
					CharSequence text = res.getString(R.string.no_size);
					Toast toast = Toast.makeText(ctx, text, duration);
					toast.show();
				}else if(spinnerSymbol.getCount() == 0){
					int duration = Toast.LENGTH_SHORT;
					CharSequence text = res.getString(R.string.no_symbols);
					Toast toast = Toast.makeText(ctx, text, duration);
					toast.show();
				}else{
					//send order
			    	SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
				    int account = MT4Remote.selectedAccount;
				    // For account 5 the path starts "5/send_order/".
				    url =  String.valueOf(account)+"/"+"send_order/";
				    
				    String _price = txtPrice.getText().toString();
				    String _sl = txtSL.getText().toString();
				    String _tp =  txtTP.getText().toString();
				    
				    String sl_mode = "price";
				    String tp_mode = "price";
				    String ts_mode;
				    
				    if(btnSLPips.isChecked())sl_mode = "pips";
				    if(btnTPPips.isChecked())tp_mode = "pips";
				    if(btnTS.isChecked()){ts_mode = "on";}else{ts_mode = "off";}
				    
				    // Spaces in the type label become underscores so the label fits in one path
				    // segment; "X Y" becomes "X_Y".
				    String _type = spinnerType.getSelectedItem().toString().replace(" ", "_"); 
				    // Empty price, SL or TP fields are sent as "0" so that every path segment is
				    // present.
				    if(_price.equals(""))_price = "0";
				    if(_sl.equals(""))_sl = "0";
				    if(_tp.equals(""))_tp = "0";

				    boolean isECNBroker = settings.getBoolean("ECN_Broker", false);
				    String ecnBroker = "0";
				    if(isECNBroker) ecnBroker = "1";
				    
				    
				    // Segments in order: symbol, type, size, price, slippage (default "3"), sl,
				    // tp, sl_mode, tp_mode, ts_mode, ecn. For example:
				    // "5/send_order/EURUSD/X_Y/0.1/0/3/20/40/pips/pips/off/0".
				    url += spinnerSymbol.getSelectedItem()+
							"/"+_type+
							"/"+txtSize.getText().toString()+
							"/"+_price+
							"/"+settings.getString("slippage", "3")+
							"/"+_sl+
							"/"+_tp+
							"/"+sl_mode+ 
							"/"+tp_mode+
							"/"+ts_mode+
							"/"+ecnBroker;
				    
				    // Summary for the confirmation dialog; "pips" follows SL or TP only when that
				    // value is in pips mode.
				    message  = res.getString(R.string.confirmUnknown) + " "+spinnerType.getSelectedItem().toString()
							 + " "+spinnerSymbol.getSelectedItem()+" "+res.getString(R.string.confirmLotSize)+" "+txtSize.getText().toString() + " SL: "+_sl+" "
							 +  (sl_mode.equals("pips") ? sl_mode : "") + " TP: "+_tp+" "+(tp_mode.equals("pips") ? tp_mode : "")+"?";

				    boolean confirmTrades = settings.getBoolean("confirm_trades", false);
					// Yes sends the stored url; No only closes the dialog, leaving the form as it
					// was for editing.
					if(confirmTrades){
						AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
						builder.setMessage(message).setCancelable(false).setPositiveButton(res.getString(R.string.confirmYes),
								new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which)
									{
										Resources res = getResources();
									    SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
									    Connector.Get(TheIntent, url, "", false, ctx, res, settings);
										dialog.dismiss();
									}
								}
						).setNegativeButton(R.string.confirmNo, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which){
								dialog.dismiss();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}else{
						// Without confirmation, the request is sent as soon as the inputs pass the
						// checks.
						Connector.Get(TheIntent, url, "", false, ctx, res, settings);
					}
				}				
			}
	    });
	    
	    //Fill order fields with default values if set
	    String defaultLotSize = settings.getString("default_lot", "");
	    // The default lot is applied even when empty. A default TP or SL also switches its toggle
	    // to pips, so those defaults are sent as pip distances.
	    txtSize.setText(defaultLotSize);
	    String defaultTP = settings.getString("default_tp", "");
	    if(!defaultTP.equals("")){
	    	btnTPPips.setChecked(true);
		    txtTP.setText(defaultTP);
	    }
	    String defaultSL = settings.getString("default_sl", "");
	    if(!defaultSL.equals("")){
	    	btnSLPips.setChecked(true);
		    txtSL.setText(defaultSL);
	    }
	}
	
	//Alert dialog
	//Processing bitmap is just stub for this dialog
	public void ProcessResult(String result)
	{		
    	// The result text is not shown; the dialog always uses the order_ok string, and OK closes
    	// it and finishes the activity.
    	Resources res = getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(res.getString(R.string.order_ok)).setCancelable(false).setNeutralButton("OK",
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
						finish();
					}
				}
		);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Empty bitmap callback; this screen only uses ProcessResult.
	 */
	public void ProcessBitmap(Bitmap bitmap){}	
}

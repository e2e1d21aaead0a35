/*
 * Screen that requests the selected account's order history and shows it as table rows. onCreate
 * sends a request with the path "<account>/get_history" through Connector.Get, and the reply text
 * is handled by ProcessResult. ProcessResult skips replies that start with "empty" and gives every
 * other reply to PrintOrders. PrintOrders splits the reply into '&'-separated records of
 * '|'-separated fields and adds one TableRow per record after the table's header rows. It shades
 * every other row and shows a dialog for each record it cannot parse.
 */
package com.aldabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.aldabex.connection.Connector;

public class History extends Activity implements MT4IntentTemplate {
	Button btnBack;
    TableLayout tl;
    Context ctx;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        tl = (TableLayout) findViewById(R.id.tableHistoryOrders);
        btnBack = (Button) findViewById(R.id.btnHistoryBack);
        ctx = this;
        btnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				finish();				
			}
        	
        });
        
        SharedPreferences settings = this.getSharedPreferences("MT4Preferences", MODE_PRIVATE);
        Resources res = this.getResources();
    	// Reads a static field on MT4Remote, so an account must already be selected before this
    	// screen opens.
    	int account = MT4Remote.selectedAccount;
    	String url = account + "/" + "get_history";
        Connector.Get(this, url, "", false, ctx, res, settings);

		
    }
    
    /**
     * Reading of a record, for example "1|t|buy|0.10|EURUSD|1.1|1.0|1.2|0|5": the first two fields
     * are skipped, and type, lots, symbol, open price, stop loss, take profit, swap and profit
     * fill eight columns, in that order.
     */
    private void PrintOrders(String result) {
    	// One-based record counter; records 1, 3, 5 and so on get the dark background, which gives
    	// alternating shading.
    	int i = 0;                
    	TextUtils.StringSplitter tempPositions = new TextUtils.SimpleStringSplitter('&');
        tempPositions.setString(result);
        // Rows are inserted after the table's header rows
        int idx = 3;
        for (String temp : tempPositions)
        {   
        	i++;
        	int col = 0;
        	int c  = Color.rgb(34, 34, 34);                        	
        	boolean ok = true;
			try {	                        	
				TableRow tr = new TableRow(ctx);			      	            	                
		    	TextUtils.StringSplitter tempOrder = new TextUtils.SimpleStringSplitter('|');
	        	tempOrder.setString(temp);
	        	// SimpleStringSplitter.iterator() returns the splitter itself, so each call
	        	// continues from the previous field instead of starting over. A record with fewer
	        	// than ten fields throws here, which sends it to the catch below.
	        	String ticket = tempOrder.iterator().next();
	        	String open_time = tempOrder.iterator().next();
	        	String type = tempOrder.iterator().next();
	        	String lots = tempOrder.iterator().next();
	        	String symbol = tempOrder.iterator().next();
	        	String open_price = tempOrder.iterator().next();
	        	String stop_loss = tempOrder.iterator().next();
	        	String take_profit = tempOrder.iterator().next();
	        	String swap = tempOrder.iterator().next();
	        	String profit = tempOrder.iterator().next();
	        	  	    
		        // Only the type column keeps default left alignment; the seven number columns
		        // below are right-aligned.
		        TextView txt_type = new TextView(ctx);	                   	    	
				txt_type.setText(type);                	    	   
				txt_type.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);                    	    	
				txt_type.setPadding(1,1,1,1);
				if (i%2 != 0) txt_type.setBackgroundColor(c);
				// col counts up from 0 across the eight cells, fixing each cell's column position
				// in the row.
				tr.addView(txt_type,col++);
		        
		        TextView txt_lots = new TextView(ctx);	                   	    	
		        txt_lots.setText(lots);                	    	   
		        txt_lots.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);  
		        txt_lots.setGravity(Gravity.RIGHT);
				txt_lots.setPadding(1,1,1,1);
				if (i%2 != 0) txt_lots.setBackgroundColor(c);
				tr.addView(txt_lots,col++);
		
				
				TextView txt_symbol = new TextView(ctx);	                   	    	
				txt_symbol.setText(symbol);
				txt_symbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);                    	    	   
				txt_symbol.setGravity(Gravity.RIGHT);
				txt_symbol.setPadding(1,1,1,1);
				if (i%2 != 0) txt_symbol.setBackgroundColor(c);
				tr.addView(txt_symbol,col++);
				
				
				TextView txt_open_price = new TextView(ctx);	                   	    	
				txt_open_price.setText(open_price);
				txt_open_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);                    	    	   
				txt_open_price.setGravity(Gravity.RIGHT);
				txt_open_price.setPadding(1,1,1,1);
				if (i%2 != 0) txt_open_price.setBackgroundColor(c);
				tr.addView(txt_open_price,col++);
				
		
				TextView txt_stop_loss = new TextView(ctx);	                   	    	
				txt_stop_loss.setText(stop_loss);
				txt_stop_loss.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);                    	    	   
				txt_stop_loss.setGravity(Gravity.RIGHT);
				txt_stop_loss.setPadding(1,1,1,1);
				if (i%2 != 0) txt_stop_loss.setBackgroundColor(c);
				tr.addView(txt_stop_loss,col++);
				
		
				TextView txt_take_profit = new TextView(ctx);	                   	    	
				txt_take_profit.setText(take_profit);
				txt_take_profit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);                    	    	   
				txt_take_profit.setGravity(Gravity.RIGHT);
				txt_take_profit.setPadding(1,1,1,1);
				if (i%2 != 0) txt_take_profit.setBackgroundColor(c);
				tr.addView(txt_take_profit,col++);		
				
				
				TextView txt_swap = new TextView(ctx);	                   	    	
				txt_swap.setText(swap);
				txt_swap.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);                    	    	   
				txt_swap.setGravity(Gravity.RIGHT);
				txt_swap.setPadding(1,1,1,1);
				if (i%2 != 0) txt_swap.setBackgroundColor(c);
				tr.addView(txt_swap,col++);	
				
				TextView txt_profit = new TextView(ctx);	                   	    	
				txt_profit.setText(profit);
				txt_profit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);                    	    	   
				txt_profit.setGravity(Gravity.RIGHT);
				txt_profit.setPadding(1,1,1,1);
				if (i%2 != 0) txt_profit.setBackgroundColor(c);
				tr.addView(txt_profit,col++);	
				// The row joins the table only after all eight cells are built, so a failure
				// partway through adds nothing.
				tl.addView(tr,idx++);
				ok = true;
			} catch (Exception e) {
				ok = false;
			}
			// The dialog appears once per broken record, and the loop goes on to the next record,
			// so several bad records open several dialogs.
			if (!ok){
				Resources res = this.getResources();
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);                         
				builder.setMessage(res.getString(R.string.connection_error) + "\n" + "Broken transmission.").setCancelable(false).setNeutralButton("OK", 
				       new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   dialog.cancel();
				           }
				       });               
				AlertDialog alert = builder.create();                   
				alert.show();
			}					
        }
    }
    
	
	
	/**
	 * A reply starting with "empty" means there is no history, and the table keeps only its header
	 * rows.
	 */
	public void ProcessResult(String result) {
    	if (!result.startsWith("empty")) {
			PrintOrders(result);
    	}  	
		
	}

	public void ProcessBitmap(Bitmap bitmap) {
		
	}

}

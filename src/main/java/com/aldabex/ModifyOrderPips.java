/*
 * Asks for a pips distance for SL or TP and returns it to the caller. The modifySL extra sets the
 * label, and Modify packs the typed text, the chosen reference price and the side into the result
 * intent.
 */
package com.aldabex;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * Asks for a pips distance for SL or TP. On Modify it returns RESULT_FIRST_USER with "value", "price"
 * ("open"/"current") and "type" ("SL"/"TP"), which ModifyOrder.onActivityResult reads.
 */
public class ModifyOrderPips extends Activity {
	
	EditText txtValue;
	RadioButton r_openPrice, r_currentPrice;
	TextView Label;
	Button modify, cancel;
	/**
	 * If the modifySL extra is missing it stays false, so the screen acts as the TP dialog.
	 */
	boolean modifySL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modifyorder_pips);
        
        Label = (TextView)findViewById(R.id.lblModifyOrderSetPipsLabel);        
        r_openPrice = (RadioButton)findViewById(R.id.radio_openPrice);
        r_currentPrice = (RadioButton)findViewById(R.id.radio_currentPrice);
        txtValue = (EditText)findViewById(R.id.txtModifyOrderSetPipsValue);
        
        modify = (Button)findViewById(R.id.btnModifyOrderSetPips);
        cancel = (Button)findViewById(R.id.btnModifyOrderSetPipsCancel);
        
        Bundle extras = getIntent().getExtras();	
		if(extras != null)
		{
			modifySL = extras.getBoolean("modifySL");
		}
		
		Resources res = getResources();
		
		if(modifySL)
		{
			Label.setText(res.getString(R.string.modifyOrderLabelSL));
		} else {
			Label.setText(res.getString(R.string.modifyOrderLabelTP));
		}
		
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// RESULT_CANCELED leaves the caller's pips state unchanged.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		modify.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent i = new Intent();
				// The text is passed as typed and may be empty, in which case ModifyOrder sends
				// "0".
				i.putExtra("value", txtValue.getText().toString());
				
				// "current" is returned unless the open-price radio is checked.
				if(r_openPrice.isChecked()) i.putExtra("price", "open"); 
				else i.putExtra("price", "current");
				
				if(modifySL) i.putExtra("type", "SL");
				else i.putExtra("type", "TP");
				
				// The result intent is set before finish so the caller receives it in
				// onActivityResult.
				setResult(RESULT_FIRST_USER, i);
				finish();
			}
		});	
    }
}

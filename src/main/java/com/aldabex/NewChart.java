/*
 * Lets the user pick a symbol and one of nine timeframes, then hands the choice back to the
 * activity that started this one. onCreate looks up the views and loads the current account's
 * symbol list from the "MT4Preferences" store into the spinner. The shared field selected connects
 * the two listeners: the radio listener writes the clicked button's id, and the create button
 * reads it to pick the timeframe label. On success, the symbol and timeframe are written to
 * preferences before the result code is set and the activity finishes.
 */
package com.aldabex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

public class NewChart extends Activity
{
	/**
	 * The nine timeframe buttons; the shared click listener unchecks every one except the one just
	 * clicked.
	 */
	RadioButton M1,M5,M15,M30,H1,H4,D1,W1,MN1;
	Spinner spinnerSymbol;
	Button btnNewChart;
	Context ctx;
	View.OnClickListener radioListener;
	/**
	 * Id of the last clicked timeframe button; 0 means none has been clicked yet, which the create
	 * button checks before going on.
	 */
	int selected = 0;
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
	    super.onCreate(savedInstanceState);	    
	    setContentView(R.layout.new_chart);
	    // Stretches the dialog window to the full parent width after the content view is set.
	    WindowManager.LayoutParams params = getWindow().getAttributes();
	    params.width = WindowManager.LayoutParams.FILL_PARENT;
	    getWindow().setAttributes(params);
	
	    ctx = this;
	    M1 = (RadioButton)findViewById(R.id.RadioM1);
	    M5 = (RadioButton)findViewById(R.id.RadioM5);
	    M15 = (RadioButton)findViewById(R.id.RadioM15);
	    M30 = (RadioButton)findViewById(R.id.RadioM30);
	    H1 = (RadioButton)findViewById(R.id.RadioH1);
	    H4 = (RadioButton)findViewById(R.id.RadioH4);
	    D1 = (RadioButton)findViewById(R.id.RadioD1);
	    W1 = (RadioButton)findViewById(R.id.RadioW1);
	    MN1 = (RadioButton)findViewById(R.id.RadioMN1);
	    
	    spinnerSymbol = (Spinner)findViewById(R.id.SpinnerSymbol);
	    btnNewChart = (Button)findViewById(R.id.btnNewChart);
	    
	    radioListener = new View.OnClickListener()
	    {
			public void onClick(View v)
			{
				// Saves the clicked view's id and unchecks the other eight, so the buttons behave
				// as one exclusive group and the id can later be mapped back to a label.
				selected = v.getId();
				if(M1.getId() != selected)M1.setChecked(false);
				if(M5.getId() != selected)M5.setChecked(false);
				if(M15.getId() != selected)M15.setChecked(false);
				if(M30.getId() != selected)M30.setChecked(false);
				if(H1.getId() != selected)H1.setChecked(false);
				if(H4.getId() != selected)H4.setChecked(false);
				if(D1.getId() != selected)D1.setChecked(false);
				if(W1.getId() != selected)W1.setChecked(false);
				if(MN1.getId() != selected)MN1.setChecked(false);
			}	    	
	    };
	    
	    M1.setOnClickListener(radioListener);
	    M5.setOnClickListener(radioListener);
	    M15.setOnClickListener(radioListener);
	    M30.setOnClickListener(radioListener);
	    H1.setOnClickListener(radioListener);
	    H4.setOnClickListener(radioListener);
	    D1.setOnClickListener(radioListener);
	    W1.setOnClickListener(radioListener);
	    MN1.setOnClickListener(radioListener);
	    
	    SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
		// Symbols are stored per account, so account 2 reads the key "quotes2"; an empty string
		// means no symbols were saved.
		int account = MT4Remote.selectedAccount;
		//get quotes from preferences
		String _quotes = settings.getString("quotes"+String.valueOf(account),  "");
		Resources res = getResources();
		if(_quotes.equals("")){
			CharSequence text = res.getString(R.string.no_symbols);
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(ctx, text, duration);
			toast.show();
			// With no symbols the create button is disabled, since its handler reads the spinner's
			// selected item.
			btnNewChart.setEnabled(false);
		}
		
				
		//split quotes and populate spinner		
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
		// Splits on '|', so "A|B|C" gives three spinner entries in their saved order.
		splitter.setString(_quotes);
		
		ArrayAdapter<CharSequence> adapterSymbol = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		for (String q: splitter)adapterSymbol.add(q);			
		adapterSymbol.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinnerSymbol.setAdapter(adapterSymbol);
	    
	    btnNewChart.setOnClickListener(new Button.OnClickListener() {			
			public void onClick(View v)
			{
				Resources res = getResources();
				// No timeframe clicked yet: only a toast is shown, and the activity stays open.
				if(selected == 0){	
					CharSequence text = res.getString(R.string.select_timeframe);
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(ctx, text, duration);
					toast.show();
				}else{
					String tf = "";
					// Each test compares against one button id, and only the match sets tf;
					// clicking H4, for example, gives "H4".
					if(selected == M1.getId())tf = "M1";
					if(selected == M5.getId())tf = "M5";
					if(selected == M15.getId())tf = "M15";
					if(selected == M30.getId())tf = "M30";
					if(selected == H1.getId())tf = "H1";
					if(selected == H4.getId())tf = "H4";
					if(selected == D1.getId())tf = "D1";
					if(selected == W1.getId())tf = "W1";
					if(selected == MN1.getId())tf = "MN1";
					
					SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("new_symbol", spinnerSymbol.getSelectedItem().toString());
					editor.putString("new_symbol_tf", tf);	
					// commit writes synchronously, so both values are stored before setResult and
					// finish run.
					editor.commit();
					
					// Returns result code 3 to the starting activity; the chosen symbol and
					// timeframe reach it only through the preferences written above.
					setResult(3);
					finish();
				}						
			}
	    });	    
	}
}

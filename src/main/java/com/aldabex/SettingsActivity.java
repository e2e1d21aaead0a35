/*
 * Shows the app's stored preferences in a form and lets the user either save edits back or revert
 * them. onCreate inflates the layout, looks up each widget, fills it from the private
 * "MT4Preferences" file and attaches the two button listeners. Save writes every widget value back
 * under the same keys, adds the "configured" and "version" markers, commits, shows a toast and
 * copies three values into static fields of MT4Remote so the running process sees them at once.
 * Cancel reloads the stored values over unsaved edits. Load, save and cancel must all use the same
 * file name, keys and defaults.
 */
package com.aldabex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

public class SettingsActivity extends Activity  {
	/**
	 * Widget references are null until onCreate assigns them; both click listeners read them
	 * later, so they stay fields rather than locals.
	 */
	EditText txtEmail;
	EditText txtPassword;
	EditText txtSlippage;
	EditText txtDefaultLotSize;
	EditText txtDefaultTP;
	EditText txtDefaultSL;  
	EditText txtAutoRefresh;  
	
	CheckBox chkECNBroker;
	CheckBox chkConfirmTrades;
	CheckBox chkEnableChartTrading;
	CheckBox chkAlwaysShowLoading;
	
	Button btnSave;
	Button btnCancel;
        
	@Override
    public void onCreate(Bundle savedInstanceState){
    		super.onCreate(savedInstanceState);
    		  // The layout must be set before the findViewById calls below, since those lookups
    		  // search the view tree it creates.
    		  setContentView(R.layout.settings);
          
             txtEmail  = (EditText) findViewById(R.id.txtEmail);
             txtPassword = (EditText) findViewById(R.id.txtPassword);
             txtSlippage = (EditText) findViewById(R.id.txtSlippage);
             chkEnableChartTrading = (CheckBox) findViewById(R.id.chkEnableChartTrading);
             txtDefaultLotSize = (EditText) findViewById(R.id.txtDefaultLotSize);
             txtDefaultTP = (EditText) findViewById(R.id.txtDefaultTP);
             txtDefaultSL = (EditText) findViewById(R.id.txtDefaultSL);
             txtAutoRefresh = (EditText) findViewById(R.id.txtAutoRefresh);
             chkECNBroker = (CheckBox) findViewById(R.id.chkECNBroker);
             chkConfirmTrades = (CheckBox) findViewById(R.id.chkConfirmTrades);
             chkAlwaysShowLoading = (CheckBox) findViewById(R.id.chkAlwaysShowLoading);
             btnSave = (Button) findViewById(R.id.btnSave);
             btnCancel = (Button) findViewById(R.id.btnCancel);
             
             // Defaults apply only when a key is absent, as on first launch: slippage shows "3",
             // auto refresh "10", other text fields are empty and every checkbox is unchecked.
             SharedPreferences settings = getSharedPreferences("MT4Preferences",MODE_PRIVATE);
            
             txtEmail.setText(settings.getString("email", ""));
             txtPassword.setText(settings.getString("password", ""));
             // Numeric settings are kept as strings and are not checked here, so any typed text,
             // even empty, is saved exactly as entered.
             txtSlippage.setText(settings.getString("slippage", "3"));
             chkEnableChartTrading.setChecked(settings.getBoolean("trade_from_chart", false));
             txtDefaultLotSize.setText(settings.getString("default_lot",""));
             txtDefaultTP.setText(settings.getString("default_tp",""));
             txtDefaultSL.setText(settings.getString("default_sl",""));
             txtAutoRefresh.setText(settings.getString("autorefresh","10"));
             chkECNBroker.setChecked(settings.getBoolean("ECN_Broker",false));
             chkConfirmTrades.setChecked(settings.getBoolean("confirm_trades",false));
             chkAlwaysShowLoading.setChecked(settings.getBoolean("show_loading", false));
             
             btnSave.setOnClickListener(new View.OnClickListener(){
          	   public void onClick(View v) {
          		   // Opens the same preference file by name as onCreate; a different name would
          		   // save to a separate store that the load path never reads.
          		   SharedPreferences settings = getSharedPreferences("MT4Preferences",MODE_PRIVATE);

                     SharedPreferences.Editor  editor = settings.edit();
                     
                     editor.putString("email",txtEmail.getText().toString());
                     editor.putString("password", txtPassword.getText().toString());
                     editor.putString("slippage", txtSlippage.getText().toString());
                     editor.putBoolean("trade_from_chart", chkEnableChartTrading.isChecked());
                     editor.putString("default_lot", txtDefaultLotSize.getText().toString());
                     editor.putString("default_tp", txtDefaultTP.getText().toString());
                     editor.putString("default_sl", txtDefaultSL.getText().toString());
                     editor.putString("autorefresh", txtAutoRefresh.getText().toString());  
                     editor.putBoolean("ECN_Broker",chkECNBroker.isChecked());
                     editor.putBoolean("confirm_trades", chkConfirmTrades.isChecked());
                     editor.putBoolean("show_loading", chkAlwaysShowLoading.isChecked());
                     // These two integers are written on every save but are never read back in
                     // this activity.
                     editor.putInt("configured",1);
                     editor.putInt("version",1);
                     
                     //save
                     editor.commit();          		   
            	
                     Resources res = getResources();
     
                     Context context = getApplicationContext();
                     CharSequence text = res.getString(R.string.settings_saved);
                     int duration = Toast.LENGTH_SHORT;

                     Toast toast = Toast.makeText(context, text, duration);
                     toast.show();
                     
                     // Only the configured flag, the loading flag and the refresh delay are copied
                     // into MT4Remote here; the other saved values are not.
                     MT4Remote.configured = 1;
                     
                     // isChecked is read again here, which gives the same value that was just
                     // stored under "show_loading".
                     MT4Remote.alwaysShowLoading = chkAlwaysShowLoading.isChecked();
                     // The same reading as at the next start with the stored text.
                     MT4Remote.autoRefreshDelay    = MT4Remote.parseAutoRefreshDelay(txtAutoRefresh.getText().toString());
            	}
             });

             btnCancel.setOnClickListener(new View.OnClickListener(){
              	   public void onClick(View v) {
              		   // Cancel leaves the activity open and reverts each widget to the last
              		   // committed value, dropping unsaved edits.
              		   SharedPreferences settings = getSharedPreferences("MT4Preferences",MODE_PRIVATE);

                       txtEmail.setText(settings.getString("email",""));
                       txtPassword.setText(settings.getString("password",""));
                       // The defaults repeat those in onCreate ("3", "10"), so cancelling before
                       // any save shows the same form as first opening it.
                       txtSlippage.setText( settings.getString("slippage","3"));
                       chkEnableChartTrading.setChecked(settings.getBoolean("trade_from_chart", false));
                       txtDefaultLotSize.setText(settings.getString("default_lot", ""));
                       txtDefaultTP.setText(settings.getString("default_tp", ""));
                       txtDefaultSL.setText(settings.getString("default_sl", ""));
                       txtAutoRefresh.setText(settings.getString("autorefresh", "10"));
                       chkECNBroker.setChecked(settings.getBoolean("ECN_Broker",false));
                       chkConfirmTrades.setChecked(settings.getBoolean("confirm_trades",false));
                       chkAlwaysShowLoading.setChecked(settings.getBoolean("show_loading", false));
                       
                       Resources res = getResources();
                       
                       Context context = getApplicationContext();
                       // Cancel uses its own message resource, so the user can tell a revert apart
                       // from a save.
                       CharSequence text = res.getString(R.string.settings_canceled);
                       int duration = Toast.LENGTH_SHORT;

                       Toast toast = Toast.makeText(context, text, duration);
                       toast.show();                       

                   	}
                    });             
    }
}

/*
 * Screen for storing an email address in the "MT4Preferences" preferences, alongside the
 * "hideBanner" and "registered" flags. On opening, it shows the saved email and a registered or
 * unregistered status. Register saves a non-blank address and resets both flags to false. Clear
 * writes the "empty" marker back, so every screen treats the address as missing.
 */
package com.aldabex;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class HideBanner extends Activity {
	EditText txtEmail;
	TextView lblStatus;
	Button btnRegister, btnClear, btnBack;
	String email;
	boolean hideBanner;
	boolean registered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hide_banner);
        txtEmail = (EditText)findViewById(R.id.txtHideBannerEmail);
        lblStatus = (TextView)findViewById(R.id.txtHideBannerStatus);
        btnRegister = (Button)findViewById(R.id.btnHideBannerRegister);
        btnClear = (Button)findViewById(R.id.btnHideBannerClear);
        btnBack = (Button) findViewById(R.id.btnHideBannerBack);
        SharedPreferences settings = this.getSharedPreferences("MT4Preferences", 0);
    	Resources res = this.getResources();
    	// The literal "empty" is the marker for no address; it is the default when the key is
    	// absent and what Clear writes.
    	email = settings.getString("email", "empty");
    	hideBanner = settings.getBoolean("hideBanner", false);
        registered = settings.getBoolean("registered", false);
        if (!email.equals("empty")) {
        	txtEmail.setText(email);	
        }
        // Registered status needs both a real address and the registered flag; either one alone
        // shows unregistered.
        if (!email.equals("empty") && registered) {
        	lblStatus.setText(res.getString(R.string.hideBannerStatusRegistered));
        }
        else {
        	lblStatus.setText(res.getString(R.string.hideBannerStatusUnregistered));
        }
        
        
        btnRegister.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
		        Resources res = getResources();
				SharedPreferences settings = getSharedPreferences("MT4Preferences", 0);
				
		        // Blank input is ignored entirely: nothing is saved and the status text does not
		        // change.
		        if (!txtEmail.getText().toString().equals("")) {
		        	SharedPreferences.Editor editor = settings.edit();
		        	editor.putString("email", txtEmail.getText().toString());
		        	// Both flags go back to false, so saving an address never marks it registered
		        	// by itself; the status only asks for a restart.
		        	editor.putBoolean("hideBanner", false);
		        	editor.putBoolean("registered", false);
		        	// commit writes synchronously, so the new values are stored before the status
		        	// text changes.
		        	editor.commit();
		        	lblStatus.setText(res.getString(R.string.hideBannerStatusRestart));
		        }
		        
			}
        	
        });
        
        btnClear.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
		        Resources res = getResources();
				SharedPreferences settings = getSharedPreferences("MT4Preferences", 0);
				SharedPreferences.Editor editor = settings.edit();
	        	// The marker is written instead of removing the key, so onCreate's default check
	        	// and this state look the same.
	        	editor.putString("email", "empty");
	        	editor.putBoolean("hideBanner", false);
	        	editor.putBoolean("registered", false);
	        	editor.commit();
	        	txtEmail.setText("");
	        	lblStatus.setText(res.getString(R.string.hideBannerStatusUnregistered));
			}});
        
        btnBack.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		finish();
        	}
        });
        
	}

}

/*
 * Shows one trading account's details, lets the user pick among the known accounts in a spinner
 * and keeps the figures refreshed. Replies arrive in ProcessResult, which fills the spinner, shows
 * an error or hands the text to PrintInfo. Filling the spinner sets the static selected account
 * and calls getInfo, which requests "<account>/get_info" through Connector. After each reply
 * PrintInfo starts an AutoRefreshPause countdown whose end calls getInfo again, so the loop runs
 * until onPause or onDestroy clears autoRefreshRunning. The account list, selected account and
 * delay are static fields of MT4Remote, shared with the other tabs.
 */
package com.aldabex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldabex.connection.Connector;

import java.util.HashSet;

/**
 * Passes itself to Connector as the MT4IntentTemplate callback, so every reply to its requests
 * comes back through ProcessResult.
 */
public class Info extends Activity implements MT4IntentTemplate {

	TextView txtCompany, txtName, txtNumber, txtCurrency, txtType;
	TextView txtBalance, txtEquity, txtMargin, txtProfit;
	Button btnRefreshInfo;
	Spinner cmbAccounts;
	Context ctx;
	
	/**
	 * Holds the activity itself, so the anonymous listeners can pass it to Connector.Get.
	 */
	MT4IntentTemplate TheIntent;
	boolean firstTimeLoading = true;
	/**
	 * Starts true, so the first onResume does not send a second get_info request; onPause clears
	 * it, and the next onResume then refreshes.
	 */
	boolean autoRefreshRunning = true;
	/**
	 * Set only once the spinner has an adapter; until then the refresh button asks for the account
	 * list first.
	 */
	boolean accountsFilled = false;	
	/**
	 * Lets the first spinner selection only record the account, because wypelnijSpinnerAccounts
	 * has already called getInfo for it.
	 */
	boolean firstTimeSpinnerVisited = true;
	/**
	 * The account for which the upgrade alert was last shown; it starts at 0, so the first account
	 * shown with old versions gets the alert.
	 */
	int upgradeAlertAccount;
	/**
	 * Null until the first countdown starts, which is why every cancel call is wrapped in
	 * try/catch.
	 */
	AutoRefreshPause autoRefreshPause;    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info2);
        
        cmbAccounts = (Spinner)findViewById(R.id.spinnerSelectAccount);
        btnRefreshInfo = (Button)findViewById(R.id.btnRefreshInfo);
        txtCompany = (TextView)findViewById(R.id.txtCompany);
        txtName = (TextView)findViewById(R.id.txtName);
        txtNumber = (TextView)findViewById(R.id.txtNumber);
        txtCurrency = (TextView)findViewById(R.id.txtCurrency);
        txtType = (TextView)findViewById(R.id.txtType);

        txtBalance = (TextView)findViewById(R.id.txtBalance);
        txtEquity = (TextView)findViewById(R.id.txtEquity);
        txtMargin = (TextView)findViewById(R.id.txtMargin);
        txtProfit = (TextView)findViewById(R.id.txtProfit);

        ctx = this;
        TheIntent = this;
        SharedPreferences settings = getSharedPreferences(MT4Remote.PREFS_NAME, MODE_PRIVATE);
		Resources res = getResources();
		
		// Reloads the configured flag from preferences; MT4Remote also reads it to choose the
		// starting tab.
		MT4Remote.configured = settings.getInt("configured", 0);
		
        btnRefreshInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				try{
					// Stops any running countdown so a manual refresh does not overlap a pending
					// automatic one.
					autoRefreshPause.cancel(true);
				}catch(Exception ex){}
				if(Connector.running)
					Log.w("dupa","btnrefresh clicklistener");

				Resources res = getResources();
				SharedPreferences settings = getSharedPreferences(MT4Remote.PREFS_NAME, MODE_PRIVATE);
				//if the accounts ain't ready yet
				if(!accountsFilled)
					Connector.Get(TheIntent, "get_accounts", "", false, 
							ctx, res, settings);
				//if no account selected yet
			if(MT4Remote.selectedAccount == 0 && 
					MT4Remote.accounts.length()>0)
				wypelnijSpinnerAccounts();
			else	
				getInfo();
			}
        });
        
        // A selection stores the chosen number in MT4Remote.selectedAccount and, after the first
        // visit, fetches that account's info.
        cmbAccounts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        public void onItemSelected(AdapterView<?> arg0,
				View arg1, int arg2, long arg3) {
        	//get the selected account
			if(cmbAccounts.getSelectedItem().toString().length() > 0){
				
				// The spinner only holds items split from the account list, so the text is
				// expected to parse; a non-numeric item would throw here.
				MT4Remote.selectedAccount = 
    				Integer.parseInt(cmbAccounts.getSelectedItem().toString());
				try{
					autoRefreshPause.cancel(true);
				}catch(Exception ex){}

				if(firstTimeSpinnerVisited){
					// Stays on the first-visit path while the parsed account is 0, so a later real
					// selection is still treated as the first.
					if(MT4Remote.selectedAccount > 0)//if the accounts went ok
						firstTimeSpinnerVisited = false;
				}else{
					if(Connector.running)
						Log.w("dupa","cmbAccounts on item.");
					getInfo();
				}					
			}
		}
		public void onNothingSelected(AdapterView<?> arg0) {}
        	
        });
		// Asks for the account list at start; the reply "accounts_ready" arrives in ProcessResult,
		// which fills the spinner.
		if(!accountsFilled){
				Connector.Get(this, "get_accounts", "", false, 
						ctx, res, settings);
		}
        
        // If the shared list already holds accounts, for example from an earlier start, the
        // spinner is filled without waiting for that reply.
        if(MT4Remote.accounts.length()>0)
        	wypelnijSpinnerAccounts();

    } 
    
    protected void onPause(){
    	autoRefreshRunning = false;
		try{
			autoRefreshPause.cancel(true);
		}catch(Exception ex){}
    	super.onPause();
    }
    
    /**
     * Stops the refresh loop for good, so a countdown that ends later does not request info for a
     * closed screen.
     */
    protected void onDestroy(){
    	autoRefreshRunning = false;
		try{
			autoRefreshPause.cancel(true);
		}catch(Exception ex){}
    	super.onDestroy();
    }
    
	protected void onResume(){
		
		try{
			autoRefreshPause.cancel(true);
		}catch(Exception ex){}
		if(!autoRefreshRunning){			
			autoRefreshRunning = true;
			if(Connector.running)
				Log.w("dupa","onresume");
			getInfo();
		}
    	super.onResume();
    }
    
    /**
     * Builds the request path from the static selected account, for example 12345 gives
     * "12345/get_info"; with no selection it sends "0/get_info".
     */
    protected void getInfo(){
    	SharedPreferences settings = getSharedPreferences(MT4Remote.PREFS_NAME, MODE_PRIVATE);
		Resources res = getResources();
    	int account = MT4Remote.selectedAccount;
    		String url = account+"/"+"get_info";
			Connector.Get(this, url, "", false, ctx, res, settings);
    	
    }
    
    /**
     * Fills the spinner from MT4Remote.accounts, selects its first item as the current account,
     * marks the accounts filled and requests that account's info. It does nothing on an empty
     * list.
     */
    private void wypelnijSpinnerAccounts(){
    	if(MT4Remote.accounts.length()>0){
        	ArrayAdapter<CharSequence> adapterAccounts = 
    			new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
    	
            // Account numbers are separated by single spaces.
            TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(' ');
            splitter.setString(MT4Remote.accounts);
            
			//drop duplicate accounts
    		HashSet<String> konta = new HashSet<String>();
    		// The HashSet removes repeats, so "123 456 123" yields two items; its order is not the
    		// order of the string, so which account is first may vary.
    		for(String q:splitter){
    			konta.add(q);
    		}
    		//and add to the spinner
       		for(String q:konta){ 
       			adapterAccounts.add(q);
       		}

        adapterAccounts.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmbAccounts.setAdapter(adapterAccounts);

        // The first item is selected after setAdapter, and it becomes the current account.
        String selected = cmbAccounts.getSelectedItem().toString();
        MT4Remote.selectedAccount = Integer.parseInt(selected);
		
        accountsFilled = true;
		getInfo();
    	}
    	

    }
    
    /**
     * Parses a '|'-separated reply in this order: company, name, number, currency, type, balance,
     * equity, margin, profit, then optionally the EA and connector versions.
     * SimpleStringSplitter's iterator is the splitter itself, so each next() call moves on one
     * field.
     */
    private void PrintInfo(String result){
        try{
        	//the account info fields are separated by '|'
        	TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
        	splitter.setString(result);
       		
        	Resources res = getResources();
	        txtCompany.setText(splitter.iterator().next());
	        txtName.setText(splitter.iterator().next());

	        txtNumber.setText(splitter.iterator().next());
	        txtCurrency.setText(splitter.iterator().next());
	        // Type "1" is shown as demo, and any other value as real.
	        if(splitter.iterator().next().equals("1"))
	        	txtType.setText(res.getString(R.string.demo));
	        else
	        	txtType.setText(res.getString(R.string.real));


	        txtBalance.setText(splitter.iterator().next());
	        txtEquity.setText(splitter.iterator().next());
	        txtMargin.setText(splitter.iterator().next());
	        txtProfit.setText(splitter.iterator().next());
	        
	        // Replies with only nine fields keep these defaults, which fail the version check
	        // below, so the alert appears once for each such account.
	        String EAVersion="1.00",ConnectorVersion="1.0";
	        if(splitter.iterator().hasNext()){
	        	EAVersion = splitter.iterator().next();
	        	ConnectorVersion = splitter.iterator().next();
	        }
	        //show an "upgrade required" alert, once per account, not at every refresh
	        if(!(EAVersion.equals("2.0b2") && ConnectorVersion.equals("2.0b2")) && upgradeAlertAccount != MT4Remote.selectedAccount){
	        	// Remembering the account keeps the alert from coming back on every auto refresh
	        	// of the same account.
	        	upgradeAlertAccount = MT4Remote.selectedAccount;
	        	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	        	builder.setMessage(res.getString(R.string.upgrade_required1)+ConnectorVersion+" "
	        						+res.getString(R.string.upgrade_required2)+res.getString(R.string.requiredConnectorVersion))
	        		.setCancelable(false)
	        		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int id) {
	        				dialog.cancel();
	        			}
	        		});
	        	AlertDialog alert = builder.create();
	        	alert.show();
	        }
	        
	    	SharedPreferences settings = getSharedPreferences(MT4Remote.PREFS_NAME, 0);
	    	boolean hideBanner = settings.getBoolean("hideBanner", false);
	    	boolean registered = settings.getBoolean("registered", false);
	    } catch(Exception ex){
        	// Any exception while reading or showing the fields, such as a reply with too few
        	// fields, ends here and shows the raw reply after the connection error text.
        	Resources res = getResources();            	
        	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        	builder.setMessage(res.getString(R.string.connection_error)+"\n"+result)
        		.setCancelable(false)
        		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        				dialog.cancel();
        			}
        		});
        	AlertDialog alert = builder.create();
        	alert.show();

	    }
		
		//refresh periodically
    	if(autoRefreshRunning && MT4Remote.autoRefreshDelay > 0){
			// Replaces any running countdown so only one timer exists; this runs after errors too,
			// so a failed reply is retried after the delay.
			try{
				autoRefreshPause.cancel(true);
			}catch(Exception ex){}
    		autoRefreshPause = new AutoRefreshPause();
    		autoRefreshPause.execute();
    	}
    }
    
    
    /**
     * Counts down from MT4Remote.autoRefreshDelay one second at a time and, once it ends while
     * autoRefreshRunning is set, calls getInfo.
     */
    @SuppressWarnings("unused")
	private class AutoRefreshPause extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
        }
		@Override
		protected Void doInBackground(Void... params) {
        	try{
        		// The loop runs from the delay down to 0, so a delay of 10 gives 11 one-second
        		// sleeps with the button showing 10 through 0.
        		for(int i = MT4Remote.autoRefreshDelay;i>=0;i--){


        			// cancel(true) interrupts this sleep; the exception is swallowed, and
        			// AsyncTask then calls onCancelled instead of onPostExecute, so no refresh
        			// follows.
        			Thread.sleep(1000);
        	        publishProgress(i);
        		}
        		return null;
        	}catch(Exception ex){}
        	return null;
		}
    	@Override
    	protected void onProgressUpdate(Integer... progress){
			//countdown on the refresh button
    		Resources res = getResources();
			// Runs on the UI thread, so it can change the button text directly.
			btnRefreshInfo.setText(res.getString(R.string.refresh)+" ("+progress[0]+")");
    		super.onProgressUpdate(progress);
    	}
        @Override
        protected void onPostExecute(Void result) {
        	// Checked again because the activity may have paused while the countdown ran.
        	if(autoRefreshRunning)
        		getInfo();
        	super.onPostExecute(result);
        }
    }

	/**
	 * Sends a reply on by its content: "accounts_ready" fills the spinner, any text starting with
	 * "error" goes to Connector's error dialog, and everything else is treated as account info.
	 */
	public void ProcessResult(String result) {
    	if(result.equals("accounts_ready"))
    		wypelnijSpinnerAccounts();
    	else if(result.startsWith("error"))
    		Connector.showErrorDialog(result);
    	else //this IS the 'success' screen
    		PrintInfo(result);
		
	}

	/**
	 * Info only receives text replies, so bitmaps are ignored.
	 */
	public void ProcessBitmap(Bitmap bitmap) {		
	}
    
}

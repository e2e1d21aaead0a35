/*
 * Main tabbed screen: it reads shared settings into static fields, installs a crash handler,
 * builds five tabs and checks the licence. The static fields (auto refresh delay, account list,
 * selected account, configured flag, command) are read and written by the tab activities such as
 * Info. registerUser sets the static command from the stored email and registration flags, then
 * starts LicenceManager, which posts that command on a background thread; its onPostExecute
 * updates the hideBanner and registered preferences and shows or hides the ad banner. command must
 * be set before the task starts, because both the request and the reply handling read it.
 */
package com.aldabex;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.admob.android.ads.AdView;
import com.aldabex.connection.Connector;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * Each tab is a separate activity; they share state through this class's static fields.
 */
public class MT4Remote extends TabActivity {
	Context ctx;
	AdView ad;	
	
	/**
	 * Seconds between automatic refreshes; 0 or less turns auto refresh off in Info.
	 */
	public static int autoRefreshDelay;
	public static boolean alwaysShowLoading;
	
	/**
	 * Static list shared between activities.
	 */
	public static ArrayList<MT4Remote.ChartsInfo> charts;
	public static TabHost tabHost;
	
	//Preset settings
	public static final String PREFS_NAME = "MT4Preferences";
	/**
	 * Menu ids are offsets from Menu.FIRST, so they cannot clash with ids of 0.
	 */
	public static final int MENU_BANNER = Menu.FIRST+2;
	public static final int MENU_ABOUT = Menu.FIRST+10;
	/**
	 * Licence action for LicenceManager: "register", "verify" or empty for no request.
	 */
	public static String command="";
	public static boolean refreshChartList = false;
	/**
	 * Space-separated account numbers, read by Info's wypelnijSpinnerAccounts.
	 */
	public static String accounts="";
    /**
     * 0 means no account chosen yet; Info treats that as the cue to fill the spinner.
     */
    public static int selectedAccount = 0;
    /**
     * 0 means unconfigured, and the app then opens on the settings tab.
     */
    public static int configured;	

    public static class ChartsInfo {
    	String tf, symbol;
    	int handle;
    }
    
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        setContentView(R.layout.main);
        ad = (AdView) findViewById(R.id.ad);
        // The instanceof check installs the crash handler only once, even when onCreate runs again
        // in the same process.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler))
        	Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getFilesDir().getAbsolutePath(),
        			"http://licensing.example/lic/crash.php"));

    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	
    	// Defaults to "10", so a fresh install refreshes every 10 seconds; bad values become 0.
    	autoRefreshDelay = parseAutoRefreshDelay(settings.getString("autorefresh", "10"));
    	alwaysShowLoading = settings.getBoolean("show_loading", false);
    	
    	Resources res = getResources();
		
    	//if unconfigured, go to settings
		MT4Remote.configured = settings.getInt("configured", 0);

		// Runs before the tabs are added, so the connection layer is initialized before any tab
		// activity starts.
		Connector.init();

        tabHost = getTabHost();
        
        //add the tabs
        Intent intent = new Intent().setClass(this, Info.class);
        String tabName = res.getString(R.string.account_info);
        
        TabHost.TabSpec spec = tabHost.newTabSpec(tabName)
        .setIndicator(tabName, res.getDrawable(R.drawable.ic_menu_info_details_r))
        .setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, Quotes.class);
        tabName = res.getString(R.string.quotes);
        spec = tabHost.newTabSpec(tabName)
        .setIndicator(tabName, res.getDrawable(R.drawable.ic_menu_zoom_r))
        .setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, Orders.class);
        tabName = res.getString(R.string.orders);
        spec = tabHost.newTabSpec(tabName)
        .setIndicator(tabName, res.getDrawable(R.drawable.ic_menu_agenda_r))
        .setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, Charts.class);
        tabName = res.getString(R.string.charts);
        spec = tabHost.newTabSpec(tabName)
        .setIndicator(tabName, res.getDrawable(R.drawable.ic_menu_view_r))
        .setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, SettingsActivity.class);
        tabName = res.getString(R.string.settings);
        spec = tabHost.newTabSpec(tabName)
        .setIndicator(tabName, res.getDrawable(R.drawable.ic_menu_preferences_r))
        .setContent(intent);
        tabHost.addTab(spec);        	
        
        // Settings is the fifth tab added, index 4.
        if(MT4Remote.configured != 0)
        	tabHost.setCurrentTab(0);
        else
        	tabHost.setCurrentTab(4);

        // Starts the licence check after the views exist, because it may change the ad banner's
        // visibility.
        registerUser();
    }
    
    /**
     * Chooses the licence command from preferences: no stored email ("empty") means no request and
     * resets both flags; a registered email is verified; an unregistered email is registered.
     * Every case assigns command, so a value left from an earlier run is overwritten.
     */
    public void registerUser(){
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    	boolean hideBannner = settings.getBoolean("hideBanner", false);
    	boolean registered = settings.getBoolean("registered", false);
    	String email = settings.getString("email", "empty");
    	
    	if(hideBannner && registered)
    		ad.setVisibility(View.GONE);
    	
    	// Set early, but the email checks below still decide the final command.
    	if(registered)
    		command = "verify"; //not to get registered twice
    	
    	// The "empty" default marks a missing email; both flags are reset, so the banner shows
    	// until a registration succeeds.
    	if(email.equals("empty")){
    		command = "";
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putBoolean("hideBanner", false);
    		editor.putBoolean("registered", false);
    		editor.commit();
    		ad.setVisibility(View.VISIBLE);
    	}
    	
    	//verify the registered user
    	if(registered && !email.equals("empty")){
    		command = "verify";
    	}
    	//register the user
    	if(!registered && !email.equals("empty")){
    		// Flags are cleared before the request, so the banner stays until the server answers
    		// "ok".
    		command = "register";
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putBoolean("hideBanner", false);
    		editor.putBoolean("registered", false);
    		editor.commit(); 
    	} 	

    	// The request is only sent for a non-empty command, which means a stored email exists.
    	if(!command.equals("")){
    		LicenceManager lic = new LicenceManager();  
    		lic.execute();
    	}    	
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  super.onCreateOptionsMenu(menu);
	  menu.add(0, MENU_BANNER, 1, R.string.hideBanner);
	  menu.add(0, MENU_ABOUT, 2, R.string.about)
	    .setIcon(android.R.drawable.ic_menu_info_details);
	  return true;
	}

	/**
	 * Opens HideBanner or About; other ids return false so the framework can handle them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  boolean result = true;
	  switch (item.getItemId()) {
	  case MENU_BANNER:
			Intent intent = new Intent().setClass(this, HideBanner.class);
			startActivity(intent);	    	
	    break;
	  case MENU_ABOUT:
			intent = new Intent().setClass(this, About.class);
			startActivity(intent);		
	    break;
	  default:
	    result = false;
	    break;
	  }

	  return result;
	}
	
	/**
	 * Posts the licence command with the email, OS release, device model and ANDROID_ID, and reads
	 * a one-line answer.
	 */
	private class LicenceManager extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
	    	String url = 
	    		"http://licensing.example/lic/licence.php";

	        // Kept as "failed" when the request throws, so a network error counts as a failed
	        // action.
	        String reply="failed";
	    	try {
		    	// Connect and read timeouts are both 10 seconds, so a dead server is given up on
		    	// within about 10 seconds per stage.
		    	HttpParams httpParameters = new BasicHttpParams();
		        int timeoutConnection = 10000;
		        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		        int timeoutSocket = 10000;
		        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);	
		    	
		    	//get the email
		    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		    	String email = settings.getString("email", "empty");
	        
				// Create a new HttpClient and Post Header
				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				HttpPost httpPost = new HttpPost(url);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		        nvps.add(new BasicNameValuePair("email", email));
		        nvps.add(new BasicNameValuePair("version", android.os.Build.VERSION.RELEASE));
		        nvps.add(new BasicNameValuePair("model", android.os.Build.MODEL));
		        nvps.add(new BasicNameValuePair("id",android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)));
		        nvps.add(new BasicNameValuePair("command", command));
		        
	
		        // Form fields are URL-encoded as UTF-8.
		        httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
				
				// Execute HTTP Post Request
				HttpResponse response = httpClient.execute(httpPost);
	            InputStream in = response.getEntity().getContent();

	            // Read result from the server

	            final BufferedReader reader = 
	                new BufferedReader(new InputStreamReader(in));
	            // Only the first line of the body is read; an empty body gives null, handled in
	            // onPostExecute.
	            reply = reader.readLine();
			} catch (Exception e) {
	        }
	    	
			return reply;
		}
        @Override
        protected void onPostExecute(String result) {
        	// A null reply becomes "error lost connection", so the comparisons below have a string
        	// to work on.
        	if(result == null)
        		result = "error lost connection";
        	int duration = Toast.LENGTH_LONG;
        	
        	Resources res = getResources();
        	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        	Toast toast;
        	try{
	    		//after executing, toast a message saying if the action was a success
	    		if(command.equals("register")){
	    			// Only "ok" sets both flags and hides the banner; any other reply clears them
	    			// and shows the banner again.
	    			if(result.equals("ok")){
	        			//set prefs
	        			SharedPreferences.Editor editor = settings.edit();
	        			editor.putBoolean("hideBanner", true);
	        			editor.putBoolean("registered", true);
	        			editor.commit(); 
	        			
	        			toast = Toast.makeText(ctx, res.getString(R.string.registered_ok), duration);
	        			toast.show();
	        			//hide the baner
	        			ad.setVisibility(View.GONE);
	        		}else{//failed
	        			//set prefs
	        			SharedPreferences.Editor editor = settings.edit();
	        			editor.putBoolean("hideBanner", false);
	        			editor.putBoolean("registered", false);
	        			editor.commit();  
	        			// "failed" also covers request exceptions, because that is the default
	        			// reply.
	        			if(result.equals("failed")){
	        	    		toast = Toast.makeText(ctx, res.getString(R.string.register_fail), duration);
	        	    		toast.show();
	        			}else if(result.equals("unregistered")){
	        	    		toast = Toast.makeText(ctx, res.getString(R.string.register_unregistered), duration);
	        	    		toast.show();
	        			}else{
	        	    		// Any reply other than "ok", "failed" or "unregistered" ends here,
	        	    		// including "error lost connection".
	        	    		toast = Toast.makeText(ctx, res.getString(R.string.register_already_used), duration);
	        	    		toast.show();
	        			}
	        			//show the baner
	        			ad.setVisibility(View.VISIBLE);
	        		}  		
	    		}
	    		// A failed verification keeps registered true but hideBanner false, so the banner
	    		// shows and the next start verifies again instead of registering.
	    		if(command.equals("verify")){
	    			if(result.equals("ok")){
	        			//set prefs
	        			SharedPreferences.Editor editor = settings.edit();
	        			editor.putBoolean("hideBanner", true);
	        			editor.putBoolean("registered", true);
	        			editor.commit();  
	        			//hide the baner
	        			ad.setVisibility(View.GONE);
	        		}else{
	        			// "failure" is the server's explicit rejection; any other reply, such as a
	        			// network failure, shows the generic register_fail message.
	        			if(result.equals("failure")){
		        			//set prefs
		        			SharedPreferences.Editor editor = settings.edit();
		        			editor.putBoolean("hideBanner", false);
		        			editor.putBoolean("registered", true);//don't run "verify" a second time
		        			editor.commit(); 
		        			
		        			toast = Toast.makeText(ctx, res.getString(R.string.verification_fail), duration);
		        			toast.show();
	        			}
	        			else{//failed
		        			//set prefs
		        			SharedPreferences.Editor editor = settings.edit();
		        			editor.putBoolean("hideBanner", false);
		        			editor.putBoolean("registered", true);//don't run "verify" a second time
		        			editor.commit(); 
		        			
		        			toast = Toast.makeText(ctx, res.getString(R.string.register_fail), duration);
		        			toast.show();	        				
	        			}
	        		}  		
	    		}
        	}catch(Exception ex){}
        	// Exceptions from the UI updates above are swallowed, so a failure there does not
        	// crash the app.
        	super.onPostExecute(result);
        }
        
    }

	/**
	 * Replaces every '#' with "-hash-", for example "a#b" becomes "a-hash-b".
	 */
	public static String prepareString(String source) {
		return source.replace("#", "-hash-");
	}

	/** Settings may store an empty or non-numeric auto refresh value: auto refresh is off then. */
	public static int parseAutoRefreshDelay(String text) {
		// "10" gives 10, while "", "abc" or null give 0 through NumberFormatException. A negative
		// number such as "-5" is returned as is, and Info's check for a delay above 0 then turns
		// auto refresh off.
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}


}

/*
 * Sends the stored request line over the shared socket and reads a one-line reply, then routes it.
 * A null reply counts as a failed attempt and triggers a reconnect through Connector.dataReceived,
 * server error text goes to the error dialog, and anything else is delivered. The spinner is shown
 * only when MT4Remote.alwaysShowLoading is set.
 */
package com.aldabex.connection;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.aldabex.MT4Remote;
import com.aldabex.R;

public class GetData extends AsyncTask<String, Void, String> {
    private Context ctx;
    private ProgressDialog dialog;
    private Resources res;
	private SharedPreferences settings;
    public GetData(Context _ctx, Resources _res, SharedPreferences _set) {
      super();
      this.ctx=_ctx;
      this.res=_res;
	  this.settings=_set;
    } 
   @Override
    protected void onPreExecute() {      
      this.dialog = new ProgressDialog(this.ctx);
      dialog.setCancelable(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
           public void onCancel(DialogInterface dialog) {
        	   GetData.this.cancel(true);
           }
       });
      dialog.setTitle(""); 
      dialog.setIndeterminate(true);
      dialog.setMessage(res.getString(R.string.loading));
      if(MT4Remote.alwaysShowLoading) {
    	  dialog.show();
      }
    }   
    protected void onCancelled() {
    	Connector.dirtyRelease();    	
      this.dialog.dismiss();
    } 
    
    @Override
    protected String doInBackground(String... params) {
		String URL=params[0];
        // The get_accounts request is answered locally with a fixed marker and sends nothing; the
        // list itself is fetched by Accounts during login.
        if (URL.equals("get_accounts")) {
        	return "accounts_ready";
        } else {    	
		  Connector.output.println(URL);
		  String reply;
		  try {
	        reply=Connector.input.readLine();	        
		  } catch (Exception e) {
			// connection lost 
			Connector.errorString=e.getMessage();
		    Connector.dirtyRelease();
		    return null;           
		  }	
	      return reply;
        }
    }    
    @Override
    protected void onPostExecute(final String result) {
      this.dialog.dismiss();
	  if(result==null) {
	    Connector.connected=false;
	    Connector.failCounter++;
	    Connector.dataReceived(null);	    
	  } else if(result.startsWith("error") || result.equals("Command not processed") || result.equals("")) {
	    // Replies starting with error, the not-processed text, or an empty line end the request
	    // with a dialog; failCounter is not raised and no reconnect happens.
	    Connector.showErrorDialog(result);        
	  } else {
	    Connector.dataReceived(result);
	  }
    }
}

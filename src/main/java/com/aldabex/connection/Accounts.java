/*
 * Fetches the account list over the already authenticated shared socket. This is the step after a
 * successful login and before the pending request continues. It shows a cancellable spinner,
 * writes one command line and reads one reply line through Connector's static streams, and stores
 * the reply in MT4Remote.accounts. It then hands control back to Connector.afterConnect so the
 * stored data or image request goes ahead.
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

import java.io.IOException;

public class Accounts extends AsyncTask<Void, Void, String> {
    private Context ctx;
    private ProgressDialog dialog;
    private Resources res;
	private SharedPreferences settings;

    public Accounts(Context _ctx, Resources _res, SharedPreferences _set) {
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
        	   Accounts.this.cancel(true);
           }
       });            
      dialog.setTitle(""); 
      dialog.setIndeterminate(true);
      dialog.setMessage(res.getString(R.string.fetching_accounts));
      dialog.show();
    }   @Override
    protected String doInBackground(Void... params) {
    	String reply="";
		// When any of the three flags is false, nothing is sent and the empty reply is returned,
		// which onPostExecute stores as the accounts value.
		if(Connector.connected && Connector.authenticated && Connector.connectorAvailable) {			
			// authenticated - access accounts info
			Connector.output.println("get_accounts");			
			try {
				reply=Connector.input.readLine();
			} catch(IOException e) {
		        // null is the lost connection that onPostExecute reports; error text would be stored as accounts
		        reply=null;
		        Connector.dirtyRelease();
			}	
		}
		return reply;
    }
    @Override
    protected void onCancelled() {
    	// Cancelling drops the connected and running flags so the next Connector.Get reconnects;
    	// afterConnect is not called, so the pending request is abandoned.
    	Connector.dirtyRelease();
      this.dialog.dismiss();
    }
    @Override
    protected void onPostExecute(final String result) {
      this.dialog.dismiss();
      if(result==null) {
	      Connector.dirtyRelease();
	      Connector.showErrorDialog("unable to get accounts");	      
      } else {
    	  // handle accounts info
    	  MT4Remote.accounts=result;
      }
      Connector.afterConnect();
      super.onPostExecute(result);    
    }
}

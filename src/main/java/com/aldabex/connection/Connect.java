/*
 * Opens the shared socket, logs in with the stored email and password, and records the outcome in
 * Connector's static flags and errorLevel. doInBackground does all network work and returns true
 * only when connected, authenticated and connectorAvailable are all set. onPostExecute then either
 * starts Accounts, which continues the pending request, or shows a toast chosen by errorLevel and
 * calls Connector.afterConnect. Connector.Get and the null-result paths of dataReceived and
 * imageReceived start this task.
 */
package com.aldabex.connection;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import com.aldabex.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class Connect extends AsyncTask<Void, Void, Boolean> {		
    private Context ctx;
    private ProgressDialog dialog;
    private Resources res;
	private SharedPreferences settings;
    public Connect(Context _ctx, Resources _res, SharedPreferences _set) {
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
        	   Connect.this.cancel(true);
           }
       });            
      dialog.setTitle(""); 
      dialog.setIndeterminate(true);
      dialog.setMessage(res.getString(R.string.connecting));
      dialog.show();
    }   
    protected void onCancelled() {
    	// Cancelling from the dialog marks the link down and frees the busy flag, with no toast
    	// and no afterConnect call.
    	Connector.dirtyRelease();	  
      this.dialog.dismiss();
    }  
	@Override
    protected Boolean doInBackground(Void...params) {
        try {
	        InetSocketAddress test = new InetSocketAddress("hub0.relay.example", 9922);
	        Connector.socket = new Socket();
	        Connector.socket.connect(test, 10000);
	        if(Connector.socket.isConnected()) {
	        	Connector.socket.setSoTimeout(10000); // 10s data timeout
	        	Connector.out=Connector.socket.getOutputStream();
	        	// Auto-flush is on so each println reaches the server at once; every later task
	        	// writes through this writer and reads through the reader below.
	        	Connector.output=new PrintWriter(Connector.out, true);
		        Connector.input = new BufferedReader(new
		        InputStreamReader(Connector.socket.getInputStream()));		      
		        // The login line is the email and the password joined by the literal separator
		        // token; Connector.Get refuses to start when either setting is empty.
		        Connector.output.println(settings.getString("email", "")+"{@separator@}"+settings.getString("password", ""));
		        String request=(String)Connector.input.readLine();
		        // Comparing from the literal side keeps a null reply from a closed stream out of a
		        // NullPointerException; such a reply falls to the unexpected-reply branch with
		        // errorLevel 3.
		        if ("ok".equals(request)) { 
		          // all ok
		          Connector.connected=true;
		          Connector.authenticated=true;
		          Connector.connectorAvailable=true;
		        } else if ("not found".equals(request)) { 
			      // connector unavailable
			      Connector.connected=false;
				  // The account is valid but its connector is not reachable, so errorLevel 1 picks
				  // the connector_not_connected toast.
				  Connector.authenticated=true;
				  Connector.connectorAvailable=false;
				  Connector.errorLevel=1;
		        } else if ("auth failed".equals(request)) { 
			      // authentication failed
		          Connector.connected=false;
			      Connector.authenticated=false;
			      Connector.connectorAvailable=false;
			      Connector.configured=0;
			      Connector.errorLevel=2;
			    } else if ("expired".equals(request)) { 
				  // account expired
			      Connector.connected=false;
				  Connector.authenticated=false;
				  Connector.connectorAvailable=false;
				  Connector.configured=0;
				  Connector.errorLevel=5;
				} else { 
		          // unexpected reply, login failed
		          Connector.connected=false;
		          Connector.errorLevel=3;
    	        }
	        } else {
	          // Failed to connect to server - notify the user
	        	Connector.connected=false;
	        	Connector.authenticated=false;
			    Connector.connectorAvailable=false;
			    Connector.errorLevel=4;
	        }
        } catch (UnknownHostException e) {
        	Connector.connected=false;
        	Connector.authenticated=false;
		    Connector.connectorAvailable=false;
		    Connector.errorLevel=3;
        } catch (IOException e) {
	          Connector.connected=false;
	          Connector.authenticated=false;
		      Connector.connectorAvailable=false;
		      Connector.errorLevel=4;        
        }		    
        // Every failure branch above leaves connected false, so any of them yields false here.
        return (Connector.connected && Connector.authenticated && Connector.connectorAvailable) ? true : false;    
    }
    @Override
    protected void onPostExecute(final Boolean result) {
      this.dialog.dismiss();
      Toast toast; 
      int duration=Toast.LENGTH_LONG;     
      if (result) {
        // fetch accounts info
        Accounts acc=new Accounts(this.ctx, this.res, this.settings);
        acc.execute();
      } else {
        // The codes are 1 for connector not found, 2 for auth failed, 3 for an unexpected reply or
        // unknown host, 4 for a socket error or 10 s timeout, and 5 for expired; any other value
        // falls back to the server_down text.
        switch (Connector.errorLevel) {
           case 1:
              toast=Toast.makeText(this.ctx, this.res.getString(R.string.connector_not_connected), duration);
              break;
           case 2:
              toast=Toast.makeText(this.ctx, this.res.getString(R.string.auth_failed), duration);
              break;
           case 3:
              toast=Toast.makeText(this.ctx, this.res.getString(R.string.login_failed), duration);
              break;
           case 4:
              toast=Toast.makeText(this.ctx, this.res.getString(R.string.server_down), duration);
              break;              
           case 5:
              toast=Toast.makeText(this.ctx, this.res.getString(R.string.expired), duration);
              break;              
           default:
              toast=Toast.makeText(this.ctx, this.res.getString(R.string.server_down), duration);
        }        
        // afterConnect then sees connected false, and because errorLevel is nonzero it shows no
        // extra dialog and only clears running.
        toast.show();
		// connection failed
		Connector.afterConnect();
      }
      super.onPostExecute(result);
    }
  }

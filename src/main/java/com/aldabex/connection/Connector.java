/*
 * Keeps all connection state in static fields and runs a single request at a time through the
 * async tasks. Get records the caller, request string and image flag, then either calls
 * afterConnect on a live link or starts Connect, which leads through Accounts back to
 * afterConnect. afterConnect launches GetData or GetImage, whose results return through
 * dataReceived or imageReceived to be delivered or retried after reconnecting. running is the busy
 * guard, and ctx, res and settings hold what the latest Get stored.
 */
package com.aldabex.connection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.aldabex.MT4IntentTemplate;
import com.aldabex.R;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

public class Connector {
	private static Context ctx;
    private static Resources res;
    /**
     * failCounter rises on each null fetch result and afterConnect stops once it exceeds this, so
     * counts 0 to 3 fetch and count 4 shows the error dialog: at most four attempts per request.
     */
    public static final int FAIL_LIMIT=3;
    public static Socket socket;
    public static OutputStream out;
    public static String extra;
    public static PrintWriter output;
    public static BufferedReader input; 
    public static String URL; 
    public static boolean connected;
    public static boolean authenticated;
    public static boolean connectorAvailable;
    public static MT4IntentTemplate caller;
    public static boolean isImage;
    public static boolean running;
    public static String errorString;
    public static int configured;
    public static int failCounter;
    public static int errorLevel;
	private static SharedPreferences settings;
    
    // init
    public static void init() {    	
        Connector.configured=0;
        Connector.connected=false;
        Connector.authenticated=false;
        Connector.connectorAvailable=false;    
        Connector.running=false;
        Connector.failCounter=0;
    }  
    
    // requests data or an image for the caller
    public static boolean Get(MT4IntentTemplate _caller, String _URL, String _extra, boolean _isImage, Context _ctx, Resources _res, SharedPreferences _settings) { 
          boolean ret=false;
          // A request made while another is in flight is refused with errorString set; running is
          // cleared by dirtyRelease, showErrorDialog, the afterConnect failure paths and
          // successful delivery.
          if(running) {
        	  Connector.errorString="Connector context is busy";
        	  return false;
          }    
          Connector.running=true;
          Connector.ctx=_ctx;
          Connector.res=_res;
          Connector.settings=_settings;
          Connector.failCounter=0;
          Connector.URL = _URL;
          Connector.isImage=_isImage;
          Connector.caller=_caller;
          Connector.extra=_extra;
          // check if connector is configured
          if (Connector.isConfigured()) {
    	    ret=true;
    	    if (Connector.connected && Connector.connectorAvailable) {
  	          // already connected & authenticated = execute procedure
  	          Connector.afterConnect();
    	    } else {
    	      // launch auth procedure
    	      Connector.errorLevel=0;
    	      // errorLevel is cleared first so afterConnect can tell a Connect failure, which has
    	      // already shown a toast, from a plain not-connected state.
    	      Connect con=new Connect(Connector.ctx,Connector.res,Connector.settings);
    	      con.execute();
    	    }
          } else {
        	Connector.dirtyRelease();  
    	    ret=false;
    	    Connector.errorString="Fill in your account settings";
          }
          return ret;
        }
    
    /**
     * With the link up and retry budget left, dispatches the stored request to GetData or GetImage
     * by isImage. Otherwise it clears running, showing the not-connected dialog only when
     * errorLevel is 0.
     */
    public static void afterConnect() {
		// continue
	  	if (Connector.connected && Connector.connectorAvailable) {
	  	  // all is good
	  	  if (Connector.failCounter <= Connector.FAIL_LIMIT) {
	    	if (Connector.isImage==false) {
	    		// retrieve data and pass it to the class that called for it
	    		GetData fetch = new GetData(Connector.ctx,Connector.res,Connector.settings);
	    		fetch.execute(Connector.URL);
	    	} else {
	    		// request image
	    		GetImage fetch = new GetImage(Connector.ctx,Connector.res,Connector.settings);
	    		fetch.execute(Connector.URL);
	    	}
	      } else {
	    	  // failure
	    	  Connector.showErrorDialog("failed to get response");
	    	  Connector.running=false;
	      }
	    } else { 
	      // transaction done, failed to connect
	      if (Connector.errorLevel==0) Connector.showErrorDialog("not connected");	    	  
	      Connector.running=false;
	    }
    }
    
    /**
     * A null result means the fetch failed; a fresh Connect then logs in again and, through
     * Accounts and afterConnect, repeats the same stored request.
     */
    public static void dataReceived(String result) {
    	if (result!=null) {
        	Connector.running=false;
    		// running is cleared before delivery so ProcessResult may itself start another Get.
    		Connector.caller.ProcessResult(result);
        } else {
        	// try again
        	Connect con=new Connect(Connector.ctx,Connector.res,Connector.settings);
	        con.execute();
        }
    }    

    public static void imageReceived(Bitmap result) {
    	if(result!=null) {
    		Connector.running=false;
    		Connector.caller.ProcessBitmap(result);
    	} else {
    		// try again
    		Connect con=new Connect(Connector.ctx,Connector.res,Connector.settings);
    		con.execute();
    	}
    }    
    
    private static boolean isConfigured() {
	    // Absent keys default to the empty string and so count as unset.
	    if (settings.getString("email", "").length()!=0 && settings.getString("password", "").length()!=0) {
	      return true;
	    } else {
	      return false;
	    }
	  }
	
	 public static void showErrorDialog(String msg) {
		  Connector.running=false;
		  // Any exception from building or showing the dialog is swallowed, and running stays
		  // cleared either way.
		  try {
		    AlertDialog.Builder builder = new AlertDialog.Builder(Connector.ctx);
	        builder.setMessage(Connector.res.getString(R.string.connection_error)+"\n"+msg)
	               .setCancelable(false)
	               .setNeutralButton("OK", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                   }
	               });
	        AlertDialog alert = builder.create();
	        alert.show();
		  } catch (Exception e) {
			  
		  }
	  }
	 
	/**
	 * Only the flags change and the socket is left as is; the next Get or retry then reconnects
	 * through Connect.
	 */
	public static void dirtyRelease() {
	  Connector.connected=false;
	  Connector.running=false;	  
	}
}

/*
 * Sends the stored request over the shared socket and reads a binary reply. The reply is one text
 * line with the byte count, or a line starting with error, followed by exactly that many raw
 * bytes. The task fills a buffer of that size, reports progress from 10 to 100 percent, and
 * decodes the bytes into a Bitmap. A null result from any failure counts as a failed attempt and
 * reconnects through Connector.dataReceived; a decoded image goes to Connector.imageReceived.
 */
package com.aldabex.connection;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.aldabex.MT4Remote;
import com.aldabex.R;

import java.io.DataInputStream;
import java.io.IOException;

public class GetImage extends AsyncTask<String, Integer, Bitmap>{
    private Context ctx;
    private ProgressDialog dialog;
    private Resources res;
	private SharedPreferences settings;
    public GetImage(Context _ctx, Resources _res, SharedPreferences _set) {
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
        	   GetImage.this.cancel(true);
           }
       });            
      dialog.setTitle(""); 
      dialog.setIndeterminate(false);	      	
      dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      dialog.setMax(100);
      dialog.setProgress(0);    
      dialog.setMessage(res.getString(R.string.loading));
      if(MT4Remote.alwaysShowLoading) {
    	  dialog.show();
      }
    }   
    @Override
	protected void onProgressUpdate(Integer... progress) {    	
        dialog.setProgress(progress[0]);
		super.onProgressUpdate(progress);
	}    

    @Override
    protected void onCancelled() {
    	Connector.dirtyRelease();
      this.dialog.dismiss();
    } 
    
    @Override
    protected Bitmap doInBackground(String... params) {
        String URL=params[0];
		Connector.output.println(URL);
		String lenStr;		
		try {
	        // The length line and the image bytes are both read unbuffered from the socket, so no
	        // image byte is left behind in a reader's buffer.
	        lenStr=new DataInputStream(Connector.socket.getInputStream()).readLine();
	        if(!lenStr.startsWith("error")){
	          // A missing or non-numeric length line throws and a negative length fails the array
	          // allocation; the outer catch turns each into a null result. Progress 10 then marks
	          // the length line as read.
	          int len=Integer.parseInt(lenStr);
	          publishProgress(10);
	          // read image data through socket
	          int all_read=0;	          
	          byte[] bufor = new byte[len];
	          while(all_read<len) {
	        	  DataInputStream bin;  
	        	  try {
	        		bin = new DataInputStream(Connector.socket.getInputStream());
	        	  } catch (Exception e) {
	        		Connector.errorString=e.getMessage().toString();
	        		Connector.dirtyRelease();
	        		break;
	        	  }
	        	  if(bin!=null) {
		              int rc=0;
		              try {
		                // read may return fewer bytes than asked, so the loop resumes at all_read
		                // until len bytes are in.
		                rc = bin.read(bufor,all_read,len-all_read);
		              } catch (IOException e) {
		            	Connector.errorString=e.getMessage().toString();
			            Connector.dirtyRelease();
						return null;  
		              }
		              if(rc==-1){
		                // error occurred
		            	Connector.errorString="error: received not enough data";
			            Connector.dirtyRelease();
		                return null;
		              }		              
		              all_read=all_read+rc;
		              // publish progress update
		              int percent=all_read*90/len+10;
		              publishProgress(percent);
	        	  } else {
	        	    // connection lost
	        		break;
	        	  }
	          }
	          // If the bytes are not a decodable image, decodeByteArray returns null, which
	          // onPostExecute handles like a lost connection.
	          Bitmap img=BitmapFactory.decodeByteArray(bufor, 0, len);
			  return img;	        
	        } else {
		      Connector.errorString=lenStr;
		      Connector.dirtyRelease();
		      return null;
	        }
		} catch (Exception e) {
		  // connection lost 
	      Connector.errorString=e.getMessage();
	      Connector.dirtyRelease();
		}
		return null;
    }    
    @Override
	protected void onPostExecute(final Bitmap bitmap) {
      this.dialog.dismiss();
	  if(bitmap==null){      
		// Earlier error text is replaced here. The retry goes through dataReceived, whose null
		// path reconnects, and afterConnect re-sends the image request because isImage is still
		// set.
		Connector.errorString="error: connection lost";
		Connector.connected=false;
	    Connector.failCounter++;
		Connector.dataReceived(null);
      } else {
		Connector.imageReceived(bitmap);
      }
	}
}

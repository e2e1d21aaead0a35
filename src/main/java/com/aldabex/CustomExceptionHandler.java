/*
 * Installs as a thread's uncaught-exception handler that turns a crash into a text report: the
 * stack trace followed by device build properties. The report can be written to a file under
 * localPath, posted as a URL-encoded form to url, or both, and either target is skipped when it is
 * null. Afterwards the exception always goes on to the handler that was the process default when
 * this object was constructed. Building this object before installing it with
 * Thread.setDefaultUncaughtExceptionHandler therefore chains it to the earlier handler.
 */
package com.aldabex;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
      /**
       * Default handler captured in the constructor; each crash ends by passing the thread and
       * exception on to it.
       */
      private Thread.UncaughtExceptionHandler defaultUEH;
      /**
       * Directory for report files; null turns file output off.
       */
      private String localPath;
      /**
       * Endpoint for the HTTP POST; null turns the upload off.
       */
      private String url;
      /**
       * Builds the device part of the report: a fixed header line, then one line per
       * android.os.Build field, each ending in a newline. TIME is a long, so it is appended as a
       * raw number.
       */
      public String getInfo()
      {
    	  String PhoneModel = android.os.Build.MODEL;
    	  String AndroidVersion = android.os.Build.VERSION.RELEASE;
    	  
    	  String Board = android.os.Build.BOARD;
    	  String Brand = android.os.Build.BRAND;
    	  String Device = android.os.Build.DEVICE;
    	  String Display = android.os.Build.DISPLAY;
    	  String FingerPrint = android.os.Build.FINGERPRINT;
    	  String Host = android.os.Build.HOST;
    	  String ID = android.os.Build.ID;
    	  String Model = android.os.Build.MODEL;
    	  String Product = android.os.Build.PRODUCT;
    	  String Tags = android.os.Build.TAGS;
    	  long Time = android.os.Build.TIME;
    	  String Type = android.os.Build.TYPE;
    	  String User = android.os.Build.USER;
    	      	  
    	  String ReturnVal = "";
    	  ReturnVal += "MT4REMOTE VERSION 2.0 beta 2";
    	  ReturnVal += "\n";
    	  ReturnVal += "Phone Model" + PhoneModel;
    	  ReturnVal += "\n";
    	  ReturnVal += "Android Version : " + AndroidVersion;
    	  ReturnVal += "\n";
    	  ReturnVal += "Board : " + Board;
    	  ReturnVal += "\n";
    	  ReturnVal += "Brand : " + Brand;
    	  ReturnVal += "\n";
    	  ReturnVal += "Device : " + Device;
    	  ReturnVal += "\n";
    	  ReturnVal += "Display : " + Display;
    	  ReturnVal += "\n";
    	  ReturnVal += "Finger Print : " + FingerPrint;
    	  ReturnVal += "\n";
    	  ReturnVal += "Host : " + Host;
    	  ReturnVal += "\n";
    	  ReturnVal += "ID : " + ID;
    	  ReturnVal += "\n";
    	  ReturnVal += "Model : " + Model;
    	  ReturnVal += "\n";
    	  ReturnVal += "Product : " + Product;
    	  ReturnVal += "\n";
    	  ReturnVal += "Tags : " + Tags;
    	  ReturnVal += "\n";
    	  ReturnVal += "Time : " + Time;
    	  ReturnVal += "\n";
    	  ReturnVal += "Type : " + Type;
    	  ReturnVal += "\n";
    	  ReturnVal += "User : " + User;
    	  ReturnVal += "\n";
    	 
    	  return ReturnVal;
      }
      // Constructor stores the local path and the server url
      public CustomExceptionHandler(String localPath, String url) {
            this.localPath = localPath;
            this.url = url;
            this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();           
      }

      public void uncaughtException(Thread t, Throwable e) {
              // Timestamp of the moment the exception occurred, used as the file name
              final String timestamp = (new Timestamp(Calendar.getInstance().getTime().getTime())).toString();
              // The stack trace is printed into an in-memory StringWriter through a PrintWriter,
              // so the whole trace is available as one string.
              final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            String stacktrace = result.toString();
            printWriter.close();            
            String phoneInfo = getInfo();                                    
            // The trace comes first and the device lines follow it, so both the file and the POST
            // carry the same text in that order.
            String stacktrace_info = stacktrace + phoneInfo; 
                  // Timestamp.toString gives the form "yyyy-mm-dd hh:mm:ss.f...", so the file name
                  // contains a space and colons, followed by ".stacktrace".
                  String filename = timestamp + ".stacktrace";

            // The two outputs are independent: one may run, both, or neither, depending on which
            // fields are non-null.
            if (localPath != null) {
                  writeToFile(stacktrace_info, filename);
            }
            if (url != null) {
                  sendToServer(stacktrace_info, filename);
            }

            // Runs after both outputs, so the previous handler still gets the crash once the
            // report has been saved or sent.
            defaultUEH.uncaughtException(t, e);
      }

      /**
       * Writes to localPath + "/" + filename. The try-with-resources closes the writer, and any
       * I/O error is only printed, so a failed write never keeps the exception from being chained.
       */
      private void writeToFile(String stacktrace_info, String filename) {
            try (BufferedWriter bos = new BufferedWriter(new FileWriter(
                              localPath + "/" + filename))) {
                  bos.write(stacktrace_info);
                  bos.flush();
            } catch (Exception e) {
                  e.printStackTrace();
            }
      }

      /**
       * Posts the report as two form fields, "filename" and "stacktrace", encoded as UTF-8. The
       * call runs synchronously on the crashing thread, and the response is ignored.
       */
      private void sendToServer(String stacktrace_info, String filename) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("filename", filename));
            nvps.add(new BasicNameValuePair("stacktrace", stacktrace_info));

            try {
                  httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
                  httpClient.execute(httpPost);
            } catch (Exception e) {
                  // A runtime error here, such as a network call refused on the main thread,
                  // must not stop the chained handler either.
                  e.printStackTrace();
            }
      }
}

/*
 * Lets the user edit a per-account list of quote strings kept in the "MT4Preferences" store under
 * the key "quotes" plus the selected account number, as one '|' separated string. onCreate splits
 * that string into an in-memory list that backs the ListView adapter. Adding or long-pressing a
 * row changes the list, refreshes the adapter, and then SaveMyPrefs rewrites the whole string.
 */
package com.aldabex;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

public class QuotesSettings extends Activity {
	ListView listQuotes;
	EditText txtNewQuote;
	Button btnAddNew;
	
	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_quotes);
        
        listQuotes = (ListView)findViewById(R.id.listQuotes);
        txtNewQuote = (EditText)findViewById(R.id.txtNewQuote);
        btnAddNew = (Button)findViewById(R.id.btnAddQuote);
        
        SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
    	int account = MT4Remote.selectedAccount;
        String _quotes = settings.getString("quotes" + account, "");
        
        // Stored quotes are a '|' separated list per account
     	TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
    	splitter.setString(_quotes);

        final ArrayList<String> quoteItems = new ArrayList<String>();
        for (String q : splitter) { 
        	quoteItems.add(q);
        }       
		
        final ArrayAdapter<String> aa = new ArrayAdapter<String>(this, 
        	android.R.layout.simple_list_item_1, quoteItems);
		
        listQuotes.setAdapter(aa);

	    btnAddNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// New quotes go in at index 0, so the newest is shown first.
				quoteItems.add(0, txtNewQuote.getText().toString());
				aa.notifyDataSetChanged();
				txtNewQuote.setText("");
				SaveMyPrefs();
			}
	    });    
	    
        // Long click removes the quote
        listQuotes.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) { 
				  Object o = parent.getItemAtPosition(position); 
				  String keyword=o.toString(); 
				  // Removes by value, taking out the first entry equal to the pressed row's text.
				  quoteItems.remove(keyword);
				  aa.notifyDataSetChanged();
				  SaveMyPrefs();
				  // Returning true consumes the long press, so no ordinary click follows it.
				  return true; 
			}
	    }); 
    }
    
    protected void SaveMyPrefs() {
    	SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		String q = "";
		
		// Reads from the adapter, which wraps quoteItems, so the saved order matches the displayed
		// order.
		int count = listQuotes.getAdapter().getCount();
		
		for (int i = 0; i < count; i++) {
			String t = listQuotes.getAdapter().getItem(i).toString();
			
			// Puts a separator only between items, so ["A","B"] becomes "A|B" and an empty list
			// saves "".
			if (i == count - 1)
				q += t;
			else
				q += t + "|";
		}
		
		int account = MT4Remote.selectedAccount;
		editor.putString("quotes" + account, q);
		// commit writes synchronously before returning.
		editor.commit();
    }

}

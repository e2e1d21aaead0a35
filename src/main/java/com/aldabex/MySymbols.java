/*
 * Fetches the selected account's symbols from the server and lets the user check which ones to
 * keep as quotes. onCreate sends get_symbols, and ProcessResult stores the sorted list and the
 * reported count in preferences, then calls PrintSymbols. PrintSymbols builds the multiple-choice
 * list from the stored list and pre-checks the names saved under quotes<account>. Each tap saves
 * the full checked set back. Preference keys are suffixed with MT4Remote.selectedAccount, so every
 * account keeps its own list.
 */
package com.aldabex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.aldabex.connection.Connector;

import java.util.ArrayList;
import java.util.Arrays;

public class MySymbols extends Activity implements MT4IntentTemplate {
	
	private ListView lView;
    
    Context ctx;
    
    /**
     * Reads the list from preferences rather than from the response, so ProcessResult must store
     * it first.
     */
    void PrintSymbols()
    {    
    	int account = MT4Remote.selectedAccount;
    	
    	SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
    	
    	String sSymbols = settings.getString("sSymbols"+account, "");
    	
    	TextUtils.StringSplitter sp1 = new TextUtils.SimpleStringSplitter('|');
    	sp1.setString(sSymbols);
    	
    	ArrayList<String> alSymbols = new ArrayList<String>();
    	
    	for (String param: sp1) {
            alSymbols.add(param);
        }	
    	
    	lView.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice, 
                alSymbols));
    	
    	lView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    	
    	// get already chosen symbols and check them on the listview
    	
    	String quotes = settings.getString("quotes"+account, "");
    	
    	TextUtils.StringSplitter sp2 = new TextUtils.SimpleStringSplitter('|');
    	sp2.setString(quotes);
    	
    	for(String param: sp2) {
    		// Names in quotes that are not in the current list match no row and are skipped.
    		zaznaczSymbol(param);
    	}
    	    	
    	lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			ArrayList<String> selectedItems = new ArrayList<String>();
    			
                // The array can also hold false entries for rows that were unchecked, so only true
                // values are collected.
                SparseBooleanArray checked = lView.getCheckedItemPositions();
                int size = checked.size(); // number of name-value pairs in the array
                for (int i = 0; i < size; i++) {
                    int key = checked.keyAt(i);
                    boolean value = checked.valueAt(i);
                    if (value) {
                        String item = (String) lView.getAdapter().getItem(key);
                        selectedItems.add(item);
                    }
                }
    			
    			// Each tap rewrites the whole selection rather than adding or removing one name.
    			zapiszSymbole(selectedItems);
    		}
    	});
    }
    
    /**
     * Joins with "|", so ["EURUSD","GBPUSD"] becomes "EURUSD|GBPUSD". An empty list stores "",
     * which clears quotes for the account.
     */
    void zapiszSymbole(ArrayList<String> symbole)
    {
    	SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
    	
    	SharedPreferences.Editor editor = settings.edit();
    	
    	String symboleString = "";
    	
    	for(String p: symbole) 
    	{
    		if(symboleString.equals(""))
    			symboleString = p;
    		else
    			symboleString += "|"+p;
    	}
    	
    	int account = MT4Remote.selectedAccount;
    	
    	editor.putString("quotes"+account, symboleString);
    	editor.commit();
    }
    
    /**
     * A linear scan over every row, which checks each row equal to symbol.
     */
    void zaznaczSymbol(String symbol)
    {
    	for(int i=0;i<lView.getAdapter().getCount();i++)
    	{   		
    		String it = (String)lView.getAdapter().getItem(i);
    		if(it.equals(symbol))
    		{
    			lView.setItemChecked(i, true);
    		}
    	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ctx = this;
        
        setContentView(R.layout.my_symbols);
	
        lView = (ListView) findViewById(R.id.MySymbolsListView);
        
        int account = MT4Remote.selectedAccount;
    	
    	SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
    	
    	Resources res = getResources();
    	
    	// For account 1 the request path is "1/get_symbols".
    	String url = ""+account+"/"+"get_symbols";
    	Connector.Get(this, url, "", false, ctx, res, settings);
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

	@Override
	public void ProcessBitmap(Bitmap bmp) {
		
	}

	@Override
	public void ProcessResult(String EAData) {
		// The first "|" field is a count and the rest are names. "3|GBPUSD|EURUSD|USDJPY" stores
		// count 3 and "EURUSD|GBPUSD|USDJPY".
		TextUtils.StringSplitter sp = new TextUtils.SimpleStringSplitter('|');
    	sp.setString(EAData);
        
        boolean first = true;
        
        int iSymbolsCount = 0;
        String sSymbolsArr = "";
        
        ArrayList<String> alSymbols = new ArrayList<String>();
        
    	for (String param: sp) {
            if(first == true)
            {
            	// The stored count is the number the server reported, not the number of names
            	// received.
            	iSymbolsCount = Integer.parseInt(param);
            } else {
            	alSymbols.add(param);
            }	
    		first = false;
        }
    	
    	String[] elements = alSymbols.toArray(new String[alSymbols.size()]);
    	
    	// Sorting uses natural String order, which is case-sensitive.
    	Arrays.sort(elements);
    	
    	first = true;
    	
    	for(String element: elements)
    	{	
    		if(first == true)
    		{
    			sSymbolsArr = element;
    			first = false;
    		} else {
    			sSymbolsArr += "|"+element;
    		}
    	}
    	
    	SharedPreferences settings = getSharedPreferences("MT4Preferences", MODE_PRIVATE);
    	
    	SharedPreferences.Editor editor = settings.edit();
    	
    	int account = MT4Remote.selectedAccount;
    	
    	editor.putInt("iSymbolsCount"+account, iSymbolsCount);
    	editor.putString("sSymbols"+account, sSymbolsArr);
    	editor.commit();
    	
    	// Rebuilds the list view only after commit, so PrintSymbols reads the newly saved list.
    	PrintSymbols();
	}

}

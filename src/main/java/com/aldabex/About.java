/*
 * Activity that, once the base class is created, sets the about layout as its content.
 */
package com.aldabex;

import android.app.Activity;
import android.os.Bundle;

/*
 * Shows the about screen
 */
public class About extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}

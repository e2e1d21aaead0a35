/*
 * Shows the chart scale picker with six buttons; pressing any of them returns its resource id as
 * the result code and closes the screen, leaving the caller to match the id to a scale level.
 */
package com.aldabex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

// Click changes the chart scale
public class ChartOptionsZoom extends Activity {
	Button btn0, btn1, btn2, btn3, btn4, btn5;
	Context ctx;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chart_options_zoom);

		btn0 = (Button) findViewById(R.id.btnScale0);
		btn1 = (Button) findViewById(R.id.btnScale1);
		btn2 = (Button) findViewById(R.id.btnScale2);
		btn3 = (Button) findViewById(R.id.btnScale3);
		btn4 = (Button) findViewById(R.id.btnScale4);
		btn5 = (Button) findViewById(R.id.btnScale5);
		ctx = this;

		// Must be created before the buttons register it, because the field declared below starts
		// out null.
		OptionsClickListener = new View.OnClickListener() {

			public void onClick(View v)
			{
				setResult(v.getId());
				finish();
			}
		};

		btn0.setOnClickListener(OptionsClickListener);
		btn1.setOnClickListener(OptionsClickListener);
		btn2.setOnClickListener(OptionsClickListener);
		btn3.setOnClickListener(OptionsClickListener);
		btn4.setOnClickListener(OptionsClickListener);
		btn5.setOnClickListener(OptionsClickListener);

	}

	private View.OnClickListener OptionsClickListener;
}

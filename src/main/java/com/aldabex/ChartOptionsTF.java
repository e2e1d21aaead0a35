/*
 * Shows the timeframe picker: nine buttons, one per chart period, share a single listener. That
 * listener sets the pressed button's resource id as the activity result code and finishes. The
 * caller compares that code with the button ids to learn which period was picked.
 */
package com.aldabex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

// Click changes the chart time frame
public class ChartOptionsTF extends Activity {
	Button btnM1, btnM5, btnM15, btnM30, btnH1, btnH4, btnD1, btnW1, btnMN1;
	Context ctx;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chart_options_tf);

		btnM1 = (Button) findViewById(R.id.btnTFM1);
		btnM5 = (Button) findViewById(R.id.btnTFM5);
		btnM15 = (Button) findViewById(R.id.btnTFM15);
		btnM30 = (Button) findViewById(R.id.btnTFM30);
		btnH1 = (Button) findViewById(R.id.btnTFH1);
		btnH4 = (Button) findViewById(R.id.btnTFH4);
		btnD1 = (Button) findViewById(R.id.btnTFD1);
		btnW1 = (Button) findViewById(R.id.btnTFW1);
		btnMN1 = (Button) findViewById(R.id.btnTFMN1);
		ctx = this;

		// Assigned before the setOnClickListener calls below; the field has no initializer, so
		// registering it earlier would pass null.
		OptionsClickListener = new View.OnClickListener() {

			public void onClick(View v)
			{
				setResult(v.getId());
				finish();
			}
		};

		btnM1.setOnClickListener(OptionsClickListener);
		btnM5.setOnClickListener(OptionsClickListener);
		btnM15.setOnClickListener(OptionsClickListener);
		btnM30.setOnClickListener(OptionsClickListener);
		btnH1.setOnClickListener(OptionsClickListener);
		btnH4.setOnClickListener(OptionsClickListener);
		btnD1.setOnClickListener(OptionsClickListener);
		btnW1.setOnClickListener(OptionsClickListener);
		btnMN1.setOnClickListener(OptionsClickListener);
	}
	private View.OnClickListener OptionsClickListener;
}

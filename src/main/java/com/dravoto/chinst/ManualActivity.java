/*
 * Shows the manual layout under the manual title and closes when its OK button is tapped.
 */
package com.dravoto.chinst;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ManualActivity extends Activity implements View.OnClickListener {
	
	private Button btn_ok;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manual);
		
		setTitle(getString(R.string.manual));
		
		findViews();
		setListeners();
	}
	
	private void findViews() {
		btn_ok = (Button) findViewById(R.id.manual_ok_button);
	}
	
	private void setListeners() {
		btn_ok.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The OK button is the only view given this listener, and finishing returns to the screen
		// that opened the manual.
		if (v == btn_ok) {
			finish();
		}
	}
	
}

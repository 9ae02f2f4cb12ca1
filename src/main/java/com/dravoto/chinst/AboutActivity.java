/*
 * Shows the about screen and sends both buttons to one click handler. OK finishes the activity.
 * Feedback builds an email send intent whose body carries the device's API level and model, then
 * passes it to a system chooser.
 */
package com.dravoto.chinst;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class AboutActivity extends Activity implements View.OnClickListener {
	
	private Button okButton, feedbackButton;
	private static final String EMAIL_TYPE = "message/rfc822";
	private static final String EMAIL_AUTHOR = "feedback@mail.example";
	private static final String EMAIL_SUBJECT = "[Chinese Band] ";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		setTitle(getString(R.string.about_button_text));
		
		findViews();
		setListeners();
	}
	
	private void findViews() {
		okButton = (Button)findViewById(R.id.about_ok_button);
		feedbackButton = (Button)findViewById(R.id.btn_feedback);
	}
	
	private void setListeners() {
		okButton.setOnClickListener(this);
		feedbackButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == okButton) {
			finish();
		} else if (v == feedbackButton) {
			sendFeedback();
		}
	}
	
	/**
	 * The message/rfc822 type narrows the chooser to apps that handle email. Wrapping the intent
	 * in createChooser makes the user pick an app each time instead of going straight to a saved
	 * default.
	 */
	private void sendFeedback() {
		Intent i = new Intent(Intent.ACTION_SEND);
        i.setType(EMAIL_TYPE);
		i.putExtra(Intent.EXTRA_EMAIL  , new String[]{EMAIL_AUTHOR});
		i.putExtra(Intent.EXTRA_SUBJECT, EMAIL_SUBJECT);
        String debugInfo = getDebugInfo();
        i.putExtra(Intent.EXTRA_TEXT, debugInfo);
        
        startActivity(Intent.createChooser(i, getString(R.string.choose_to_feedback)));
	}
	
	/**
	 * On a device at API level 19 the result is the Debug Info header, then API: 19, then Model:
	 * followed by Build.MODEL, each on its own line and ending with a blank line.
	 */
	private String getDebugInfo() {
		String API = "API: " + Build.VERSION.SDK_INT + "\n";
		String model = "Model: " + Build.MODEL + "\n\n";
		
		return "Debug Info:\n" + API + model;
	}
}

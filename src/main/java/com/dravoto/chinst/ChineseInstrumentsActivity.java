/*
 * Runs the main menu, a gallery of eight icons. Selecting a position sets a caption; clicking
 * vibrates briefly and then opens an instrument, recordings, settings, info, manual or about
 * screen, or closes the menu. On creation it loads the bundled demo songs through DemoHandler,
 * writes first-run preference defaults, and either greets the stored username with a custom toast
 * or asks for a name. In that dialog a background thread posts the field's text to a UI-thread
 * handler every 200 ms, which enables OK only for non-empty text. The volatile flag
 * isCheckUsernameContinue stops the thread.
 */
package com.dravoto.chinst;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

public class ChineseInstrumentsActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, 
TextView.OnEditorActionListener, View.OnFocusChangeListener {
	
	private Gallery gallery;
	private TextView menuText;
	private Animation grow, rotate;
	private Vibrator vibrator;
	private Toast welcome_toast;
	private Memory memory;
	private DemoHandler demoHandler;
	private Utils utils;
	private AlertDialog dialog;
	private EditText field_username;
	
	/**
	 * Order matters: index i here is the gallery position handled by case i in onItemSelected and
	 * onItemClick, so adding or moving an icon means updating both switches.
	 */
	private Integer[] mImageIds = { 
			R.drawable.guzheng, 
			R.drawable.percussions,
			R.drawable.record,
			R.drawable.settings,
			R.drawable.instrument_info,
			R.drawable.help,
			R.drawable.about,
	        R.drawable.exit
	};

	/**
	 * Gallery height in pixels, captured once; zero means the adapter has not been installed yet.
	 */
	private int height = 0;
	/**
	 * Written on the UI thread and read by the polling thread, hence volatile; false ends that
	 * thread's loop.
	 */
	private volatile boolean isCheckUsernameContinue = true;
	/**
	 * Mirrors whether the OK button is enabled, so the keyboard's Done action follows the same
	 * non-empty rule.
	 */
	private boolean isUsernameValid = false;
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);
        
        // findViews must run first because it creates memory, demoHandler and utils, which the
        // next three calls use.
        findViews();
        setListeners();
        showUsernameToast();
        demoHandler.initDb();
        setDefaultPrefValue();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);

    	// The gallery has a real height only after layout, which is done by the time the window
    	// first gains focus. The zero check stops later focus changes from replacing the adapter.
    	// For a 400 px gallery each item is 300 px tall and 400 px wide.
    	if(hasFocus && height == 0) {
    		height = gallery.getHeight();
    		
    		ImageAdapter imageAdapter = new ImageAdapter(this);
    		imageAdapter.setmImageIds(mImageIds);
    		imageAdapter.setHeight(height * 3/4);
    		imageAdapter.setWidth(height);
    		
    		gallery.setAdapter(imageAdapter);
    	}
    }
    
    private void findViews() {
    	gallery = (Gallery) findViewById(R.id.gallery);
    	menuText = (TextView) findViewById(R.id.menu_text);
    	grow = AnimationUtils.loadAnimation(this, R.anim.grow);
        rotate = AnimationUtils.loadAnimation(this, R.anim.rotate);
        vibrator =(Vibrator)getSystemService(VIBRATOR_SERVICE);
        memory = new Memory(this);
        demoHandler = new DemoHandler(ChineseInstrumentsActivity.this);
        utils = new Utils(this);
    }
    
    private void setListeners() {
    	gallery.setOnItemClickListener(this);
    	gallery.setOnItemSelectedListener(this);
    }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		int menu_text = 0;
	
    	switch(position) {
    	case 0:
    		menu_text = R.string.guzheng_text;
    		break;
    	case 1:
    		menu_text = R.string.percussion_text;
    		break;
    	case 2:
    		menu_text = R.string.recording_list;
    		break;
    	case 3:
			menu_text = R.string.settings_button_text;
    		break;
    	case 4:
    		menu_text = R.string.instrument_info;
    		break;
    	case 5:
    		menu_text = R.string.manual;
    		break;
    	case 6:
    		menu_text = R.string.about_button_text;
    		break;
    	case 7:
    		menu_text = R.string.quit_button_text;
    		break;
    	}
		
		menuText.setText(menu_text);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	// Vibrates for 50 ms as touch feedback before acting on the chosen position.
    	vibrator.vibrate(50);
    	v.setDrawingCacheEnabled(true);
    	v.buildDrawingCache();
    	
    	switch(position) {
    	case 0:
    		// Both instrument screens get WITH_BUNDLE set to false when opened from this menu.
    		startActivity( new Intent(this, InstActivity.class).putExtra(Constant.WITH_BUNDLE, false) );
    		break;
    	case 1:
    		startActivity( new Intent(this, PercuActivity.class).putExtra(Constant.WITH_BUNDLE, false) );
    		break;
    	case 2:
    		startActivity( new Intent(this, RecordingListActivity.class) ); 
    		break;
    	case 3:
			v.startAnimation(rotate);
            startActivity(new Intent(this, SettingsActivity.class));
    		break;
    	case 4:
    		startActivity( new Intent(this, InstrumentInfoFragmentActivity.class) ); 
    		break;
    	case 5:
    		v.startAnimation(grow);
            startActivity(new Intent(this, ManualActivity.class));
    		break;
    	case 6:
			v.startAnimation(rotate);
            startActivity(new Intent(this, AboutActivity.class));
    		break;
    	case 7:
    		// The exit icon finishes this menu activity instead of starting another one.
    		finish();
    		break;
    	}
	}
	
	/**
	 * An empty stored name means none has been chosen yet, so the dialog opens. After a name is
	 * saved this method runs again and takes the toast branch.
	 */
	private void showUsernameToast() {
		String username = memory.getString(Constant.PREF_USERNAME);
		
		if(username.equals("")) {
			openInputUsernameDialog();
		} else {
			showWelcomeToast(username);
		}
	}
	
    /**
     * Builds a custom toast whose sizes are estimated from the text size in pixels. The text box
     * is one text size wide per character and the background two characters wider; both are two
     * scaled text sizes tall. For a 15-character greeting at 20 px with scaledDensity 2, the text
     * is 300 px wide, the background 340 px, and both 80 px tall.
     */
    public void showWelcomeToast(String username) {
    	String content = String.format( "%s %s !", getString(R.string.welcome), username );
    	
    	DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float textSize = getResources().getDimension(R.dimen.welcome_toast_text);
    	
    	FrameLayout frameLayout = new FrameLayout(this);
    	frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
    			FrameLayout.LayoutParams.WRAP_CONTENT, 
    			FrameLayout.LayoutParams.WRAP_CONTENT));
    	
    	TextView view = new TextView(this);
        view.setSingleLine(true);
        view.setText(content);
        view.setTextColor(getResources().getColor(R.color.black));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        view.setGravity(Gravity.CENTER);
    	view.setLayoutParams(new FrameLayout.LayoutParams(
    			(int)(content.length() * textSize), 
    			(int)(dm.scaledDensity * textSize * 2),
    			Gravity.CENTER));
    	
        ImageView background = new ImageView(this);     
        background.setImageResource(R.drawable.toast_long);
        background.setScaleType(ScaleType.FIT_XY);
        background.setLayoutParams(new FrameLayout.LayoutParams(
        		(int)((content.length() + 2) * textSize),
        		(int)(dm.scaledDensity * textSize * 2)
				));
    	
        // The background is added first so the text view is drawn over it.
        frameLayout.addView(background);
        frameLayout.addView(view);

        welcome_toast = new Toast(this);
        welcome_toast.setDuration(Toast.LENGTH_LONG);
        welcome_toast.setView(frameLayout);
        welcome_toast.show();
    }
    
	private void openInputUsernameDialog() {
		field_username = new EditText(this);
		field_username.setHint( getString(R.string.username_hint) );
		field_username.setSingleLine(true);
		field_username.setImeOptions(EditorInfo.IME_ACTION_DONE);
		field_username.setOnEditorActionListener(this);
		field_username.setOnFocusChangeListener(this);
		
		// Reset so that a reopened dialog polls again and starts with the name counted as invalid.
		isCheckUsernameContinue = true;
		isUsernameValid = false;
		
		dialog = new AlertDialog.Builder(this)
			.setTitle( getString(R.string.welcome) )
			.setIcon(android.R.drawable.ic_menu_info_details)
			.setView(field_username)
			.setPositiveButton( getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Polling stops before the name is saved; the dialog closes by itself after
					// this button is pressed.
					isCheckUsernameContinue = false;
					memory.setString(Constant.PREF_USERNAME, field_username.getText().toString());
					showUsernameToast();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// The back key closes the dialog without a name, so the polling thread stops.
					isCheckUsernameContinue = false;
				}
			})
			.show();
		
		// Touching outside does not close the dialog; only a name or the back key leaves it.
		dialog.setCanceledOnTouchOutside(false);
		
		// Poll the username field so the OK button is enabled only for non-empty input
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Loops until one of the stop paths clears the flag. Each pass posts the current
				// text to handler_edittext, because only the UI thread may change the dialog's
				// button.
				while(isCheckUsernameContinue) {
					Message m = handler_edittext.obtainMessage();
					m.obj = field_username.getText().toString();
					handler_edittext.sendMessage(m);
					
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Created with the activity, so it handles messages on the UI thread. It enables OK only for
	 * non-empty text, so an input of a single space counts as valid.
	 */
	private Handler handler_edittext = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if(msg.obj.toString().length() > 0) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);	
				isUsernameValid = true;
			} else {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				isUsernameValid = false;
			}
		};
	};
	
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Done saves the name only when the latest poll saw text. Because polls come every 200 ms,
		// Done pressed right after the first keystroke can be ignored until the next poll.
		// Returning false leaves the event unconsumed.
		if(v == field_username && actionId == EditorInfo.IME_ACTION_DONE) {
			if(isUsernameValid) {
				isCheckUsernameContinue = false;
				memory.setString(Constant.PREF_USERNAME, field_username.getText().toString());
				dialog.dismiss();
				showUsernameToast();
			}
		}
		
		return false;
	}

	
	/**
	 * PREF_FIRST_TIME reads as true when absent, so the defaults (demo enabled, volume 40) are
	 * written only on the first run, together with the flag set to false. Later runs commit an
	 * empty edit.
	 */
	private void setDefaultPrefValue() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ChineseInstrumentsActivity.this);
		SharedPreferences.Editor editor = pref.edit();
    	
		if(pref.getBoolean(Constant.PREF_FIRST_TIME, true)) {
	    	editor.putBoolean(Constant.PREF_BENABLE, true);
	    	editor.putInt(Constant.PREF_DEMO_VOLUME, Constant.default_demo_volume);
    		editor.putBoolean(Constant.PREF_FIRST_TIME, false);
    	}
		
		editor.commit();
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// A dialog still open when the activity goes leaves no polling thread behind.
    	isCheckUsernameContinue = false;
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// welcome_toast is created only when a name exists, so this check keeps cancel from
    	// running on an unset field while no name is stored.
    	if(!memory.getString(Constant.PREF_USERNAME).equals("")) {
    		welcome_toast.cancel();
    	}
    }
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only the name field gaining focus triggers the keyboard toggle; losing focus does
		// nothing here.
		if(hasFocus && v == field_username) {
			utils.toggleSoftKeyboard(true, field_username);
		}
	}
}

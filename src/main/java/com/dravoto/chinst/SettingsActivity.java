package com.dravoto.chinst;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Settings of the B column, the user name and the demo volume. The demo volume is an int
 * percentage that the boards read with getInt, so it is edited in a dialog of its own.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener,
		SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	
	private SeekBar seekbar_demo_volume;
	private TextView view_demo_volume, view_minus, view_plus;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(getString(R.string.settings_button_text));
		addPreferencesFromResource(R.xml.settings);
		
		findPreference(Constant.PREF_DEMO_VOLUME).setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		openDemoVolumeDialog();
		return true;
	}
	
	private void openDemoVolumeDialog() {
		final SharedPreferences pref = getPreferenceManager().getSharedPreferences();
		View view = getLayoutInflater().inflate(R.layout.demo_volume_dialog_layout, null);
		seekbar_demo_volume = (SeekBar) view.findViewById(R.id.seekbar_demo_volume);
		view_demo_volume = (TextView) view.findViewById(R.id.view_demo_volume);
		view_minus = (TextView) view.findViewById(R.id.view_minus);
		view_plus = (TextView) view.findViewById(R.id.view_plus);
		
		seekbar_demo_volume.setOnSeekBarChangeListener(this);
		seekbar_demo_volume.setProgress(pref.getInt(Constant.PREF_DEMO_VOLUME, Constant.default_demo_volume));
		view_demo_volume.setText(String.valueOf(seekbar_demo_volume.getProgress()));
		view_minus.setOnClickListener(this);
		view_plus.setOnClickListener(this);
		
		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.demo_volume))
			.setView(view)
			.setPositiveButton(getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					pref.edit().putInt(Constant.PREF_DEMO_VOLUME, seekbar_demo_volume.getProgress()).commit();
				}
			})
			.setNegativeButton(getString(R.string.cancel_button_text), null)
			.show();
	}

	@Override
	public void onClick(View v) {
		if (v == view_minus) {
			seekbar_demo_volume.incrementProgressBy(-1);
		} else if (v == view_plus) {
			seekbar_demo_volume.incrementProgressBy(1);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		view_demo_volume.setText(String.valueOf(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}

/*
 * Wraps the app's default SharedPreferences with typed getters and setters. Each setter writes
 * through one editor, created in the constructor, and commits at once.
 */
package com.dravoto.chinst;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Memory {
	
	private SharedPreferences appSharedPrefs;
	private SharedPreferences.Editor prefsEditor;
	
	public Memory(Context context) {
		appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefsEditor = appSharedPrefs.edit();
	}
	
	public String getString(String data) {
		// A missing key reads as "", false or 0 in the three getters, so callers cannot tell a
		// stored default from an absent key.
		return appSharedPrefs.getString(data, "");
	}
	
	public void setString(String data, String value) {
		prefsEditor.putString(data, value);
		// commit writes synchronously and returns whether it succeeded, but that result is
		// discarded here.
		prefsEditor.commit();
	}
	
	public boolean getBool(String data) {
		return appSharedPrefs.getBoolean(data, false);
	}
	
	public void setBool(String data, boolean value) {
		prefsEditor.putBoolean(data, value);
		prefsEditor.commit();
	}
	
	public int getInt(String data) {
		return appSharedPrefs.getInt(data, 0);
	}

}

/*
 * Loads demo songs from the raw demo resource into DemoDB and turns a stored notes string back
 * into a grid. openTextFile reads the file as marker lines, each followed by a value. The scalar
 * fields hold the entry being built until the interval line completes it; the entry is then
 * inserted and logged, and the fields are reset. A version line that matches the stored preference
 * ends the read, so rows are reloaded only when the file's version changes.
 */
package com.dravoto.chinst;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DemoHandler {
	
	private Context context;
	private DemoDB db;
	private Cursor cursor;
	private int inst_kind = 0, interval = 0, version = 0;
	private String title = "", notes = "";
	
	public DemoHandler(Context ctx) {
		context = ctx;
		db = new DemoDB(context);
	}

	public void initDb() {
		openTextFile();
	}
	
	/**
	 * Returns true when the demo table holds at least one row, and closes both the cursor and the
	 * database afterwards.
	 */
	public boolean isNoData() {
		cursor = db.select();
		boolean hasRows = (cursor.getCount() > 0);
		cursor.close();
		db.close();
		
		return hasRows;
	}

	private void openTextFile() {
    	InputStream in = context.getResources().openRawResource(R.raw.demo);
    	BufferedReader br = new BufferedReader(new InputStreamReader(in));
    	
		try {
			while(true) {
    			String line = br.readLine();
    	    	
		        if( line == null) {
		        	break;
		        }
		        
		        // A version line should come first. On a new version isSameVersion wipes the
		        // table, which would also remove any entries inserted earlier in the same pass.
		        if(line.equals(Constant.demo_version) ) {
		        	version = Integer.parseInt( br.readLine() );
		        	if(isSameVersion(version)) {
		        		break;
		        	}
		        } else if(line.equals(Constant.demo_title) ) {
		        	title = br.readLine();
		        } else if(line.equals(Constant.demo_inst_kind) ) {
		        	inst_kind = Integer.parseInt( br.readLine() );
		        } else if(line.equals(Constant.demo_notes) ) {
		        	StringBuilder sb = new StringBuilder();
		        	
		        	while( !( (line = br.readLine()).equals(Constant.demo_interval) ) ) {
	    				sb.append(line + "-");
		        	}
		        	
		        	notes = sb.toString();
		        	interval = Integer.parseInt( br.readLine() );
		        	
		        	addToDb(title, inst_kind, notes, interval);
		        	dumpLog();
		        	clearValue();
		        }
    		}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void addToDb(String title, int inst_kind, String notes, int interval) {
		db.insert(title, inst_kind, notes, interval);
		db.close();	
	}
	
	private void clearValue() {
		inst_kind = 0;
		interval = 0;
		version = 0;
		title = "";
		notes = "";
	}
	
    private void dumpLog() {
    	Log.i("Robin", "title:" + title + " inst_kind:" + inst_kind + " interval:" + interval + " version:" + version + "\nnotes:" + notes);
    }

	/**
	 * On a mismatch it saves the new version and clears the table, then returns false, so parsing
	 * goes on and reinserts every entry. A missing preference reads as 0.
	 */
	private boolean isSameVersion(int version) {
		boolean sameVersion = false;
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor = pref.edit();
    	
    	if( pref.getInt(Constant.PREF_DEMO_VERSION, 0) != version) {
    		editor.putInt(Constant.PREF_DEMO_VERSION, version);
    		editor.commit();
    		
    		db.deleteAll();
    		db.close();
    	} else {
    		sameVersion = true;
    	}
	
    	return sameVersion;
	}
	
	/**
	 * Rows come from splitting on dashes and cells from splitting on commas, with the width taken
	 * from the first row. For 1,2-3,4- split drops the trailing empty piece, giving a 2 by 2
	 * array. A row shorter than the first leaves nulls at its end.
	 */
	public String[][] getDemoArray(String notes) {
		String[] row, col;

		row = notes.split("-");
		col = row[0].split(",");
		
		String[][] arr = new String[row.length][col.length];
		
		for(int i = 0; i < row.length; i++) {
			col = row[i].split(",");
			
			for(int j = 0; j < col.length; j++) {
				arr[i][j] = col[j];
			}
		}
		
		return arr;
	}
}

/*
 * Turns a recording stored as dash-separated strings into typed lists of time, row, column and
 * pressed state, with one entry per event at the same index. A caller builds it with the four
 * strings, calls one of the parse methods, then reads the results through the getters. The getters
 * return the internal lists themselves, so a later parse changes what earlier callers hold.
 */
package com.dravoto.chinst;

import java.util.ArrayList;

public class HandleRecordingDB {

	private String time;
	private String row;
	private String col;
	private String is_pressed;
	
	private ArrayList<Long> list_record_time;
	private ArrayList<Integer> list_record_row;
	private ArrayList<Integer> list_record_col;
	private ArrayList<Boolean> list_is_pressed;
	
	public HandleRecordingDB(String time, String row, String col, String is_pressed) {
		this.time = time;
		this.row = row;
		this.col = col;
		this.is_pressed = is_pressed;
		
		list_record_time = new ArrayList<Long>();
		list_record_row = new ArrayList<Integer>();
		list_record_col = new ArrayList<Integer>();
		list_is_pressed = new ArrayList<Boolean>();
	}
	
	/**
	 * Example: time "100-250", row "3-4", col "1-2" and is_pressed "1-0" give [100, 250], [3, 4],
	 * [1, 2] and [true, false]. The loop counts the time parts, so every other string needs at
	 * least as many parts.
	 */
	public void parseStringToList() {
		
		clearAllList();
		
		String[] temp_time = time.split("-");
		String[] temp_row = row.split("-");
		String[] temp_col = col.split("-");
		String[] temp_is_pressed = is_pressed.split("-");
		
		for (int i = 0; i < temp_time.length; i++) {
			list_record_time.add(Long.parseLong(temp_time[i]));
			list_record_row.add(Integer.parseInt(temp_row[i]));
			list_record_col.add(Integer.parseInt(temp_col[i]));
			list_is_pressed.add(convertStringToBoolean(temp_is_pressed[i]));
		}
	}
	
	/**
	 * Works like parseStringToList but never reads col, so getRecordCol returns an empty list
	 * afterwards.
	 */
	public void parseStringToListId() {
		
		clearAllList();
		
		String[] temp_time = time.split("-");
		String[] temp_row = row.split("-");
		String[] temp_is_pressed = is_pressed.split("-");
		
		for (int i = 0; i < temp_time.length; i++) {
			list_record_time.add(Long.parseLong(temp_time[i]));
			list_record_row.add(Integer.parseInt(temp_row[i]));
			list_is_pressed.add(convertStringToBoolean(temp_is_pressed[i]));
		}
	}
	
	private void clearAllList() {
		list_record_time.clear();
		list_record_row.clear();
		list_record_col.clear();
		list_is_pressed.clear();
	}
	
	@SuppressWarnings("null")
	private Boolean convertStringToBoolean(String input) {
		return	input.equals("0")? Boolean.FALSE : (
				input.equals("1")? Boolean.TRUE : null);
	}
	
	public ArrayList<Long> getRecordTime() {
		return list_record_time;
	}
	
	public ArrayList<Integer> getRecordRow() {
		return list_record_row;
	}
	
	public ArrayList<Integer> getRecordCol() {
		return list_record_col;
	}
	
	public ArrayList<Boolean> getIsPressed() {
		return list_is_pressed;
	}
	
}

/*
 * Stores recordings in one SQLite table, one row per saved recording with its title, time, row,
 * column and press strings, creation timestamp, instrument kind and username. Rows are added with
 * insert, then found, renamed or removed by matching their created_time text. A schema version
 * change and deleteAll both drop the table and recreate it empty.
 */
package com.dravoto.chinst;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecordingDB extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "recording_db";
	private static final String TABLE_NAME = "recording";
	/**
	 * Raising this makes onUpgrade run on existing installs, which wipes every stored recording.
	 */
	private static final int DATABASE_VERSION = 4;

	public static final String FIELD_id = "_id";
	public static final String FIELD_TITLE = "title";
	public static final String FIELD_TIME = "time";
	public static final String FIELD_ROW = "row";
	public static final String FIELD_COL = "col";
	public static final String FIELD_IS_PRESSED = "is_pressed";
	public static final String FIELD_CREATED_TIME = "created_time";
	public static final String FIELD_INST_KIND = "inst_kind";
	public static final String FIELD_USERNAME = "username";

	public RecordingDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE "+TABLE_NAME+" ( "
				+ FIELD_id + " INTEGER primary key autoincrement, "
				+ FIELD_TITLE + " TEXT, "
				+ FIELD_TIME + " TEXT, " 
				+ FIELD_ROW + " TEXT, " 
				+ FIELD_COL + " TEXT, " 
				+ FIELD_IS_PRESSED + " TEXT, "
				+ FIELD_CREATED_TIME + " TEXT, "
				+ FIELD_INST_KIND + " INTEGER, "
				+ FIELD_USERNAME + " text "
				+ " )";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
		String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(sql);
		onCreate(db);
	}

	public Cursor select() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Returns all columns of all rows in no set order; the caller must close the cursor.
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
		return cursor;
	}

	public long insert(String title, String time, String row, String col,
			String is_pressed, long created_time, int inst_kind, String username) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(FIELD_TITLE, title);
		cv.put(FIELD_TIME, time);
		cv.put(FIELD_ROW, row);
		cv.put(FIELD_COL, col);
		cv.put(FIELD_IS_PRESSED, is_pressed);
		// The long lands in a TEXT column, so SQLite keeps its decimal text: 12345 is stored as
		// "12345", the form delete and update compare against.
		cv.put(FIELD_CREATED_TIME, created_time);
		cv.put(FIELD_INST_KIND, inst_kind);
		cv.put(FIELD_USERNAME, username);
		// Gives the new row id, or -1 if the insert failed.
		long r = db.insert(TABLE_NAME, null, cv);
		return r;
	}

	public void delete(String created_time) {
		SQLiteDatabase db = this.getWritableDatabase();
		String where = FIELD_CREATED_TIME + " = ?";
		String[] whereValue = { created_time };
		// Every row with that created_time is removed; if none match, nothing changes.
		db.delete(TABLE_NAME, where, whereValue);
	}

	// Removes all recordings by dropping and recreating the table
	public void deleteAll() {
		SQLiteDatabase db = this.getWritableDatabase();
		onUpgrade(db, DATABASE_VERSION, DATABASE_VERSION);
	}
	
	public void update(String created_time, String new_title) {
		SQLiteDatabase db = this.getWritableDatabase();
		String where = FIELD_CREATED_TIME + " = ?";
		String[] whereValue = { created_time };
		ContentValues cv = new ContentValues();
		cv.put(FIELD_TITLE, new_title);
		// Renames every row sharing that created_time.
		db.update(TABLE_NAME, cv, where, whereValue);
	}
}

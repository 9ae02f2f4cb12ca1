/*
 * Wraps a SQLite database named demo_db with one demo table. Each row holds a title, instrument
 * kind, notes text and interval. Helpers query every row, insert a row, and update or delete rows
 * by title. A version bump, like deleteAll, drops and recreates the table, so stored rows are
 * lost, not migrated.
 */
package com.dravoto.chinst;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DemoDB extends SQLiteOpenHelper{
	private static final String TABLE_NAME = "demo";
	public static final String FIELD_id = "_id";
	public static final String FIELD_TITLE = "title";
	public static final String FIELD_INST_KIND = "inst_kind";
	public static final String FIELD_NOTES = "notes";
	public static final String FIELD_INTERVAL = "interval";
	
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "demo_db";

	public DemoDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every non-key column is TEXT, so the int kind and interval written by insert and update
		// are stored with text affinity.
		String sql = "CREATE TABLE " + TABLE_NAME + " ( "
					+FIELD_id    
					+" INTEGER primary key autoincrement, "
					+FIELD_TITLE     
					+" TEXT, "
					+FIELD_INST_KIND
					+" TEXT, "
					+FIELD_NOTES 
					+" TEXT, "
					+FIELD_INTERVAL 
					+" TEXT "
					+" )";
		
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(sql);
		this.onCreate(db);
	}
	
	/**
	 * Returns every row and column; the caller owns the cursor and must close it.
	 */
	public Cursor select() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
		
		return cursor;
	}
	
	public long insert(String title, int inst_kind, String notes, int interval) {
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put(FIELD_TITLE, title);
		cv.put(FIELD_INST_KIND, inst_kind);
		cv.put(FIELD_NOTES, notes);
		cv.put(FIELD_INTERVAL, interval);
		
		// SQLiteDatabase.insert returns the new row id, or -1 on failure.
		long rowId = db.insert(TABLE_NAME, null, cv);
		
		return rowId;
	}
	
	/**
	 * Matches by exact title, so every row that shares the title is removed.
	 */
	public void delete(String title) {
		SQLiteDatabase db = getWritableDatabase();
		
		String where = FIELD_TITLE + " = ?";
		String[] whereValue = {title};
		
		db.delete(TABLE_NAME, where, whereValue);
	}

	public void deleteAll() {
		SQLiteDatabase db = getWritableDatabase();
		
		// Reuses the upgrade path, dropping and recreating the table while the version stays the
		// same.
		this.onUpgrade(db, DATABASE_VERSION, DATABASE_VERSION);
	}
	
	/**
	 * The title is both the match key and a written value, so this method cannot rename a row.
	 * Every row with that title is overwritten.
	 */
	public void update(String title, int inst_kind, String notes, int interval) {
		SQLiteDatabase db = getWritableDatabase();
		
		String where = FIELD_TITLE + " = ?";
		String[] whereValue = {title};
		
		ContentValues cv = new ContentValues();
		cv.put(FIELD_TITLE, title);
		cv.put(FIELD_INST_KIND, inst_kind);
		cv.put(FIELD_NOTES, notes);
		cv.put(FIELD_INTERVAL, interval);
		
		db.update(TABLE_NAME, cv, where, whereValue);
	}
}

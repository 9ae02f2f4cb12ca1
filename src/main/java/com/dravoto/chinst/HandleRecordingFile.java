/*
 * Exports one RecordingDB row to a text file in Constant.chinese_band_directory and imports such a
 * file back into the database. Export looks the row up by cursor position twice: once for the
 * creation time that names the file, and once for all its fields. The file is a header line
 * followed by pairs of lines, a key and then its value. Import reads those pairs back, ignores
 * files whose first line lacks the header, and adds the row unless one with the same created_time
 * already exists, reporting the result in a Toast.
 */
package com.dravoto.chinst;

import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HandleRecordingFile {
	
	private Context context;
	private RecordingDB recordingDb;
	private Cursor cursor;
	/**
	 * Set by saveFileToSd and read through getTempFile; it is null until the first export.
	 */
	private File tempFile;
	
	public HandleRecordingFile(Context c) {
		context = c;
		recordingDb = new RecordingDB(context);
		
		checkDirectory();
	}
	
	/**
	 * Errors are printed and swallowed, so the caller gets no signal. tempFile is assigned before
	 * the write, so it names the file even when the write failed.
	 */
	public void saveFileToSd(int position) {
		try {
			tempFile = new File(Constant.chinese_band_directory,
					"chinese_band_" + getCreatedTime(position) + ".txt");
			FileOutputStream fos = new FileOutputStream(tempFile);
			try {
				fos.write(getDataFromDb(position));
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private String getCreatedTime(int position) {
		cursor = recordingDb.select();
		cursor.moveToPosition(position);
		// Column 6 holds the creation time in milliseconds, which Date takes directly; the pattern
		// uses underscores so the result fits in a file name.
		Long created_time = cursor.getLong(6);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		
		cursor.close();
		recordingDb.close();
		
		return sdf.format(new Date(created_time));
	}
	
	private byte[] getDataFromDb(int position) {
		String row, col;
		String title,
				time,
				is_pressed,
				created_time,
				inst_kind,
				username;
		boolean has_col;
		
		cursor = recordingDb.select();
		cursor.moveToPosition(position);
		title = cursor.getString(1);
		time = cursor.getString(2);
		row = cursor.getString(3);
		col = cursor.getString(4);
		// An empty col string means the recording has no column data; the col pair is then left
		// out of the file, and import keeps col as "".
		has_col = !col.equals("");
		is_pressed = cursor.getString(5);
		created_time = cursor.getString(6);
		inst_kind = cursor.getString(7);
		username = cursor.getString(8);
		
		cursor.close();
		recordingDb.close();
		
		StringBuilder sb = new StringBuilder();
		sb.append("chineseband\n");
		sb.append("title\n" + title + "\n");
		sb.append("time\n" + time + "\n");
		sb.append("row\n" + row + "\n");
		if (has_col)
			sb.append("col\n" + col + "\n");
		sb.append("is_pressed\n" + is_pressed + "\n");
		sb.append("created_time\n" + created_time + "\n");
		sb.append("inst_kind\n" + inst_kind + "\n");
		sb.append("username\n" + username + "\n");
		
		// getBytes uses the platform default charset, and the InputStreamReader used on import
		// reads with the default too.
		return sb.toString().getBytes();
	}
	
	public File getTempFile() {
		return tempFile;
	}
	
	public void deleteAllFile() {
		File directory = new File(Constant.chinese_band_directory);
		File[] files = directory.listFiles();
		for (File f : files) {
			f.delete();
		}
	}
	
	private void checkDirectory() {
		File directory = new File(Constant.chinese_band_directory);
		if (!directory.exists())
			directory.mkdir();
	}
	
	public void getTextFromFile(String filePath) {
		String title = "",
				time = "",
				row = "",
				col = "",
				is_pressed = "",
				created_time = "",
				inst_kind = "",
				username = "";
		String readString;
		
		try {
			FileInputStream fis = new FileInputStream(filePath);
			InputStreamReader in = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(in);
			
			// The first line must contain "chineseband"; if it does not, or the file is empty,
			// nothing is imported and no Toast appears.
			readString = br.readLine();
			if (readString == null || !readString.contains("chineseband")) {
				br.close();
				return;
			}
			
			// Each known key line is treated as a label and the next line as its value; other
			// lines are skipped, and a missing key leaves its field as "".
			while ((readString = br.readLine()) != null) {
				if (readString.equals("title")) {
					title = br.readLine();
				} else if (readString.equals("time")) {
					time = br.readLine();
				} else if (readString.equals("row")) {
					row = br.readLine();
				} else if (readString.equals("col")) {
					col = br.readLine();
				} else if (readString.equals("is_pressed")) {
					is_pressed = br.readLine();
				} else if (readString.equals("created_time")) {
					created_time = br.readLine();
				} else if (readString.equals("inst_kind")) {
					inst_kind = br.readLine();
				} else if (readString.equals("username")) {
					username = br.readLine();
				}
			}
			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		// created_time and inst_kind must be numeric text, because addToDb parses them before
		// inserting.
		if (addToDb(title, time, row, col, is_pressed, created_time, inst_kind, username)) {
			Toast toast = Toast.makeText(context, context.getString(R.string.import_successfully), Toast.LENGTH_SHORT);
			toast.show();
		} else {
			Toast toast = Toast.makeText(context, context.getString(R.string.duplicate_data), Toast.LENGTH_LONG);
			toast.show();
		}
		
	}
	
	/**
	 * Uses created_time as the identity of a recording: a match in column 6 rejects the import as
	 * a duplicate and returns false.
	 */
	private boolean addToDb(String title, String time, String row, String col,
			String is_pressed, String created_time, String inst_kind,
			String username) {
		RecordingDB db = new RecordingDB(context);
		Cursor cursor = db.select();
		if (cursor.getCount() > 0) {
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				if (created_time.equals(cursor.getString(6))) {
					cursor.close();
					db.close();
					return false;
				}
			}
		}
		cursor.close();
		
		db.insert(title,
				time,
				row,
				col,
				is_pressed,
				Long.parseLong(created_time),
				Integer.parseInt(inst_kind),
				username);
		db.close();
		
		return true;
	}
	
}

package com.dravoto.chinst;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * File picker: opens in Constant.chinese_band_directory, opens a tapped folder and returns a
 * tapped file's absolute path under RESULT_PATH with RESULT_OK.
 */
public class FileDialog extends ListActivity {
	
	public static final String RESULT_PATH = "RESULT_PATH";
	private static final String ITEM_KEY = "key";
	private static final String ITEM_IMAGE = "image";
	
	private TextView myPath;
	/**
	 * The full path of each row, parallel to the list's rows.
	 */
	private ArrayList<String> path;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog_main);
		
		myPath = (TextView) findViewById(R.id.path);
		getDir(Constant.chinese_band_directory);
	}
	
	private void getDir(String dirPath) {
		File f = new File(dirPath);
		File[] files = f.listFiles();
		// listFiles gives null for a folder that cannot be read, and the current one stays.
		if (files == null) {
			Toast.makeText(this, getString(R.string.cant_read_folder), Toast.LENGTH_SHORT).show();
			return;
		}
		Arrays.sort(files);
		
		myPath.setText(getString(R.string.location) + ": " + f.getAbsolutePath());
		path = new ArrayList<String>();
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		
		if (f.getParent() != null) {
			addItem(items, f.getParent(), "../", R.drawable.folder);
		}
		for (File file : files) {
			if (file.isDirectory()) {
				addItem(items, file.getPath(), file.getName() + "/", R.drawable.folder);
			}
		}
		for (File file : files) {
			if (!file.isDirectory()) {
				addItem(items, file.getPath(), file.getName(), R.drawable.file);
			}
		}
		
		setListAdapter(new SimpleAdapter(this, items, R.layout.file_dialog_row,
				new String[] { ITEM_KEY, ITEM_IMAGE }, new int[] { R.id.fdrowtext, R.id.fdrowimage }));
	}
	
	private void addItem(ArrayList<HashMap<String, Object>> items, String filePath, String name, int imageId) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_KEY, name);
		item.put(ITEM_IMAGE, imageId);
		items.add(item);
		path.add(filePath);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = new File(path.get(position));
		if (file.isDirectory()) {
			getDir(file.getPath());
		} else {
			setResult(RESULT_OK, getIntent().putExtra(RESULT_PATH, file.getAbsolutePath()));
			finish();
		}
	}
}

/*
 * Shows the saved demos from DemoDB as a plain list and returns the one the user taps to the
 * calling activity. onCreate builds the ListView, the adapter and four parallel lists in
 * findViews. dumpToList then copies each cursor row into those lists, so index i in every list
 * describes the same demo and matches list position i. Tapping a row packs that index's title,
 * kind, notes and interval into a result Intent with RESULT_CODE_SELECT_DEMO and finishes.
 */
package com.dravoto.chinst;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class DemoListActivity extends Activity implements
		AdapterView.OnItemClickListener {
	
	private DemoDB db;
	private Cursor cursor;
	private MyAdapter adapter;
	private ListView listview;
	
	/**
	 * The four lists are parallel: each holds one query column in cursor order, and both the
	 * adapter and the click handler index them by list position.
	 */
	private ArrayList<String> list_title;
	private ArrayList<Integer> list_inst_kind;
	private ArrayList<String> list_notes;
	private ArrayList<Integer> list_interval;
	
	private Utils utils;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(getString(R.string.demo_list));
		
		findViews();
		setListeners();
		
		// Must come after findViews, which creates the lists and the adapter that dumpToList
		// fills.
		dumpToList();
	}
	
	private void findViews() {
		listview = new ListView(this);
		setContentView(listview);
		
		db = new DemoDB(this);
		
		adapter = new MyAdapter(this);
		
		utils = new Utils(this);
		
		list_title = new ArrayList<String>();
		list_inst_kind = new ArrayList<Integer>();
		list_notes = new ArrayList<String>();
		list_interval = new ArrayList<Integer>();
		
		listview.setAdapter(adapter);
	}
	
	private void setListeners() {
		listview.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		
		bundle.putString(Constant.demo_title, list_title.get(position));
		bundle.putInt(Constant.demo_inst_kind, list_inst_kind.get(position));
		bundle.putString(Constant.demo_notes, list_notes.get(position));
		bundle.putInt(Constant.demo_interval, list_interval.get(position));
		
		intent.putExtras(bundle);
		
		// The caller gets the values under the Constant.demo_* keys, and the result code tells it
		// that this screen answered.
		setResult(Constant.RESULT_CODE_SELECT_DEMO, intent);
		
		finish();
	}
	
	private void dumpToList() {
		clearList();
		
		// Column 0 is not read; as the adds below show, columns 1 to 4 are title, kind, notes and
		// interval.
		cursor = db.select();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			list_title.add(cursor.getString(1));
			list_inst_kind.add(cursor.getInt(2));
			list_notes.add(cursor.getString(3));
			list_interval.add(cursor.getInt(4));
		}
		// Redraws the ListView from the lists, which are already filled; the cursor and database
		// are closed after this because nothing reads them again.
		adapter.notifyDataSetChanged();
		cursor.close();
		db.close();
	}
	
	private void clearList() {
		list_title.clear();
		list_inst_kind.clear();
	}
	
	class MyAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		
		public MyAdapter(Context c) {
			inflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return list_title.size();
		}

		@Override
		public Object getItem(int position) {
			return list_title.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row when one is offered: the ViewHolder stored as its tag saves the
		 * two findViewById lookups, and only the texts are rewritten.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.demolist_layout, null);
				holder = new ViewHolder();
				holder.view_title = (TextView) convertView.findViewById(R.id.view_title);
				holder.view_kind = (TextView) convertView.findViewById(R.id.view_kind);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.view_title.setText(list_title.get(position));
			// The stored kind is an integer, and utils.getInstKind gives the text that is shown
			// for it.
			holder.view_kind.setText(utils.getInstKind(list_inst_kind.get(position)));
			
			return convertView;
		}
		
		class ViewHolder {
			TextView view_title;
			TextView view_kind;
		}
	}

}

/*
 * Shows instrument names in an expandable list of three groups. Tapping a child puts an
 * InstrumentInfoDetailFragment for it into R.id.fragment_detail and highlights that row. Child
 * rows are built once in initChildItems and stored in arrays indexed by a flat id: the child's
 * offset across all groups, computed by getChildItemId. The adapter hands out these same views, so
 * highlights set on them persist. Groups are expanded on the first onStart after the view is
 * created, tracked by isOnCreate, which onPause clears.
 */
package com.dravoto.chinst;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

public class InstrumentInfoListFragment extends Fragment implements ExpandableListView.OnChildClickListener {
	
	private ExpandableListView expandableList;
	private MyExpandableAdapter adapter;
	
	/**
	 * True from view creation until the next onPause, so groups are expanded once and later
	 * resumes keep the user's expanded or collapsed state.
	 */
	private boolean isOnCreate = false;
	
	private String[] instrument_group;
	/**
	 * Group 0 has a single child, the pentatonic scale; groups 1 and 2 come from the
	 * plucked-string and percussion arrays.
	 */
	private String[][] instrument_child;
	
	private LinearLayout[] child_items_linearlayout;
	private ImageView[] child_items_imageview;
	private TextView[] child_items_textview;
	
	private float scaledDensity;
	
	/**
	 * Indexed by flat child id, so it needs one icon for every child of every group, in group
	 * order and then child order.
	 */
	private int[] instrument_icons = {
			R.drawable.pentatonic_small,
			R.drawable.guzheng_small,
			R.drawable.ban_small,
			R.drawable.chao_small,
			R.drawable.bangzi_small,
			R.drawable.luo_small,
			R.drawable.tanggu_small,
			R.drawable.xiangzhan_small,
			R.drawable.xiaogu_small,
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.instrument_info_list, container);
		
		findViews(view);
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		setListeners();
		expandAllGroups();
	}
	
	private void findViews(View view) {
		isOnCreate = true;
		
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// scaledDensity converts between pixels and sp; initChildItems and getGroupView divide
		// dimensions by it and multiply by it again.
		scaledDensity = dm.scaledDensity;
		
		instrument_group = getResources().getStringArray(R.array.instrument_info_group);
		instrument_child = new String[][] {
				{ getString(R.string.pentatonic_scale) },
				getResources().getStringArray(R.array.instrument_plucked_string),
				getResources().getStringArray(R.array.instrument_percussion),
		};
		
		initChildItems();
		
		expandableList = (ExpandableListView) view.findViewById(R.id.expandableListView1);
		adapter = new MyExpandableAdapter(getActivity());
		expandableList.setAdapter(adapter);
	}
	
	private void setListeners() {
		expandableList.setOnChildClickListener(this);
	}
	
	private void expandAllGroups() {
		if (isOnCreate) {
			int expandablelist_count = expandableList.getCount();
			for (int i = 0; i < expandablelist_count; i++)  {
				expandableList.expandGroup(i);
			}
		}
	}
	
	private void initChildItems() {
		int counter = 0;
		// The dimension is in pixels, and dividing by scaledDensity gives an sp size that
		// setTextSize turns back into the same pixels. For 32 px at scaledDensity 2, textSize is
		// 16 sp, the icon height below is 48 px and the row's left padding is 32 px.
		float textSize = getResources().getDimension(R.dimen.instrument_info_child) / scaledDensity;
		
		for (int i = 0; i < instrument_child.length; i++) {
			counter += instrument_child[i].length;
		}
		child_items_linearlayout = new LinearLayout[counter];
		child_items_imageview = new ImageView[counter];
		child_items_textview = new TextView[counter];
		
		LayoutParams imageview_params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, (int) (scaledDensity * textSize * 1.5));
		imageview_params.gravity = Gravity.CENTER_VERTICAL;
		
		for (int i = 0; i < instrument_child.length; i++) {
			for (int j = 0; j < instrument_child[i].length; j++) {
				// The arrays are sized to the total child count, so each flat id from
				// getChildItemId falls in range.
				int id = getChildItemId(i, j);
				child_items_linearlayout[id] = new LinearLayout(getActivity());
				child_items_imageview[id] = new ImageView(getActivity());
				child_items_textview[id] = new TextView(getActivity());
				
				child_items_linearlayout[id].setPadding(((int) (scaledDensity * textSize)), 5, 0, 5);
				child_items_imageview[id].setImageResource(instrument_icons[id]);
				child_items_imageview[id].setLayoutParams(imageview_params);
				child_items_imageview[id].setPadding(0, 0, 5, 0);
				child_items_textview[id].setText(instrument_child[i][j]);
				child_items_textview[id].setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
				child_items_textview[id].setTextColor(getResources().getColor(R.color.dark_brown));
				
				child_items_linearlayout[id].addView(child_items_imageview[id]);
				child_items_linearlayout[id].addView(child_items_textview[id]);
			}
		}
		
	}
	
	/**
	 * Adds the sizes of all earlier groups to the child index. If group 0 has 1 child and group 1
	 * has 4, child 2 of group 2 gets 1 + 4 + 2 = 7.
	 */
	private int getChildItemId(int group, int child) {
		int result = 0;
		for (int i = 0; i < group; i++) {
			result += instrument_child[i].length;
		}
		result += child;
		return result;
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		
		Bundle bundle = new Bundle();
		bundle.putString(Constant.INSTRUMENT_INFO_TITLE, instrument_child[groupPosition][childPosition]);
		bundle.putInt(Constant.INSTRUMENT_INFO_GROUP_POSITION, groupPosition);
		bundle.putInt(Constant.INSTRUMENT_INFO_CHILD_POSITION, childPosition);
		
		InstrumentInfoDetailFragment fragment_detail = new InstrumentInfoDetailFragment();
		fragment_detail.setArguments(bundle);
		
		// Replaces whatever detail fragment was shown; its arguments carry the title and the two
		// indexes that the detail fragment uses to pick its text.
		getFragmentManager().beginTransaction()
							.replace(R.id.fragment_detail, fragment_detail)
							.commit();
		setItemSelected(groupPosition, childPosition, true);
		
		// Returning false leaves the click unconsumed, so the list's default handling still runs.
		return false;
	}
	
	private void clearAllSelectedItems() {
		for (int i = 0; i < instrument_child.length; i++) {
			for (int j = 0; j < instrument_child[i].length; j++) {
				child_items_linearlayout[getChildItemId(i, j)]
						.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}
		}
	}
	
	private void setItemSelected(int groupPosition, int childPosition, boolean isSelected) {
		setItemSelected(getChildItemId(groupPosition, childPosition), isSelected);
	}
	
	/**
	 * Clears every row first, so at most one row is highlighted; with isSelected false the row
	 * just stays transparent.
	 */
	private void setItemSelected(int id, boolean isSelected) {
		clearAllSelectedItems();
		if (isSelected) {
			child_items_linearlayout[id]
					.setBackgroundColor(getResources().getColor(R.color.mango_yellow));
		} else {
			child_items_linearlayout[id]
					.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		isOnCreate = false;
	}
	
	private class MyExpandableAdapter extends BaseExpandableListAdapter {
		
		private Context context;
		
		public MyExpandableAdapter(Context c) {
			context = c;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return instrument_child[groupPosition][childPosition];
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Ignores convertView and returns the prebuilt row for this child, so each child
			// always shows the same view object with its current highlight.
			return child_items_linearlayout[getChildItemId(groupPosition, childPosition)];
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return instrument_child[groupPosition].length;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return instrument_group[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return instrument_group.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			float textSize = context.getResources().getDimension(R.dimen.instrument_info_group) / scaledDensity;
			TextView text = new TextView(context);
			text.setTextColor(context.getResources().getColor(R.color.black));
			text.setText(instrument_group[groupPosition]);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			// A new TextView is built on every call; its left padding is 1.75 times the group text
			// dimension in pixels.
			text.setPadding(((int) (scaledDensity * textSize * 1.75)), 5, 0, 5);
			text.setTypeface(Typeface.DEFAULT_BOLD);
			return text;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
	}
	
}

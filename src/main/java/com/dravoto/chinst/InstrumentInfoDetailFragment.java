/*
 * Shows the text for one instrument, chosen by the group and child indexes in its arguments. When
 * that text contains a video link, the link is cut off the shown text and a video icon appears
 * that opens it.
 */
package com.dravoto.chinst;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class InstrumentInfoDetailFragment extends Fragment implements View.OnClickListener {
	
	private TextView view_content;
	private ImageView image_video;
	
	private String video_link;
	private boolean isVideoLinkExist = false;
	
	private final static String youtube_prefix = "http://www.youtube.com";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.instrument_info_detail, container, false);
		
		findViews(view);
		getBundle();
		
		return view;
	}
	
	private void findViews(View view) {
		view_content = (TextView) view.findViewById(R.id.view_content);
		image_video = (ImageView) view.findViewById(R.id.image_video);
	}
	
	private void getBundle() {
		// null means no arguments were set and nothing is shown.
		Bundle bundle = getArguments();
		if (bundle != null) {
			int group_position = bundle.getInt(Constant.INSTRUMENT_INFO_GROUP_POSITION);
			int child_position = bundle.getInt(Constant.INSTRUMENT_INFO_CHILD_POSITION);
			addInstrumentDetail(group_position, child_position);
		}
	}
	
	private void addInstrumentDetail(int group_position, int child_position) {
		String[][] instrument_detail = {
				getResources().getStringArray(R.array.instrument_chinese_traditional_instrument_detail),
				getResources().getStringArray(R.array.instrument_plucked_string_detail),
				getResources().getStringArray(R.array.instrument_percussion_detail),
		};
		// group_position picks one of the three arrays, in this order, and child_position picks
		// the entry, so both must match the list that sent them.
		String content = instrument_detail[group_position][child_position];
		if (content.contains(youtube_prefix)) {
			// The link runs from the last occurrence of youtube_prefix to the end of the text, and
			// only the text before the link is shown.
			video_link = content.substring(content.lastIndexOf(youtube_prefix), content.length());
			content = content.substring(0, content.indexOf(video_link));
			
			// Only this branch shows the icon and attaches the listener, so without a link the
			// icon is never clickable.
			isVideoLinkExist = true;
			image_video.setVisibility(View.VISIBLE);
			image_video.setOnClickListener(this);
		}
		view_content.setText(content);
	}

	@Override
	public void onClick(View v) {
		if (v == image_video) {
			if (isVideoLinkExist) {
				// FLAG_ACTIVITY_NEW_TASK starts whatever handles the link in its own task.
				getActivity().startActivity(
				new Intent(Intent.ACTION_VIEW,
						Uri.parse(video_link))
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
	}
	
}

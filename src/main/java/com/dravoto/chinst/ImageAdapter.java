package com.dravoto.chinst;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * Adapter of the main menu's Gallery: one image view per icon of mImageIds, each sized width ×
 * height.
 */
public class ImageAdapter extends BaseAdapter {
	
	private Context context;
	private Integer[] mImageIds = {};
	private int width;
	private int height;
	
	public ImageAdapter(Context c) {
		context = c;
	}
	
	public void setmImageIds(Integer[] mImageIds) {
		this.mImageIds = mImageIds;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	public int getCount() {
		return mImageIds.length;
	}

	@Override
	public Object getItem(int position) {
		return mImageIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = new ImageView(context);
		imageView.setImageResource(mImageIds[position]);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(new Gallery.LayoutParams(width, height));
		return imageView;
	}
}

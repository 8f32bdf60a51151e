/*
 * Backs a grid with a list of bitmaps and, while loading is shown, one extra trailing row holding
 * a spinner. The adapter owns its bitmaps: clear recycles every one, so callers must not keep
 * using a bitmap after handing it over. addImage does not notify; the caller refreshes the view.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melmetro.android.game.yopuzzleFootball.R;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {
	/**
	 * Pairs a bitmap with the position its source reported for it.
	 */
	public final class ImageItem{
		public Bitmap bitmap;
		public int id;//index
		
		ImageItem(Bitmap bm, int index){
			this.bitmap = bm;
			this.id = index;
		}
	}
	
	
	/**
	 * A single ProgressBar instance is reused as the loading row.
	 */
	private ProgressBar loadingView; 
	private boolean showLoading;
	
	private LayoutInflater inflater;
	private ArrayList<ImageItem> items;
	private Context context;
	public ImageAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = new ArrayList<ImageItem>();
		this.context = context;
		loadingView = new ProgressBar(this.context);
		loadingView.setIndeterminate(true);
		showLoading = false;
	}

	public void addImage(Bitmap bitmap, int id) {
		items.add(new ImageItem(bitmap, id));
		
	}

	/**
	 * Entries are nulled after recycling so no later getView can bind a recycled bitmap.
	 */
	public void clear() {
		for (ImageItem im : items){
			if (im.bitmap != null) {
				im.bitmap.recycle();
			} 
			im.bitmap = null;
		}
		
		items.clear();
		notifyDataSetChanged();
	}

	public void setShowLoading(boolean showLoading) {
		
		this.showLoading = showLoading;
		notifyDataSetChanged();
	}

	
	@Override
	public int getCount() {
		int count = items.size();
		// With 5 items and loading shown, the count is 6, and position 5 is the spinner.
		count += this.showLoading ? 1 : 0;
		return count;
	}

	@Override
	public Object getItem(int position) {
		// The loading row returns null, which click handling uses to ignore taps on it.
		if(position >= items.size()){
			return null;
		}
		
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// For the loading row, the result is the last list index, not an ImageItem id. With 5
		// items it returns 4.
		if(position >= items.size()){
			return items.size() - 1;
		}
		return items.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (this.showLoading && position >= items.size()) {
			return this.loadingView;
		}
		
		ImageView viewImage = null;
		// A recycled convertView may be the ProgressBar from the loading row, so only an ImageView
		// is reused.
		if (convertView == null || (convertView instanceof ImageView) == false) {
			viewImage = (ImageView) inflater.inflate(R.layout.image_searcher_item, null, false);
		} else {	
			viewImage = (ImageView) convertView;
		}
		
		if (viewImage != null) {
			ImageItem t_item = items.get(position);
			viewImage.setImageBitmap(t_item.bitmap);
		}
		
		return viewImage;
	}
}

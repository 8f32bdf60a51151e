/*
 * Abstract contract for a paged image search that reports through a Listener. Besides paging, it
 * carries public selectedIndex and adapter fields that callers set, so the source object can
 * travel with a selected image.
 */
package com.melmetro.android.game.yopuzzle;

import android.widget.BaseAdapter;

public abstract class ImageSource {
	public abstract boolean hasMore();
	public abstract boolean loadPage(int pageNo);
	public abstract void search(String keyword);
	public abstract int getTotalCount();
	public abstract String getImageUrl(int position);
	
	protected int currentPage;
	/**
	 * Stays at 1 until a caller assigns a selection.
	 */
	public int selectedIndex = 1;
	public BaseAdapter adapter = null;
	protected int totalCount;
	protected int loadedCount;
	protected int lastIndex;
	protected int pageCount;
	protected Listener listener;
	
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	public abstract void reset();

	public interface Listener {
		public void onImageReady(String imageURL, String photoURL, int position);
		public void onSearchFinished(int urlCount);
		public void onProgress(int loaded, int total);
	}
}

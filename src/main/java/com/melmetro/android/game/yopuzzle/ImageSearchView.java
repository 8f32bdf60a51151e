/*
 * Drives the image search screen: the keyword box and button start a search on a
 * FlickrPhotoSource. The source's listener downloads each thumbnail, hands the bitmap to the
 * shared Handler, and the Handler adds it to the ImageAdapter on the UI thread. Scrolling to the
 * end asks for another page. Tapping a thumbnail sends the source, wrapped in an Album inside a
 * SearchRequest, as message 4. Pending adds are tagged with the adapter, so a new search or
 * release can cancel them before the adapter's bitmaps are recycled.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.melmetro.android.game.yopuzzle.util.CacheFileUtil;
import com.melmetro.android.game.yopuzzleFootball.R;

import java.io.File;

public class ImageSearchView {
	private Context context;
	
	private View rootView;
	private ImageAdapter adapter;
	private ImageSource source;
	private Handler handler;
	private EditText keywordInput;
	/**
	 * Holds the position from the latest onImageReady call. That value is what the scroll listener
	 * passes to loadMore.
	 */
	public int currentPage = 0;
	private final Bitmap brokenImage;
	private GridView grid;
	
	ImageSearchView(Context ctx, View parent, Handler handler) {
		context = ctx;
		this.handler = handler;
		rootView = parent;
		// Decoded once; each failed download gets its own copy, because the adapter recycles
		// whatever it holds.
		brokenImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.broken_img);
		
		grid = parent.findViewById(R.id.grid_thumb);
		adapter = new ImageAdapter(context);
		grid.setAdapter(adapter);
		source = new FlickrPhotoSource();
		source.setListener(listener);
		
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			public int lastTotal = 0;
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires at most once per growth of the total. At 20 items it loads and records 20;
				// further onScroll calls at 20 are ignored until the count grows or the scroll
				// state changes. It also requires source.hasMore() to return false.
				if (firstVisibleItem + visibleItemCount == totalItemCount && 
						lastTotal < totalItemCount &&
						source.hasMore() == false) {
					lastTotal = totalItemCount;
					loadMore(currentPage);
				}
				
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				lastTotal = 0;
			}
		});
		
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				ImageAdapter.ImageItem t_itemObj = (ImageAdapter.ImageItem)adapter.getItem(position);
				if(null == t_itemObj){
					return ;
				}
				
				requestImage(t_itemObj.id);
			}
			
		});
		
		Button searchButton = parent.findViewById(R.id.btn_search_image);
		searchButton.setOnClickListener(searchClickListener);
		
		keywordInput = parent.findViewById(R.id.ed_keyword);
		keywordInput.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN triggers, so one Enter press searches once. Returning true
				// consumes the key so no newline reaches the box.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					searchFromInput();
					return true;
				}
				return false;
			}
		});
	}
	
	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch(view.getId()) {
			case R.id.btn_search_image: 
				searchFromInput();
				break;
			}
		}
		
	};
	/**
	 * Queued adds are removed before clear recycles the bitmaps, so thumbnails from the old search
	 * cannot land in the new list. The spinner is shown before the search begins.
	 */
	private void startSearch(String keyword) {
		source.reset();
		handler.removeCallbacksAndMessages(adapter);
		adapter.clear();
		currentPage = 0;
		adapter.setShowLoading(true);
		source.search(keyword);
	}
	
	
	/**
	 * The spinner is shown only when the source accepts the page request.
	 */
	private void loadMore(int pageNo) {
		if (source.hasMore() == false) {
			if (source.loadPage(pageNo) == true) {
				adapter.setShowLoading(true);
			}
		}
	}
	
	private void requestImage(int idx) {
		String keywords = keywordInput.getText().toString();
		// selectedIndex and adapter are set on the shared source, which travels inside the Album.
		source.selectedIndex = idx;
		source.adapter = this.adapter;
		Album albumInfo = new Album(
				"google", keywords, source.getTotalCount(), 
				4, source);
		SearchRequest req = new SearchRequest();
		req.params = albumInfo;
		req.type = 0;
		
		Message msg = new Message();
		msg.what = 4;
		msg.obj = req;
		handler.sendMessage(msg);
	}
	
	
	private void searchFromInput() {
		String str = keywordInput.getText().toString();
		startSearch(str);
		// Hides the soft keyboard once the search has started.
		InputMethodManager imm= (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(keywordInput.getWindowToken(),0);
	}
	
	private ImageSource.Listener listener = new ImageSource.Listener() {
		@Override
		public void onImageReady(String imageURL, String photoURL, int position) {
			// Called from whatever thread the source uses. UI work goes only through postImage and
			// rootView.post.
			ImageSearchView.this.currentPage = position;
			
			// The cached thumbnail file is deleted right after decoding. A failed download shows
			// a copy of brokenImage instead, as the adapter recycles what it holds.
			File file = CacheFileUtil.downloadFile(imageURL, "net-thumb", ".jpg");
			if(null != file ){
				postImage(BitmapFactory.decodeFile(file.getAbsolutePath()), position);
				rootView.post(refreshRunnable);
				file.delete();
			}else{
				postImage(brokenImage.copy(brokenImage.getConfig(), false), position);
				rootView.post(refreshRunnable);
			}
		}

		@Override
		public void onProgress(int loaded, int total) {
		}

		@Override
		public void onSearchFinished(final int urlCount) {
			// Zero URLs in this batch, or zero in total, both show the no-more-results toast.
			final boolean noMore = urlCount == 0;
			
			rootView.post(new Runnable() {
				@Override
				public void run() {
					boolean emptyResult = 0 == source.getTotalCount();
					
					adapter.setShowLoading(false);
					
					if(emptyResult || noMore){
						Toast.makeText(context, R.string.no_more_search_result, Toast.LENGTH_SHORT).show();
					}
					
					adapter.notifyDataSetChanged();
				}
			});
		}
	};
	/**
	 * Adds on the UI thread, which alone reads and clears the adapter; startSearch drops the adds
	 * that an earlier search left queued.
	 */
	private void postImage(final Bitmap bitmap, final int position) {
		// The adapter token lets removeCallbacksAndMessages(adapter) cancel these adds. Using the
		// current uptime makes them run as soon as possible, in posting order.
		handler.postAtTime(new Runnable() {
			@Override
			public void run() {
				adapter.addImage(bitmap, position);
			}
		}, adapter, SystemClock.uptimeMillis());
	}
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			adapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Tears down in the same order as startSearch, then also recycles the placeholder bitmap.
	 */
	public void release() {
		source.reset();
		handler.removeCallbacksAndMessages(adapter);
		adapter.clear();
		if (null != brokenImage) {
			if (false == brokenImage.isRecycled()) {
				brokenImage.recycle();
			}
		}
		
	}
}

/*
 * Shows the device's photo albums in a grid, then the photos of a chosen album, and reports a
 * tapped photo to the JsBridge listener. The constructor starts an AlbumScanTask at once. Clicking
 * an album or the back entry starts a PhotoListTask or a new scan. Only one listing task is kept
 * in currentTask, and it is cancelled before the adapter is cleared. Its items reach the adapter
 * on the UI thread through addAlbumItem. Thumbnails come from the shared ImageCache or from
 * per-view ThumbnailTasks. Each such task is tied to its ImageView by an AsyncDrawable
 * placeholder, so a recycled view never shows a stale image.
 */
package com.melmetro.android.game.yopuzzle.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzle.Album;
import com.melmetro.android.game.yopuzzle.JsBridge;
import com.melmetro.android.game.yopuzzle.gallery.AlbumStore;
import com.melmetro.android.game.yopuzzle.gallery.ImageCache;
import com.melmetro.android.game.yopuzzle.gallery.ThumbnailLoader;
import com.melmetro.android.game.yopuzzleFootball.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AlbumPicker {
	/**
	 * The one listing task now filling the grid. showRoot and showAlbum replace it, and
	 * cancelCurrentTask cancels it but leaves the reference in place.
	 */
	private AsyncTask currentTask = null;

	/**
	 * type is 0 for the back entry, 1 for an album and 2 for a photo. For photos photoNumber holds
	 * the photo's 1-based place in the album; other entries use 0.
	 */
	private static class AlbumItem {
		public int photoNumber;
		public String title;
		public int type;
		public String path;
		public Object payload;
	}

	/**
	 * Backs the grid with a plain list that only the UI thread changes. Item ids are simply
	 * positions.
	 */
	private class AlbumAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<AlbumItem> albums;
		private LayoutInflater inflater;

		public AlbumAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			albums = new ArrayList<AlbumItem>();
		}

		/**
		 * Does not notify; called on the UI thread by addAlbumItem, which notifies.
		 */
		public void addItem(AlbumItem item) {
			albums.add(item);
		}

		public void clearItems() {
			albums.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return albums.size();
		}

		@Override
		public Object getItem(int position) {
			return albums.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			ImageView icon;
			TextView titleView;
		}

		/**
		 * Reuses convertView through its ViewHolder. A back entry gets a fixed icon. That replaces
		 * any AsyncDrawable, so a task still loading for the recycled view no longer matches it
		 * and its result is ignored.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.user_albums_item, null, false);

				holder.icon = view.findViewById(R.id.album_icon);
				holder.titleView = view.findViewById(R.id.album_title);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder)view.getTag();
			}

			AlbumItem item = albums.get(position);
			if (item.type == 0) {
				holder.icon.setImageResource(R.drawable.ico_back);
			} else {
				loadThumbnail(item.path, holder.icon);
			}
			holder.titleView.setText(item.title);

			return view;
		}
	}

	/**
	 * Decodes one thumbnail at 210 by 210 off the UI thread. It holds its view only weakly, so a
	 * discarded view can be collected while the decode runs.
	 */
	class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {
		private String path = null;
		private final WeakReference<ImageView> imageViewRef;

		public ThumbnailTask(String p, ImageView v) {
			path = p;
			imageViewRef = new WeakReference<ImageView>(v);
		}

		@Override
		protected Bitmap doInBackground(String... args) {
			Bitmap bitmap = ThumbnailLoader.decodeThumbnail(path, true, 210, 210);
			if (bitmap != null) {
				// The bitmap is cached even when the task ends up cancelled, so the next request
				// for this path is served from the cache.
				imageCache.putBitmap(path, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (isCancelled()) {
				result = null;
			}

			// The bitmap is applied only if the view's drawable still points to this task. A view
			// rebound to another path carries a newer AsyncDrawable, so this older result is
			// dropped.
			if (imageViewRef != null && result != null) {
				ImageView v = imageViewRef.get();
				ThumbnailTask t = getLoaderTask(v);
				if (this == t && v != null) {
					v.setImageBitmap(result);
				}
			}
		}

	} // end of class ThumbnailTask;

	/**
	 * Placeholder drawable that records which ThumbnailTask is loading into its view.
	 * getLoaderTask reads it back from the view.
	 */
	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<ThumbnailTask> taskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				ThumbnailTask task) {
			super(res, bitmap);
			taskReference = new WeakReference<ThumbnailTask>(task);
		}

		public ThumbnailTask getTask() {
			return taskReference.get();
		}
	}

	private static ThumbnailTask getLoaderTask(ImageView v) {
		if (v != null) {
			Drawable d = v.getDrawable();
			if (d instanceof AsyncDrawable) {
				return ((AsyncDrawable)d).getTask();
			}
		}
		return null;
	}

	/**
	 * Returns true when a new load should start. If the view is loading path A and B is asked for,
	 * A's task is cancelled and the result is true. If A is asked for again, the running task is
	 * kept and the result is false.
	 */
	private static boolean cancelPotentialLoad(String path, ImageView v) {
		ThumbnailTask task = getLoaderTask(v);
		if (task != null) {
			String taskPath = task.path;
			if (taskPath == null || !taskPath.equals(path)) {
				task.cancel(true);
			} else {
				// same path is already loading, do not cancel;
				return false;
			}
		}
		return true;
	}

	/**
	 * A cache hit sets the bitmap directly. That drops the AsyncDrawable, so any task still
	 * pending for the view will not overwrite it.
	 */
	private void loadThumbnail(String filePath, ImageView v) {
		Bitmap bitmap = imageCache.getBitmap(filePath);
		if (bitmap == null) {
			if (cancelPotentialLoad(filePath, v)) {
				ThumbnailTask task = new ThumbnailTask(filePath, v);
				AsyncDrawable d = new AsyncDrawable(resources, imageCache.placeholder, task);
				v.setImageDrawable(d);
				// Runs on the thread pool so thumbnails decode in parallel and do not wait behind
				// the listing tasks started with execute().
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			}
		} else {
			v.setImageBitmap(bitmap);
		}
	}

	/**
	 * Reads the albums, sorts them by name, and publishes one album entry (type 1) for each. Each
	 * entry uses the album's first photo as its thumbnail path, and albums with no first photo are
	 * skipped.
	 */
	class AlbumScanTask extends AsyncTask<Object, AlbumItem, Integer> {
		@Override
		protected Integer doInBackground(Object... args) {
			int count = 0;
			ArrayList<Album> albums = AlbumStore.getAlbums(contentResolver);
			if (albums == null || albums.size() == 0) {
				return count;
			} else if (isCancelled()) {
				return count;
			}

			// sort by album name
			Collections.sort(albums, new Comparator<Album>() {
				@Override
				public int compare(Album o1, Album o2) {
					return o1.name.compareTo(o2.name);
				}
			});

			if (isCancelled()) {
				return count;
			}

			for (Album ia : albums) {
				String firstPhotoPath = AlbumStore.getPhotoPath(contentResolver, ia.id, 1);
				if (firstPhotoPath == null) {
					continue;
				} else if (isCancelled()) {
					break;
				}

				publishProgress(newAlbumItem(0, ia.name, 1, firstPhotoPath, ia));
				++count;
			}
			// For example, 3 published albums return 4. The result is above zero whenever
			// AlbumStore returned any album. It is 0 only for a null or empty list or an early
			// cancel.
			return count + 1;
		}

		@Override
		protected void onProgressUpdate(AlbumItem... items) {
			addAlbumItem(this, items[0]);
		}

		@Override
		protected void onPostExecute(Integer count) {
			// A positive count hides the empty-gallery text. Zero shows it.
			TextView tv = rootView.findViewById(R.id.tv_no_gallery);
			if (count > 0) {
				if (isCancelled()) {
					return;
				}

				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
			} else {
				if (tv != null) {
					tv.setVisibility(View.VISIBLE);
				}
			}
		} // end of onPostExecute(Integer count);
	}

	/**
	 * Publishes a back entry first, then one photo entry (type 2) per path. args[0] must be the
	 * Album to list.
	 */
	class PhotoListTask extends AsyncTask<Object, AlbumItem, Integer> {
		@Override
		protected Integer doInBackground(Object... args) {
			int count = 0;
			String backText = resources.getString(R.string.text_back);
			publishProgress(newAlbumItem(0, backText, 0, null, null));

			Album album = (Album)args[0];

			ArrayList<String> photos = AlbumStore.getPhotoPaths(contentResolver, album.id, 0, 0);

			if (photos == null || photos.size() == 0) {
				// With no photos the grid keeps only the back entry. onPostExecute still refreshes
				// it, since it does not read the count.
				return null;
			}

			// Stores the photo count on the Album object that item payloads share, and that object
			// later goes to the listener.
			album.files = photos.size();

			for (String path : photos) {
				if (isCancelled()) {
					break;
				}
				// Photos number from 1: the third photo gets photoNumber 3, which is what
				// selected_external_gallery receives.
				publishProgress(newAlbumItem(++count, null, 2, path, album));
			}

			return count + 1;
		}

		@Override
		protected void onProgressUpdate(AlbumItem... items) {
			addAlbumItem(this, items[0]);
		}

		@Override
		protected void onPostExecute(Integer count) {
			if (isCancelled()) {
				return;
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * photoNumber is 0 for the back entry and for albums, and counts from 1 for photos.
	 */
	private AlbumItem newAlbumItem(int photoNumber, String title, int type, String path, Object payload) {
		AlbumItem item = new AlbumItem();
		item.photoNumber = photoNumber;
		item.title = title;
		item.type = type;
		item.path = path;
		item.payload = payload;
		return item;
	}

	/**
	 * Adds a task's item on the UI thread, which alone changes the list; an item that a cancelled
	 * task left queued belongs to the list that was cleared, and is dropped.
	 */
	private void addAlbumItem(AsyncTask task, AlbumItem item) {
		if (!task.isCancelled()) {
			adapter.addItem(item);
			adapter.notifyDataSetChanged();
		}
	}

	private final Context context;
	private final ContentResolver contentResolver;
	private final View rootView;
	private final TextView albumNameView;
	private final GridView gridView;
	private final AlbumAdapter adapter;
	private final JsBridge listener;
	private final Resources resources;
	private final ImageCache imageCache;
	/**
	 * The album now open, or null at the root. refresh() uses it to reload the same view.
	 */
	private AlbumItem selectedItem;

	public AlbumPicker(Context context, ImageCache cache, View rootView,
			JsBridge listener) {
		this.context = context;
		this.listener = listener;
		this.rootView = rootView;

		contentResolver = this.context.getContentResolver();

		albumNameView = rootView.findViewById(R.id.tv_album_name);
		albumNameView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the album title scrolls the grid back to the top.
				gridView.smoothScrollToPosition(0);
			}
		});

		gridView = rootView.findViewById(R.id.user_gallery_grid);
		adapter = new AlbumAdapter(this.context);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AlbumItem item = (AlbumItem)(parent.getAdapter().getItem(position));
				// An album click selects it and the back entry clears it; a photo click keeps it,
				// so refresh() afterwards reloads the album still shown.

				switch (item.type) {
				case 0: // back
					selectedItem = null;
					showRoot();
					break;


				case 1: // album
					selectedItem = item;
					showAlbum(item.title, (Album)item.payload);
					break;

				case 2: // photo
					Album album = (Album)item.payload;
					AlbumPicker.this.listener.selected_external_gallery(album, item.photoNumber);
					break;
				}
			}
		});

		resources = this.context.getResources();
		imageCache = cache;

		// The root list loads as soon as the picker is built.
		currentTask = new AlbumScanTask();
		currentTask.execute();
	}

	/**
	 * cancel(true) may also interrupt the background thread. addAlbumItem then rejects anything
	 * the task still publishes.
	 */
	private void cancelCurrentTask() {
		if (currentTask != null) {
			currentTask.cancel(true);
		}
	}

	/**
	 * Cancelling before clearing matters: items the old task already queued are dropped by
	 * addAlbumItem instead of landing in the new list.
	 */
	private void showRoot() {
		cancelCurrentTask();
		adapter.clearItems();
		albumNameView.setText(null);

		currentTask = new AlbumScanTask();
		currentTask.execute();
	}

	private void showAlbum(String title, Album album) {
		cancelCurrentTask();
		adapter.clearItems();
		albumNameView.setText(title);

		currentTask = new PhotoListTask();
		currentTask.execute(album);
	}

	/**
	 * Empties the grid without starting a task. selectedItem is kept, so refresh() reloads the
	 * same album or root.
	 */
	public void reset() {
		cancelCurrentTask();
		adapter.clearItems();
	}

	public void refresh() {
		if (selectedItem == null) {
			showRoot();
		} else {
			showAlbum(selectedItem.title, (Album)selectedItem.payload);
		}
	}
}

package com.melmetro.android.game.yopuzzle.gallery;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded thumbnails by path, within a memory budget, and the blank bitmap shown while one loads.
 */
public class ImageCache {
	public final Bitmap placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

	private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public Bitmap getBitmap(String path) {
		return bitmaps.get(path);
	}

	public void putBitmap(String path, Bitmap bitmap) {
		bitmaps.put(path, bitmap);
	}
}

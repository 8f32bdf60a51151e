package com.melmetro.android.game.yopuzzle.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

/**
 * Decodes a picture file at about the size it is shown.
 */
public final class ThumbnailLoader {
	/**
	 * Decodes with the largest power-of-two sample that keeps it at least width x height; with crop,
	 * the result is then cut to exactly width x height from its centre. Null when the file can't be
	 * decoded.
	 */
	public static Bitmap decodeThumbnail(String path, boolean crop, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null || !crop) {
			return bitmap;
		}
		return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}
}

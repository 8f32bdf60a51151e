package com.melmetro.android.game.yopuzzle.gallery;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import com.melmetro.android.game.yopuzzle.Album;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The device's photo albums (MediaStore buckets) and the files of their photos.
 */
public final class AlbumStore {
	/** One album per bucket, with its photo count; null when MediaStore can't be read. */
	public static ArrayList<Album> getAlbums(ContentResolver resolver) {
		Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
				null, null, null);
		if (c == null) {
			return null;
		}
		LinkedHashMap<String, Album> albums = new LinkedHashMap<String, Album>();
		while (c.moveToNext()) {
			String id = c.getString(0);
			Album album = albums.get(id);
			if (album == null) {
				album = new Album(id, c.getString(1), 0, 3, null);
				albums.put(id, album);
			}
			album.files++;
		}
		c.close();
		return new ArrayList<Album>(albums.values());
	}

	/** The path of the album's n-th photo, counting from 1; null when there is none. */
	public static String getPhotoPath(ContentResolver resolver, String albumId, int n) {
		ArrayList<String> paths = getPhotoPaths(resolver, albumId, n - 1, 1);
		return paths == null || paths.isEmpty() ? null : paths.get(0);
	}

	/** Up to limit photo paths of the album from offset on (limit 0: all of them). */
	public static ArrayList<String> getPhotoPaths(ContentResolver resolver, String albumId, int offset, int limit) {
		Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA },
				MediaStore.Images.Media.BUCKET_ID + "=?", new String[] { albumId },
				MediaStore.Images.Media._ID);
		if (c == null) {
			return null;
		}
		ArrayList<String> paths = new ArrayList<String>();
		if (offset >= 0 && c.moveToPosition(offset)) {
			do {
				paths.add(c.getString(0));
			} while ((limit == 0 || paths.size() < limit) && c.moveToNext());
		}
		c.close();
		return paths;
	}
}

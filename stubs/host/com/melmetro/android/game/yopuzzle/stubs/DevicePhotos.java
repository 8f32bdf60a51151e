/*
 * Fills the host's MediaStore (Robolectric's own, SQLite-backed) with a folder of images, one album
 * per subfolder, as a device's gallery holds them. That MediaStore leaves the album id empty and
 * takes the album name from the top folder (Pictures), so both are set here.
 */
package com.melmetro.android.game.yopuzzle.stubs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public final class DevicePhotos {
	public static void load(ContentResolver resolver, File folder) throws IOException {
		File[] albums = folder.listFiles(File::isDirectory);
		Arrays.sort(albums);
		for (File album : albums) {
			File[] photos = album.listFiles(File::isFile);
			Arrays.sort(photos);
			for (File photo : photos) {
				ContentValues v = new ContentValues();
				v.put(MediaStore.Images.Media.DISPLAY_NAME, photo.getName());
				v.put(MediaStore.Images.Media.MIME_TYPE, photo.getName().endsWith(".png") ? "image/png" : "image/jpeg");
				v.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/" + album.getName() + "/");
				Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
				v.clear();
				v.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(album.getName().hashCode()));
				v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album.getName());
				resolver.update(uri, v, null, null);
				try (Cursor c = resolver.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
					c.moveToFirst();
					File file = new File(c.getString(0));
					file.getParentFile().mkdirs();
					Files.copy(photo.toPath(), file.toPath());
				}
			}
		}
	}
}

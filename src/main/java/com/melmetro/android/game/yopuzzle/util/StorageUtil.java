package com.melmetro.android.game.yopuzzle.util;

import android.os.Environment;

import java.io.File;

/**
 * The shared external storage: whether it can be written, and folders on it.
 */
public final class StorageUtil {
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static File getDirectory(String relative, boolean create) {
		File dir = new File(Environment.getExternalStorageDirectory(), relative);
		if (create) {
			dir.mkdirs();
		}
		return dir;
	}
}

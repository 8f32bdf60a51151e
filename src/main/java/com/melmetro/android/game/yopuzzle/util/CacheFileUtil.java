/*
 * Copies a URL's body into a new temp file in 8 KB chunks, with 15-second connect and read
 * timeouts.
 */
package com.melmetro.android.game.yopuzzle.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a temporary file.
 */
public final class CacheFileUtil {
	/** Returns the new file, or null when the download fails. */
	public static File downloadFile(String url, String prefix, String suffix) {
		File file = null;
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
			http.setConnectTimeout(15000);
			http.setReadTimeout(15000);
			file = File.createTempFile(prefix, suffix);
			// getInputStream throws for an error status as well as for a failed connection, so
			// both reach the catch.
			try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
			}
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			// The partial file is removed before null is returned.
			if (file != null) {
				file.delete();
			}
			return null;
		}
	}
}

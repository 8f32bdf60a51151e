/*
 * Runs Flickr photo searches on a background thread and collects the full-size photo URLs they
 * return. search() resets the shared state and starts a FetchTask for page 1; loadPage() starts
 * one for each later page until the page count from the last reply is reached. Each FetchTask
 * builds the search URL, downloads and checks the JSON reply, then parsePhotos() turns each photo
 * record into a PhotoInfo, appends its URL and reports it to the listener. The worker thread and
 * callers share loading, cancelled, loadedCount, pageCount and the URL list, and search() waits
 * for the previous worker via reset() before reusing them.
 */
package com.melmetro.android.game.yopuzzle;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlickrPhotoSource extends ImageSource {

	/**
	 * Holds the four fields of one photo record from the search reply, which are enough to form
	 * its static image URLs.
	 */
	private class PhotoInfo {
		public String photoId = null;
		public String secret = null;
		public String server = null;
		public int farm = 0;

		private String buildUrl(int farm, String server, String photoId,
				String secret, String size) { // 单张图片的url格式
			StringBuilder url = new StringBuilder();
			url.append(String.format(System.getProperty("flickr.photo.host", "https://farm%d.staticflickr.com"), farm));
			url.append("/").append(server).append("/")
					.append(photoId).append("_").append(secret).append("_")
					.append(size).append(".jpg");
			return url.toString();
		}

		public String getPreviewUrl() {
			// Size suffix m is the preview URL passed to the listener but not stored.
			return buildUrl(farm, server, photoId, secret, "m");
		}

		public String getPhotoUrl() {
			// Size suffix c is the URL kept in photoUrls and returned by getImageUrl().
			return buildUrl(farm, server, photoId, secret, "c");
		}
	}

	/**
	 * Fetches one page on the worker thread; the page number is read from loadedCount when the
	 * task runs, so search() and loadPage() set it before starting the thread.
	 */
	private final class FetchTask implements Runnable {
		@Override
		public void run() {
			FlickrPhotoSource.this.lastIndex = 0;
			FlickrPhotoSource.this.loading = true;
			int page = FlickrPhotoSource.this.loadedCount;
			int pageSize = 30;
			String url = FlickrPhotoSource.this.buildSearchUrl(query, page,
					pageSize);
			JSONObject json = fetchJson(url);

			// onProgress receives the page count from the previous reply, which is 0 on the first
			// page because search() clears it.
			if (FlickrPhotoSource.this.listener != null)
				FlickrPhotoSource.this.listener.onProgress(page,
						FlickrPhotoSource.this.pageCount);

			int result = 0;
			if (json != null) {
				result = parsePhotos(json);
			}
			// The result is the number of photos added from this page, 0 when the download or the
			// stat check failed.
			if (FlickrPhotoSource.this.listener != null)
				FlickrPhotoSource.this.listener.onSearchFinished(result);

			// Cleared only after the listener calls, so hasMore() stays true until the page has
			// been fully reported.
			FlickrPhotoSource.this.loading = false;
		}
	}

	/**
	 * Set by reset(); parsePhotos() checks it after each added photo and stops the page early.
	 */
	private volatile boolean cancelled;
	private volatile boolean loading;
	private String query;

	private Thread worker;

	private List<String> photoUrls;

	public FlickrPhotoSource() {
		this.listener = null;
		this.query = null;
		this.lastIndex = 0;
		this.currentPage = 50;
		this.worker = null;

		this.totalCount = 4;
		this.loadedCount = 1;
		this.pageCount = 0;
		this.loading = false;
		// The worker appends while the UI thread reads.
		this.photoUrls = Collections.synchronizedList(new ArrayList<String>());
	}

	/**
	 * Joins the reply's lines without separators and parses them as JSON, with 15-second connect
	 * and read timeouts. A stat other than ok yields null, as does a failure before parsing; if
	 * stat is absent, the parsed object is returned from the catch path.
	 */
	private JSONObject fetchJson(String strUrl) {
		InputStream inputStream = null;
		JSONObject json = null;
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(strUrl).openConnection();
			http.setConnectTimeout(15000);
			http.setReadTimeout(15000);
			http.connect();
			inputStream = http.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			reader.close();
			http.disconnect();
			json = new JSONObject(builder.toString());
			String stat = json.getString("stat");
			if (stat != null && !stat.equals("ok")) {
				return null;
			}
			return json;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * The host can be overridden by the flickr.api.host system property and the query is
	 * percent-encoded; for text red fox, page 2 and perPage 30 the URL ends with
	 * text=red%20fox&per_page=30&page=2.
	 */
	private String buildSearchUrl(String qry, int page, int perPage) { // 搜索接口的url
		StringBuilder url = new StringBuilder();
		url.append(System.getProperty("flickr.api.host", "https://api.flickr.com")).append("/services/rest/?method=flickr.photos.search&api_key=YOUR_FLICKR_API_KEY&safe_search=1&content_type=7&media=photos&format=json&nojsoncallback=1&privacy_filter=1&sort=interestingness-desc&text=")
				.append(Uri.encode(qry));
		url.append("&per_page=").append(perPage).append("&page=").append(page);
		return url.toString();
	}

	/**
	 * Returns null for a null record or one lacking id, secret, server or farm, so parsePhotos()
	 * skips it.
	 */
	private PhotoInfo parsePhoto(JSONObject data) {
		if (data == null) {
			return null;
		}
		PhotoInfo info = new PhotoInfo();
		try {
			info.photoId = data.getString("id");
			info.secret = data.getString("secret");
			info.server = data.getString("server");
			info.farm = data.getInt("farm");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return info;
	}

	/**
	 * Stores the reply's entry count in lastIndex and its total pages in pageCount, which
	 * loadPage() compares against. Each parseable entry is appended and reported with the list's
	 * new size; a bad entry is skipped. Returns how many were added, counting those added before
	 * any exception.
	 */
	private int parsePhotos(JSONObject data) {
		if (data == null) {
			return 0;
		}
		int count = 0;
		try {
			JSONObject photoData = data.getJSONObject("photos");
			JSONArray photoList = photoData.getJSONArray("photo");
			this.lastIndex = photoList.length();
			this.pageCount = photoData.getInt("pages");

			int size = photoList.length();
			for (int i = 0; i < size; i++) {
				PhotoInfo photo = this.parsePhoto(photoList.getJSONObject(i));
				if (photo != null) {
					String photoUrl = photo.getPhotoUrl();
					String previewUrl = photo.getPreviewUrl();
					this.photoUrls.add(photoUrl);
					count++;

					if (this.listener != null) {
						this.listener.onImageReady(previewUrl, photoUrl,
								this.photoUrls.size());
					}
					if (this.cancelled)
						break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	@Override
	public String getImageUrl(int index) {
		// An index at or past the current size, such as one still being fetched, gives null.
		if (index < this.photoUrls.size()) {
			return this.photoUrls.get(index);
		}
		return null;
	}

	@Override
	public int getTotalCount() {
		return this.photoUrls.size();
	}

	@Override
	public boolean hasMore() {
		// Reports whether a fetch is in progress, not whether further pages remain.
		return this.loading;
	}

	@Override
	public boolean loadPage(int index) {
		// Starts the next page while the last reply's page count (pageCount) has more.
		if (this.loadedCount >= this.pageCount) {
			return false;
		}
		this.loadedCount++;
		// Set here too, so hasMore() holds off another call before the worker has started.
		this.loading = true;
		this.worker = new Thread(new FetchTask());
		this.worker.start();
		return true;
	}

	@Override
	public void search(String text) {
		if (this.worker != null) {
			this.reset();
		}
		this.query = text;
		this.loadedCount = 1;
		this.pageCount = 0;
		this.photoUrls.clear();
		this.worker = new Thread(new FetchTask());
		this.worker.start();
	}

	@Override
	public void reset() {
		this.cancelled = true;
		while (this.worker != null && this.worker.isAlive()) {
			this.cancelled = true;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		this.cancelled = false;
	}
}

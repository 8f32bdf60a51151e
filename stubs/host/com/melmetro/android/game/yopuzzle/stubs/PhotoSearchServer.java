/*
 * Replacement of the photo-search API and its photo hosts, which can't be reached here. It answers
 * method=flickr.photos.search (text, per_page, page) from the image files of a folder (and its
 * subfolders) whose names hold the text, and serves each photo at the path that
 * FlickrPhotoSource builds for it.
 */
package com.melmetro.android.game.yopuzzle.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PhotoSearchServer extends LoopbackServer {
	private final List<File> photos = new ArrayList<File>();

	public PhotoSearchServer(File folder) throws IOException {
		collect(folder);
		photos.sort(null);
		server.createContext("/services/rest/", this::search);
		server.createContext("/farm", this::photo);
		server.start();
	}

	/** Points FlickrPhotoSource's two hosts at this server. */
	public void use() {
		System.setProperty("flickr.api.host", address());
		System.setProperty("flickr.photo.host", address() + "/farm%d");
	}

	private void collect(File folder) {
		File[] files = folder.listFiles();
		for (File f : files == null ? new File[0] : files) {
			if (f.isDirectory()) {
				collect(f);
			} else {
				photos.add(f);
			}
		}
	}

	private static String secret(File photo) {
		return Integer.toHexString(photo.getName().hashCode());
	}

	private void search(HttpExchange ex) throws IOException {
		Map<String, String> q = fields(ex.getRequestURI().getRawQuery());
		try {
			if (!"flickr.photos.search".equals(q.get("method"))) {
				reply(ex, 200, new JSONObject().put("stat", "fail").put("message", "Method not found").toString());
				return;
			}
			String text = q.getOrDefault("text", "").toLowerCase(Locale.ROOT);
			int perPage = Integer.parseInt(q.getOrDefault("per_page", "100"));
			int page = Integer.parseInt(q.getOrDefault("page", "1"));
			List<Integer> hits = new ArrayList<Integer>();
			for (int i = 0; i < photos.size(); i++) {
				if (!text.isEmpty() && photos.get(i).getName().toLowerCase(Locale.ROOT).contains(text)) {
					hits.add(i);
				}
			}
			JSONArray list = new JSONArray();
			for (int k = (page - 1) * perPage; k >= 0 && k < Math.min(page * perPage, hits.size()); k++) {
				int id = hits.get(k);
				list.put(new JSONObject().put("id", String.valueOf(id)).put("secret", secret(photos.get(id)))
						.put("server", "1").put("farm", 1));
			}
			JSONObject result = new JSONObject().put("page", page).put("pages", (hits.size() + perPage - 1) / perPage)
					.put("perpage", perPage).put("total", hits.size()).put("photo", list);
			reply(ex, 200, new JSONObject().put("photos", result).put("stat", "ok").toString());
		} catch (JSONException | NumberFormatException e) {
			reply(ex, 400, e.toString());
		}
	}

	/** /farm{farm}/{server}/{id}_{secret}_{size}.jpg: the photo's file, whatever the size. */
	private void photo(HttpExchange ex) throws IOException {
		String[] name = new File(ex.getRequestURI().getPath()).getName().split("_");
		try {
			File photo = photos.get(Integer.parseInt(name[0]));
			if (name.length == 3 && secret(photo).equals(name[1])) {
				reply(ex, 200, Files.readAllBytes(photo.toPath()));
				return;
			}
		} catch (RuntimeException e) {
			// an unknown id falls through to 404
		}
		reply(ex, 404, "");
	}
}

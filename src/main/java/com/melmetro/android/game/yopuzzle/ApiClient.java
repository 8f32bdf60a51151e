package com.melmetro.android.game.yopuzzle;

import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Talks to the game's server (its address is the system property yopuzzle.server) and encodes the
 * save file.
 */
public class ApiClient {
	private static final ApiClient instance = new ApiClient();

	public static ApiClient getInstance() {
		return instance;
	}

	/**
	 * Posts one finished game's score; true when the server took it.
	 */
	public boolean submitScore(String albumId, int gameType, int gameMode, int score, int time,
			String pid, int width, int height, int play, int rotateMin, int rotateMax, int extra) {
		String form = new Uri.Builder().appendQueryParameter("album", albumId)
				.appendQueryParameter("game", String.valueOf(gameType))
				.appendQueryParameter("mode", String.valueOf(gameMode))
				.appendQueryParameter("score", String.valueOf(score))
				.appendQueryParameter("time", String.valueOf(time))
				.appendQueryParameter("pid", pid)
				.appendQueryParameter("width", String.valueOf(width))
				.appendQueryParameter("height", String.valueOf(height))
				.appendQueryParameter("play", String.valueOf(play))
				.appendQueryParameter("rotate_min", String.valueOf(rotateMin))
				.appendQueryParameter("rotate_max", String.valueOf(rotateMax))
				.appendQueryParameter("extra", String.valueOf(extra))
				.build().getEncodedQuery();
		return request("/score", form) != null;
	}

	/**
	 * Returns the server's reply to a prize query, or null when there is none.
	 */
	public String queryPrize(String id) {
		return request("/prize?id=" + Uri.encode(id), null);
	}

	/** A GET, or a form POST when form is given; the body of a 200 reply, else null. */
	private String request(String path, String form) {
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("yopuzzle.server", "https://YOUR_GAME_SERVER") + path).openConnection();
			http.setConnectTimeout(15000);
			http.setReadTimeout(15000);
			if (form != null) {
				http.setDoOutput(true);
				http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = http.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = http.getInputStream()) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					body.write(buf, 0, n);
				}
			}
			http.disconnect();
			return body.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String encode(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/** Returns null for text that is not what encode makes. */
	public static String decode(String text) {
		try {
			return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
